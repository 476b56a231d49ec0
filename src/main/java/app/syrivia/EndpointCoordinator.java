/*
 * Coordinates finding and confirming the device's wireless debugging endpoint through shared
 * static fields. update first checks the notification setting. With no known endpoint it starts
 * mDNS discovery for the adb TLS connect service type. With a known endpoint it refreshes the
 * keep-alive notification, tells the listener and starts a verifier thread. scheduleRetry posts
 * delayed retries with backoff while Wi-Fi is up. Turning the feature off tears everything down
 * and records the endpoint that was lost. Synchronized methods and the synchronized blocks share
 * the class monitor, so their steps on the static fields don't interleave.
 */
package app.syrivia;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;

/**
 * Static coordinator for endpoint discovery and verification. Bumping epoch and
 * callbackGeneration marks earlier work as outdated; the latter also tags each discovery callback,
 * and owner decides which requester may start verification.
 */
public abstract class EndpointCoordinator {
    /**
     * Retries and refreshes are posted to the main thread through this handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Acts as the requester for refresh and retryVerification. Once it owns the endpoint, update
     * and startDiscovery keep it as owner, and discovery started under it is forced.
     */
    public static final Object lock = new Object();

    /**
     * Holds the pending delayed retry, if any. scheduleRetry cancels the previous one first, so at
     * most one is kept.
     */
    public static ActionRunnable retryTask;
    /**
     * Counts the retries scheduled so far, from 0 to 5. It is reset whenever retrying stops.
     */
    public static int attempts;
    public static long epoch;
    public static long callbackGeneration;
    public static boolean paused;
    public static Object owner;

    public static EndpointDiscoverer endpoint;
    public static DiscoveryCallback listener;
    public static String serviceName;
    public static int port;
    public static boolean verifying;
    /**
     * Set to 0 on teardown and reported by currentEndpoint together with the name and port.
     */
    public static long generation;

    // Exponential backoff: 2s, 4s, 8s, 16s, 30s (capped)
    private static long backoffMs(int attempt) {
        // Doubles from 2 s. For attempt 3 the value goes 2, 4, 8, 16 s. For attempt 4 the value is
        // already 16 s (at least 15 s) on the last pass, so 30 s is returned. Negative attempts
        // count as 0.
        long backoff = 2_000;
        for (int i = 0; i < Math.max(0, attempt); i++) {
            if (backoff >= 15_000) return 30_000;
            backoff *= 2;
        }
        return Math.min(backoff, 30_000);
    }

    public static void scheduleRetry(Context context) {
        Boolean notificationEnabled = ServiceStateHelper.readAdbState(context, "notification");
        // If the notification state is missing or false, retrying stops and ownership is released,
        // as in the Wi-Fi and exhausted cases.
        if (notificationEnabled == null || !notificationEnabled) {
            attempts = 0;
            owner = null;
            return;
        }
        if (!SyriViaService.isWifiConnected(context)) {
            // No retries while Wi-Fi is disconnected.
            attempts = 0;
            owner = null;
            return;
        }
        // attempts 0 to 4 schedule retries after 2, 4, 8, 16 and 30 s. The call after the fifth
        // retry resets the counter and logs that retries are exhausted.
        if (attempts < 5) {
            // Cancelling first keeps at most one retry pending.
            cancelRetry();
            long delay = backoffMs(attempts);
            attempts++;
            retryTask = new ActionRunnable(context, 1);
            mainHandler.postDelayed(retryTask, delay);
        } else {
            attempts = 0;
            owner = null;
            Analytics.log(context, "endpoint_discovery", "retry",
                    "exhausted", "max_attempts=5");
        }
    }

