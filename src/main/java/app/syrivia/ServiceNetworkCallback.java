/*
 * Reacts to connectivity events in one of three ways, picked by kind. For kind 0 it keeps the
 * service's collection of Wi-Fi networks up to date, throttles endpoint re-verification when
 * capabilities change, and clears all cached endpoint state once the last Wi-Fi network is lost.
 * For kind 1 it tracks the service's single active network. For other kinds it runs the settings
 * panel's viewModel, though onCapabilitiesChanged does this only for kind 2.
 */
package app.syrivia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaWidget;

/**
 * Network callback used by the service (kind 0: Wi-Fi networks, kind 1: active network)
 * and by the network settings panel (other kinds).
 */
public final class ServiceNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * kind fixes how target is cast: SyriViaService for 0 and 1, NetworkSettingsPanel otherwise. A
     * mismatch throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ServiceNetworkCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        if (kind == 0) {
            SyriViaService service = (SyriViaService) target;
            // Adding the network here lets onLost later check whether another Wi-Fi network is
            // still tracked before tearing anything down.
            if (network != null) {
                service.wifiNetworks.add(network);
            }
            Log.d("SyriViaService", "NetworkCallback: Wi-Fi network available");
            Analytics.log(service, "wifi_change", "network_callback", "available", "network generation=" + ServiceStateHelper.currentGeneration());
            service.updateForeground();
            KeepAliveHelper.updateNotification(service);
            Persistence.persistState(service);
        } else if (kind == 1) {
            if (network != null) {
                SyriViaService service = (SyriViaService) target;
                // Persists only when the active network really changes, so a repeated onAvailable
                // for the same network writes nothing.
                if (!network.equals(service.activeNetwork)) {
                    service.activeNetwork = network;
                    Persistence.persistState(service);
                }
            }
        } else {
            ((NetworkSettingsPanel) target).viewModel.run();
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        if (kind == 0) {
            SyriViaService service = (SyriViaService) target;
            // Nothing happens before foreground promotion, and the timestamp is left unchanged
            // then.
            if (service.foreground) {
                long now = SystemClock.elapsedRealtime();
                // Re-verify at most once every 5 seconds.
                if (now - service.lastReverifyTime >= 5000L) {
                    // The time is stamped before retryVerification runs. For example, with
                    // lastReverifyTime 10000, an event at 13000 gives 3000 < 5000 and is skipped,
                    // while one at 15000 runs and stores 15000.
                    service.lastReverifyTime = now;
                    Log.d("SyriViaService", "NetworkCallback: Wi-Fi capabilities changed; re-verifying cached endpoint");
                    Analytics.log(service, "wifi_change", "network_callback", "capabilities_changed", "reverify_triggered");
                    EndpointCoordinator.retryVerification(service);
                    KeepAliveHelper.updateNotification(service);
                }
            }
        } else if (kind == 2) {
            ((NetworkSettingsPanel) target).viewModel.run();
        } else {
            // Kind 1 and kinds above 2 fall back to the default behaviour, so only kind 2
            // refreshes the panel here.
            super.onCapabilitiesChanged(network, capabilities);
        }
    }

    @Override
    public void onLost(Network network) {
        switch (kind) {
        case 0:
            // Runs on every loss, before removal and even when other Wi-Fi networks remain.
            KeepAliveHelper.loadWarningState((SyriViaService) target);
            if (network != null) {
                ((SyriViaService) target).wifiNetworks.remove(network);
            }
            // Teardown happens only when no tracked Wi-Fi network is left. With two tracked
            // networks, losing one leaves the other, so it only logs.
            if (!((SyriViaService) target).wifiNetworks.isEmpty()) {
                Log.d("SyriViaService", "Ignoring network loss while another Wi-Fi network remains");
            } else {
                Context context = (SyriViaService) target;
                // The manual shutdown flag and any pending shutdown are cleared even when the
                // service is not yet in the foreground.
                PrefsHelper.clearUntrustedShutdownManual(context.getApplicationContext());
                UntrustedShutdown.cancelPending();
                // Read here but only used in the loss log below.
                long generation = ServiceStateHelper.currentGeneration();
                if (!((SyriViaService) target).foreground) {
                    Log.d("SyriViaService", "Ignoring network loss before foreground promotion");
                } else {
                    Log.d("SyriViaService", "NetworkCallback: Wi-Fi network lost");
                    Analytics.log((SyriViaService) target, "wifi_change", "network_callback", "lost", "network generation=" + generation);
                    Context serviceContext = (SyriViaService) target;
                    // Drop the cached endpoint and stop everything that depends on it.
                    synchronized (EndpointCoordinator.class) {
                        Analytics.log(serviceContext, "endpoint_invalidated", "network", "success", "cached_endpoint_cleared");
                        EndpointCoordinator.cancelRetry();
                        EndpointCoordinator.attempts = 0;
                        // These two counters are incremented rather than reset, so they always
                        // differ from any value read before this loss.
                        EndpointCoordinator.callbackGeneration += 1L;
                        EndpointCoordinator.epoch += 1L;
                        EndpointCoordinator.owner = null;
                        EndpointDiscoverer probe = EndpointCoordinator.endpoint;
                        if (probe != null) {
                            probe.reset();
                        }
                        // Runs after owner is cleared and the probe is reset, but while
                        // serviceName, port and generation still hold their old values.
                        EndpointCoordinator.publishEndpoint(serviceContext);
                        EndpointCoordinator.serviceName = null;
                        EndpointCoordinator.port = 0;
                        EndpointCoordinator.generation = 0L;
                        EndpointCoordinator.clearPaused();
                        DiscoveryCallback monitor = EndpointCoordinator.listener;
                        // The listener may be null, so the failure is reported only if one is
                        // registered.
                        if (monitor != null) {
                            monitor.onDiscoveryFailed();
                        }
                        EndpointCoordinator.postRefresh(serviceContext.getApplicationContext());
                    }
                    // Persistence, the refresh and the widget refresh run after the lock is
                    // released.
                    Persistence.onEndpointLost((SyriViaService) target);
                    EndpointCoordinator.refresh((SyriViaService) target);
                    SyriViaWidget.refreshAllWidgets((SyriViaService) target, true);
                }
            }
            break;
        case 1:
            if (network != null) {
                SyriViaService service = (SyriViaService) target;
                // Only the recorded network is cleared, so losing any other network leaves
                // activeNetwork unchanged.
                if (network.equals(service.activeNetwork)) {
                    service.activeNetwork = null;
                }
            }
            break;
        default:
            ((NetworkSettingsPanel) target).viewModel.run();
            break;
        }
    }
}
