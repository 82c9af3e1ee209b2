// Stand-in for a Crashlytics internal interface (E): a check run on a value.
package com.crashlytics.android;

interface E {
	Object a(aT value);
}