    public static void cancelRetry() {
        // Cancel only the local retry task.
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    /**
     * Only the current owner can release; a null or different requester is ignored. A release
     * bumps both counters, stops retries and resets the discoverer. It keeps the known service
     * name and port.
     */
    public static synchronized void releaseOwner(Object requester) {
        if (requester == null) return;
        if (owner != requester) return;
        callbackGeneration++;
        epoch++;
        owner = null;
        cancelRetry();
        attempts = 0;
        if (endpoint != null) {
            endpoint.reset();
            endpoint = null;
        }
    }

    public static void postRefresh(Context context) {
        mainHandler.post(new ActionRunnable(context, 0));
    }

    public static void publishEndpoint(Context context) {
        // Records the current endpoint as a report history entry, using an empty string when
        // formatAddress gives null. It has to run before serviceName is cleared, which is the
        // order handleNotificationState uses.
        if (serviceName == null || context == null) return;
        String endpointName = EndpointDiscoverer.formatAddress(serviceName, port);
        ReportHistoryEntry last = new ReportHistoryEntry(System.currentTimeMillis(),2, endpointName == null ? "" : endpointName, true, "", 0, -1);
        PrefsHelper.appendReportEntry(context.getApplicationContext(), last);
    }

    public static synchronized void refresh(Context context) {
        // Every refresh uses the shared lock object as its requester, so all refreshes count as
        // one owner.
        update(context, lock);
    }

    public static synchronized void update(Context context, Object requester) {
        Context ctx = PrefsHelper.applyAppLanguageContext(context.getApplicationContext());
        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        if (notificationManager == null) return;
        KeepAliveHelper.createEndpointChannel(ctx, notificationManager);

        // Without the notification feature, endpoint tracking is torn down.
        Boolean notificationEnabled = ServiceStateHelper.readAdbState(ctx, "notification");
        if (notificationEnabled == null || !notificationEnabled) {
            handleNotificationState(ctx);
            return;
        }

        // An endpoint is unknown when the name is null or the port is not positive. In that case
        // the listener is told discovery failed. A searching notification is shown if keep-alive
        // is on. Discovery starts only on Wi-Fi; without Wi-Fi the retry state is reset. The
        // refresh is posted in both cases.
        if (serviceName == null || port <= 0) {
            if (listener != null) listener.onDiscoveryFailed();
            if (PrefsHelper.isKeepAliveEnabled(ctx)) KeepAliveHelper.showSearchingNotification(ctx);
            cancelRetry();
            if (SyriViaService.isWifiConnected(ctx)) startDiscovery(ctx, requester);
            else {
                attempts = 0;
                owner = null;
                Analytics.log(ctx, "endpoint_discovery_skipped", "network",
                        "skipped", "wifi_disconnected");
            }
            postRefresh(ctx);
            return;
        }
        // With a known endpoint, any pending retry is dropped. The notification and the listener
        // then get the name and port before verification starts and Persistence is told.
        cancelRetry();
        KeepAliveHelper.refreshKeepAliveNotification(port, ctx, serviceName);
        if (listener != null) listener.postMessage(serviceName, port);
        // Once the refresh lock owns the endpoint, other requesters don't replace it.
        if (owner == null || owner != lock) owner = requester;
        // Returns at once if requester is not the owner after the assignment above, for example
        // when lock already owns the endpoint and another requester calls.
        startVerification(ctx, serviceName, port, requester);
        Persistence.onEndpointChanged(port, ctx, serviceName);
    }

    public static synchronized void clearPaused() { paused = false; }

    public static void startDiscovery(Context context, Object requester) {
        epoch++;

        if (endpoint == null) endpoint = new EndpointDiscoverer(context);
        if (owner == null || owner != lock) owner = requester;

        // Each call gets a fresh callback generation, so callbacks created by earlier calls can be
        // told apart from this one.
        long thisGeneration = ++callbackGeneration;
        EndpointDiscoverer discoverer = endpoint;
        DiscoveryCallback callback = new DiscoveryCallback(thisGeneration, context);
        // A request is forced only when lock owns the endpoint.
        boolean forced = owner == lock;
        synchronized (discoverer) {
            // If a discovery is running and has not found the endpoint yet, the new callback is
            // attached and the method returns for an unforced request, or for a forced request
            // meeting a forced probe. A forced request during an unforced run resets it and starts
            // again. A run that already found the endpoint is also reset and restarted.
            if (discoverer.running && !discoverer.found.get()) {
                // An unforced request, or one meeting a forced probe, joins the running discovery.
                if (!forced || discoverer.probing) {
                    discoverer.pendingEndpoint = callback;
                    Log.d("SyriViaEndpoint",
                            "discover called while already discovering (gen=" + discoverer.generation
                            + "); attached listener to active probe");
                    return;
                }
                discoverer.reset();
            }
            if (discoverer.running) {
                discoverer.reset();
            }
            discoverer.pendingEndpoint = callback;
            // Without an NSD manager the callback fails at once and nothing is marked running.
            if (discoverer.nsdHelper == null) {
                discoverer.pendingEndpoint = null;
                callback.onDiscoveryFailed();
            } else {
                discoverer.running = true;
                discoverer.probing = forced;
                discoverer.found.set(false);
                DelayedRunner multicastLock = discoverer.lockHolder;
                // The multicast lock is acquired only when it isn't already held. Wi-Fi usually
                // needs it to receive the mDNS replies.
                if (multicastLock != null && !((WifiManager.MulticastLock) multicastLock.target).isHeld()) {
                    try {
                        ((WifiManager.MulticastLock) discoverer.lockHolder.target).acquire();
                    } catch (RuntimeException e) {
                        // Discovery proceeds without the multicast lock.
                    }
                }
                // The discoverer's generation tags the listener and both watchdogs so their events
                // can be matched to this run.
                long discoveryGeneration = discoverer.generation;
                try {
                    NsdManager.DiscoveryListener discoveryListener = discoverer.discoveryListener =
                            new ServiceDiscoveryListener(discoverer, discoveryGeneration);
                    try {
                        ((NsdManager) discoverer.nsdHelper.target).discoverServices("_adb-tls-connect._tcp.",
                                NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                    } catch (RuntimeException e) {
                        Log.w("SyriViaEndpoint", "Failed to start mDNS service discovery", e);
                        // A failed start only clears the listener; the watchdogs below are still
                        // armed for this run.
                        discoverer.discoveryListener = null;
                    }
                    // Forced discovery gets a 5 s watchdog of type 0 in addition to the 8 s
                    // overall watchdog of type 1.
                    if (forced) {
                        EndpointWatchdogTask forcedTimeout = discoverer.retryTimer =
                                new EndpointWatchdogTask(discoverer, discoveryGeneration, 0);
                        discoverer.timers.postDelayed(forcedTimeout, 5000L);
                    }
                    EndpointWatchdogTask overallTimeout = discoverer.discoveryTimer =
                            new EndpointWatchdogTask(discoverer, discoveryGeneration, 1);
                    discoverer.timers.postDelayed(overallTimeout, 8000L);
                } catch (Throwable e) {
                    Log.w("SyriViaEndpoint",
                            "gen=" + discoveryGeneration + " discover() failed before the overall timeout was armed; releasing resources");
                    // The discoverer is reset before rethrowing, so it isn't left marked running
                    // without an armed timeout.
                    discoverer.reset();
                    throw e;
                }
            }
        }
    }

    public static void handleNotificationState(Context context) {
        // The two teardown paths differ only in their log entry and notification. While keep-alive
        // is waiting, a disabled notification is shown; otherwise notification 1 is cancelled.
        // Both bump the counters and drop the discoverer. Both record the endpoint before clearing
        // name, port and generation, then tell the listener and Persistence.
        if (SyriViaService.isKeepAliveWaiting(context)) {
            synchronized (EndpointCoordinator.class) {
                Analytics.log(context, "notification_updated", "notification",
                        "waiting_state", "wireless_debugging_off_keep_alive_waiting");
                cancelRetry();
                attempts = 0;
                callbackGeneration++;
                epoch++;
                owner = null;
                if (endpoint != null) {
                    endpoint.reset();
                    endpoint = null;
                }
                publishEndpoint(context);
                serviceName = null;
                port = 0;
                generation = 0;
                clearPaused();
                if (listener != null) listener.onDiscoveryFailed();
                KeepAliveHelper.showDisabledNotification(context);
                Persistence.onEndpointLost(context.getApplicationContext());
                postRefresh(context.getApplicationContext());
            }
        } else {
            synchronized (EndpointCoordinator.class) {
                Analytics.log(context, "notification_removed", "notification",
                        "success", "wireless_debugging_off");
                cancelRetry();
                attempts = 0;
                callbackGeneration++;
                epoch++;
                owner = null;
                if (endpoint != null) {
                    endpoint.reset();
                    endpoint = null;
                }
                // Record the endpoint that is going away.
                publishEndpoint(context);
                serviceName = null;
                port = 0;
                generation = 0;
                clearPaused();
                if (listener != null) listener.onDiscoveryFailed();
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                if (nm != null) nm.cancel(1);
                Persistence.onEndpointLost(context.getApplicationContext());
                postRefresh(context.getApplicationContext());
            }
        }
    }

    public static void startVerification(Context context, String name, int serverPort, Object requester) {
        // Only one verification runs at a time, and only for the current owner.
        long requestEpoch;
        synchronized (EndpointCoordinator.class) {
            if (owner != requester) return;
            if (verifying) return;
            // Each verification takes a new epoch value and passes it to the verifier with the
            // requester, so a later increment can be detected.
            requestEpoch = ++epoch;
            verifying = true;
        }

        // verifying stays true after a successful start. In this code only a failed thread start
        // resets it.
        Thread verifyThread = new Thread(
                new EndpointVerifier(name, serverPort, requestEpoch, requester, context),
                "SyriViaEndpointVerify");
        try {
            verifyThread.start();
        } catch (Throwable t) {
            synchronized (EndpointCoordinator.class) {
                verifying = false;
            }
            Log.w("SyriViaEndpointCoord", "Could not start endpoint verification worker", t);
        }
    }

    /**
     * Re-verifies the known endpoint with lock as requester, taking ownership from any other
     * requester. It does nothing if the endpoint is unknown or there is no notification manager.
     */
    public static synchronized void retryVerification(Context context) {
        Context ctx = PrefsHelper.applyAppLanguageContext(context.getApplicationContext());
        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        if (notificationManager == null) return;
        if (serviceName == null || port <= 0) return;
        Object requester = lock;
        if (owner == null || owner != requester) owner = requester;
        startVerification(ctx, serviceName, port, requester);
    }

    public static synchronized EndpointInfo currentEndpoint() {
        // Reading under the class monitor keeps the name, port and generation consistent with each
        // other.
        return new EndpointInfo(port, generation, serviceName);
    }

    // The widget reads the count from an instance. Only this device's own endpoint is tracked, so
    // the count is 1 while it is known and 0 otherwise.
    private static final EndpointCoordinator instance = new EndpointCoordinator() { };
    public int connectedCount;

    public static synchronized EndpointCoordinator getInstance() {
        instance.connectedCount = currentEndpoint().isValid() ? 1 : 0;
        return instance;
    }
}
