/*
 * When run, feeds F.access$2900(_core, n.a) back into _core.a.
 */
package com.crashlytics.android;

final class CoreRunnable
    implements Runnable
{

    CoreRunnable(F f)
    {
        _core = f;
    }

    public final void run()
    {
        _core.a(F.access$2900(_core, n.a));
    }

    private F _core;
}
