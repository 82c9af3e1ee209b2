/*
 * Runs Crashlytics setup for the given context and target version, then h.e(), as an i task.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class InitTask extends i
{

    InitTask(Crashlytics crashlytics, Context context, float f, CountDownLatch countdownlatch)
    {
        _crashlytics = crashlytics;
        _context = context;
        _targetVersion = f;
        _latch = countdownlatch;
    }

    public final void a()
    {
        try
        {
            Crashlytics.access$2800(_crashlytics, _context, _targetVersion);
            _crashlytics.h.e();
        }
        catch(Exception exception)
        {
            // Exceptions from either step are logged through ba.b rather than thrown.
            ba.b("Problem encountered during Crashlytics initialization.", exception);
        }
        finally
        {
            // Counted down in finally so a thread awaiting the latch is released even if setup
            // fails.
            _latch.countDown();
        }
    }

    private Crashlytics _crashlytics;
    private Context _context;
    private CountDownLatch _latch;
    private float _targetVersion;
}
