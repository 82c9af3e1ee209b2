// Stand-in for a Crashlytics internal constant holder (n).
package com.crashlytics.android;

final class n {
	static final String a = "session";
}
