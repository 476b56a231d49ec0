package app.syrivia;

import android.content.Context;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;

/**
 * Probes a cached host and port with a 500 ms connect attempt, then keeps or invalidates that
 * endpoint.
 */
public final class EndpointVerifier implements Runnable {
    public final String host;
    public final int port;
    public final long startedAt;
    public final Object token;
    public final Context context;

    public EndpointVerifier(String list, int i, long j, Object obj, Context context) { this.host = list; this.port = i; this.startedAt = j; this.token = obj; this.context = context; }


    @Override
    public final void run() {
        String host = this.host;
        int port = this.port;
        long startedAt = this.startedAt;
        Object token = this.token;
        Context context = this.context;
        WidgetRefresher.primaryLock.getClass();
        ExecutorService executor = EndpointDiscoverer.executor;
        boolean reachable = false;
        try {
            // A failure to resolve or connect counts as unreachable.
            reachable = EndpointDiscoverer.canConnect(InetAddress.getByName(host), port, 500);
        } catch (Exception ignored) { }
        synchronized (WidgetRefresher.class) {
            WidgetRefresher.verifying = false;
            // The result is dropped if the epoch, owner token, host or port changed since the
            // probe started. This stops a late result from acting on a newer endpoint.
            if (startedAt != WidgetRefresher.epoch || WidgetRefresher.owner != token
                    || !host.equals(WidgetRefresher.serviceName) || port != WidgetRefresher.port) {
                return;
            }
            Boolean enabled = ServiceStateHelper.readAdbState(context, "notification");
            // When the ADB notification state is off or unknown, control passes to
            // handleNotificationState and the endpoint is not judged.
            if (enabled == null || !enabled.booleanValue()) {
                WidgetRefresher.handleNotificationState(context);
                return;
            }
            if (reachable) {
                // On success, generation is stamped with the current time and the owner is
                // released. paused is set and logged only on the first transition.
                WidgetRefresher.generation = System.currentTimeMillis();
                WidgetRefresher.owner = null;
                synchronized (WidgetRefresher.class) {
                    if (WidgetRefresher.paused) {
                        return;
                    }
                    WidgetRefresher.paused = true;
                }
                Analytics.log(context, "endpoint_verified", "nsd_or_probe", "reachable", "host=" + host + " port=" + port);
                return;
            }
            Log.w("SyriViaEndpointCoord", "Cached endpoint " + PrefsHelper.redact(EndpointDiscoverer.format(host, port)) + " no longer reachable; invalidating and rediscovering");
            Analytics.log(context, "endpoint_verified", "nsd_or_probe", "stale_invalidated", "host=" + host + " port=" + port);
            // The cache and the in-memory endpoint are cleared before the listener is told and the
            // card is shown.
            WidgetRefresher.cancelVerification();
            WidgetRefresher.clearCachedEndpoint(context);
            WidgetRefresher.serviceName = null;
            WidgetRefresher.port = 0;
            WidgetRefresher.generation = 0L;
            DiscoveryCallback listener = WidgetRefresher.listener;
            if (listener != null) {
                listener.onDiscoveryFailed();
            }
            if (PrefsHelper.isStatusNotificationEnabled(context)) {
                NetworkPolicy.showEndpointCard(context);
            }
            WidgetRefresher.resetBackoff();
            // With Wi-Fi, rediscovery starts under the same token. Without it, epoch is bumped so
            // pending results are ignored, and any discoverer is stopped.
            if (SyriViaService.isWifiConnected(context)) {
                WidgetRefresher.startDiscovery(context, token);
            } else {
                WidgetRefresher.epoch += 1;
                WidgetRefresher.retryCount = 0;
                WidgetRefresher.owner = null;
                EndpointDiscoverer discoverer = WidgetRefresher.discoverer;
                if (discoverer != null) {
                    discoverer.stop();
                    WidgetRefresher.discoverer = null;
                }
                Analytics.log(context, "endpoint_discovery_skipped", "network", "skipped", "wifi_disconnected");
                Persistence.refresh(context);
            }
        }
        // Reached only after invalidation, because every other path returns earlier.
        WidgetRefresher.notifyListeners(context);
    }
}
