// Stand-in for the Crashlytics core (class F): crashes handed to it go to the log.
package com.crashlytics.android;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

final class F {
	final AtomicBoolean m = new AtomicBoolean(false);

	void a(Object session) {
	}

	void e() {
	}

	static Object access$2900(F core, Object session) {
		return session;
	}

	static void access$2700(F core, Date date, Thread thread, Throwable throwable) {
		Log.e("Crashlytics", "Crash on " + thread.getName() + " at " + date, throwable);
	}

	static void access$3100(F core, Date date, Thread thread, Throwable throwable) {
		access$2700(core, date, thread, throwable);
	}
}
