// Stand-in for the Crashlytics crash-reporting library: exceptions go to the log, keys are kept in
// memory, nothing is sent anywhere. Besides the two calls the app makes, it has the members that
// the library internals in src/main/java/com/crashlytics/android use.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	final F h = new F();

	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "Logged exception", throwable);
	}

	public static void setString(String key, String value) {
		values.put(key, value);
	}

	// whether the activity checks apply; the stand-in has none
	boolean m() {
		return false;
	}

	static void access$2800(Crashlytics crashlytics, Context context, float targetVersion) {
	}

	static boolean access$2900(Crashlytics crashlytics, Activity activity, boolean value) {
		return value;
	}
}
