/*
 * Discovery callback with two modes set by the constructor. Mode 0, built with a key and context,
 * updates EndpointCoordinator's shared state when discovery fails. Mode 1, built with a
 * MainActivity, hands results and failures to that activity's UI thread as tasks. The key ties a
 * callback to one discovery generation: mode 0 acts only while its key equals callbackGeneration.
 * postMessage casts the context to MainActivity, so it needs a mode 1 instance.
 */
package app.syrivia;

import android.app.NotificationManager;
import android.content.Context;

import de.elvinex.syrivia.MainActivity;

public final class DiscoveryCallback {
    public final int mode;
    public final long key;
    public final Context context;

    public DiscoveryCallback(MainActivity activity, long key) { this.mode = 1; this.context = activity; this.key = key; }
    public DiscoveryCallback(long key, Context context) { this.mode = 0; this.key = key; this.context = context; }


    public void postMessage(String serviceName, int port) {
        MainActivity activity = (MainActivity) this.context;
        activity.getClass();
        // The discovered name and port are passed to the activity on its UI thread, tagged with
        // this callback's key.
        activity.runOnUiThread(new ActivityRefreshTask(activity, this.key, serviceName, port));
    }

    public final void onDiscoveryFailed() {
        switch (this.mode) {
            case 0:
                synchronized (EndpointCoordinator.class) {
                    // Only the callback whose key is the current callbackGeneration acts. Stale
                    // callbacks return without logging or notifying.
                    if (this.key != EndpointCoordinator.callbackGeneration) {
                        return;
                    }
                    // Raising epoch makes any EndpointVerifier started earlier see a mismatch and
                    // drop its result.
                    EndpointCoordinator.epoch += 1;
                    // publishEndpoint runs before serviceName, port and generation are cleared,
                    // the same order EndpointVerifier uses when it invalidates an endpoint.
                    EndpointCoordinator.publishEndpoint(this.context);
                    EndpointCoordinator.serviceName = null;
                    EndpointCoordinator.port = 0;
                    EndpointCoordinator.generation = 0L;
                    EndpointCoordinator.scheduleRetry(this.context);
                    Boolean enabled = ServiceStateHelper.readAdbState(this.context, "notification");
                    // With keep-alive on, notification 1 shows the searching card when ADB state
                    // is true, otherwise the idle card. With it off, notification 1 is cancelled.
                    if (PrefsHelper.isKeepAliveEnabled(this.context)) {
                        if (enabled != null && enabled.booleanValue()) {
                            KeepAliveHelper.showSearchingNotification(this.context);
                        } else {
                            KeepAliveHelper.showDisabledNotification(this.context);
                        }
                    } else {
                        NotificationManager nm = this.context.getSystemService(NotificationManager.class);
                        if (nm != null) {
                            nm.cancel(1);
                        }
                    }
                    Persistence.onEndpointLost(this.context);
                    DiscoveryCallback listener;
                    // The registered listener is called while the coordinator lock is still held.
                    // If it is a mode 1 callback, it only posts a task to the UI thread.
                    if ((listener = EndpointCoordinator.listener) != null) {
                        listener.onDiscoveryFailed();
                    }
                }
                // Logging and postRefresh run after the lock is released. The stale-key return
                // above skips both.
                Analytics.log(this.context, "endpoint_discovered", "nsd_or_probe", "unavailable", "no_live_endpoint");
                EndpointCoordinator.postRefresh(this.context);
                return;
            default:
                MainActivity activity = (MainActivity) this.context;
                activity.getClass();
                // Mode 1 reports the failure to the activity as an EndpointWatchdogTask with code
                // 2.
                activity.runOnUiThread(new EndpointWatchdogTask(activity, this.key, 2));
                return;
        }
    }
}
