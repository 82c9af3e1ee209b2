/*
 * Answers a for an aT value by deferring to Crashlytics only when an Activity context is present.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class ActivityCheck
    implements E
{

    ActivityCheck(Crashlytics crashlytics, Context context)
    {
        _crashlytics = crashlytics;
        _context = context;
    }

    public final Object a(aT value)
    {
        // Any non-Activity context, or m() returning false, yields true without calling
        // access$2900.
        return _context instanceof Activity && _crashlytics.m()
                ? Crashlytics.access$2900(_crashlytics, (Activity)_context, value.c)
                : true;
    }

    private Context _context;
    private Crashlytics _crashlytics;
}
