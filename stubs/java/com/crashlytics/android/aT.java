// Stand-in for a Crashlytics internal value (aT) with its flag c.
package com.crashlytics.android;

final class aT {
	final boolean c;

	aT(boolean c) {
		this.c = c;
	}
}
