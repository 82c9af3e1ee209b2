/*
 * Wraps a throwable with its date and thread in a Callable that passes them to F.access$2700 when
 * called.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class LogCallable
    implements Callable
{

    LogCallable(F f, Date date, Thread thread, Throwable throwable)
    {
        _core = f;
        _date = date;
        _thread = thread;
        _throwable = throwable;
    }

    public final Object call()
        throws Exception
    {
        F.access$2700(_core, _date, _thread, _throwable);
        // Returns null; an exception from access$2700 propagates to the caller.
        return null;
    }

    private F _core;
    private Date _date;
    private Thread _thread;
    private Throwable _throwable;
}
