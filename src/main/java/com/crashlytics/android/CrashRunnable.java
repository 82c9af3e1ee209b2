/*
 * Carries a crash's date, thread and throwable into a Runnable that hands them to F.access$3100
 * when run.
 */
package com.crashlytics.android;

import java.util.Date;

final class CrashRunnable
    implements Runnable
{

    CrashRunnable(F f, Date date, Thread thread, Throwable throwable)
    {
        _core = f;
        _date = date;
        _thread = thread;
        _throwable = throwable;
    }

    public final void run()
    {
        // Skipped whenever _core.m.get() returns true.
        if(!_core.m.get())
            F.access$3100(_core, _date, _thread, _throwable);
    }

    private F _core;
    private Date _date;
    private Thread _thread;
    private Throwable _throwable;
}
