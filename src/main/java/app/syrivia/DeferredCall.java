/*
 * Captures every argument of one ServiceStateHelper.applyState call so that it can run later as a
 * Runnable, for example when posted to a handler or executor. Nothing happens until run, and the
 * Context and callback are held by this object until then.
 */
package app.syrivia;

import android.content.Context;

public final class DeferredCall implements Runnable {

    public DeferredCall(final Context context, final boolean enable, final String title, final long flags, final long time, final SettingsCallback callback, final boolean enableOnError) {
        this.context = context;
        this.enable = enable;
        this.title = title;
        this.flags = flags;
        this.time = time;
        this.callback = callback;
        this.enableOnError = enableOnError;
    }

    @Override
    public void run() {
        final String title = this.title;
        final SettingsCallback callback = this.callback;
        ServiceStateHelper.applyState(this.context, this.enable, title, this.flags, this.time, callback, this.enableOnError);
    }

    public final Context context;
    public final boolean enable;
    public final String title;
    public final long flags;
    public final long time;
    public final SettingsCallback callback;
    public final boolean enableOnError;
}
