/*
 * Probes whether a cached host and port still accept a connection, then reconciles
 * EndpointCoordinator's shared state under its class lock. The result is used only if epoch, owner
 * token, service name and port all still match what this verifier was built with; any mismatch
 * means newer discovery state has taken over. A reachable endpoint gets a fresh generation stamp.
 * An unreachable one is cleared, the listener is told, and discovery restarts with the same token
 * when Wi-Fi is up, or is torn down when it isn't.
 */
package app.syrivia;

import android.content.Context;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;

import java.net.InetAddress;

public final class EndpointVerifier implements Runnable {
    public final String host;
    public final int port;
    public final long startedAt;
    public final Object token;
    public final Context context;

    public EndpointVerifier(String host, int port, long startedAt, Object token, Context context) { this.host = host; this.port = port; this.startedAt = startedAt; this.token = token; this.context = context; }


    @Override
    public final void run() {
        String host = this.host;
        int port = this.port;
        long startedAt = this.startedAt;
        Object token = this.token;
        Context context = this.context;
        boolean reachable = false;
        try {
            // A failed name lookup or any thrown exception leaves reachable false, so it is
            // handled like a refused connection.
            reachable = EndpointDiscoverer.canConnect(InetAddress.getByName(host), port, 500);
        } catch (Exception ignored) { }
        synchronized (EndpointCoordinator.class) {
            // verifying is cleared before the staleness check, so a verifier whose result is
            // dropped still releases the flag.
            EndpointCoordinator.verifying = false;
            // owner is compared by reference, so only the exact token object passed in counts as
            // the same owner.
            if (startedAt != EndpointCoordinator.epoch || EndpointCoordinator.owner != token
                    || !host.equals(EndpointCoordinator.serviceName) || port != EndpointCoordinator.port) {
                return;
            }
            Boolean enabled = ServiceStateHelper.readAdbState(context, "notification");
            if (enabled == null || !enabled.booleanValue()) {
                // With ADB state off or unknown, the endpoint is neither confirmed nor invalidated
                // here; handleNotificationState decides instead.
                EndpointCoordinator.handleNotificationState(context);
                return;
            }
            if (reachable) {
                EndpointCoordinator.generation = System.currentTimeMillis();
                EndpointCoordinator.owner = null;
                // This inner lock is on the same class the thread already holds, so it is
                // reentrant. paused moves from false to true once, and the reachable log line is
                // written only on that first change.
                synchronized (EndpointCoordinator.class) {
                    if (EndpointCoordinator.paused) {
                        return;
                    }
                    EndpointCoordinator.paused = true;
                }
                Analytics.log(context, "endpoint_verified", "nsd_or_probe", "reachable", "host=" + host + " port=" + port);
                return;
            }
            Log.w("SyriViaEndpointCoord", "Cached endpoint " + PrefsHelper.maskHostAndPort(EndpointDiscoverer.formatAddress(host, port)) + " no longer reachable; invalidating and rediscovering");
            Analytics.log(context, "endpoint_verified", "nsd_or_probe", "stale_invalidated", "host=" + host + " port=" + port);
            EndpointCoordinator.cancelRetry();
            EndpointCoordinator.publishEndpoint(context);
            EndpointCoordinator.serviceName = null;
            EndpointCoordinator.port = 0;
            EndpointCoordinator.generation = 0L;
            DiscoveryCallback listener = EndpointCoordinator.listener;
            if (listener != null) {
                listener.onDiscoveryFailed();
            }
            if (PrefsHelper.isKeepAliveEnabled(context)) {
                KeepAliveHelper.showSearchingNotification(context);
            }
            EndpointCoordinator.cancelRetry();
            if (SyriViaService.isWifiConnected(context)) {
                // Discovery restarts under the same token, so this verifier's owner keeps
                // ownership.
                EndpointCoordinator.startDiscovery(context, token);
            } else {
                // Without Wi-Fi, the epoch is raised, attempts reset and the discoverer reset and
                // dropped, instead of starting a search that can't succeed.
                EndpointCoordinator.epoch += 1;
                EndpointCoordinator.attempts = 0;
                EndpointCoordinator.owner = null;
                EndpointDiscoverer discoverer = EndpointCoordinator.endpoint;
                if (discoverer != null) {
                    discoverer.reset();
                    EndpointCoordinator.endpoint = null;
                }
                Analytics.log(context, "endpoint_discovery_skipped", "network", "skipped", "wifi_disconnected");
                Persistence.onEndpointLost(context);
            }
        }
        // Only the unreachable path reaches this call; the stale, ADB-off and reachable paths all
        // return inside the lock.
        EndpointCoordinator.postRefresh(context);
    }
}
