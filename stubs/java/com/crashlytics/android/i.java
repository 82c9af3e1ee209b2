// Stand-in for a Crashlytics internal task (i).
package com.crashlytics.android;

abstract class i {
	public abstract void a();
}
