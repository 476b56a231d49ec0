package app.syrivia;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.MainActivity;

/**
 * Delayed tasks for endpoint discovery and the main screen. {@link #kind} selects the work: 0 checks whether a
 * recovery pulse is needed, 1 times out the endpoint discovery, otherwise the main activity's scheduled poll runs
 * if it is still the current one.
 */
public final class EndpointWatchdogTask implements Runnable {

    public final int kind;
    public final Object owner;
    public final long generation;

    /**
     * The owner is an EndpointDiscoverer for kinds 0 and 1, and a MainActivity otherwise.
     * generation is the token taken at scheduling time. If it no longer matches when the task
     * runs, the task does nothing.
     */
    public EndpointWatchdogTask(Object owner, long generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }

    /**
     * The callback is taken and reset() runs under the discoverer lock, but the callback is
     * invoked after the lock is released. A stale or stopped discovery is ignored.
     */
    private void timeoutEndpoint() {
        EndpointDiscoverer discoverer = (EndpointDiscoverer) owner;
        long generation = this.generation;
        DiscoveryCallback callback;
        synchronized (discoverer) {
            if (!discoverer.isCurrentGeneration(generation) || discoverer.found.get()) {
                return;
            }
            Log.w("SyriViaEndpoint", "gen=" + generation
                    + " timed out after 8000ms without an endpoint");
            // Read before reset(), so it can still be notified afterwards.
            callback = discoverer.pendingEndpoint;
            discoverer.reset();
        }
        if (callback != null) {
            callback.onDiscoveryFailed();
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                EndpointDiscoverer discoverer = (EndpointDiscoverer) owner;
                long gen = generation;
                // Snapshot under the discoverer lock, then do the slower pulse work outside it.
                synchronized (discoverer) {
                    if (!discoverer.isCurrentGeneration(gen) || discoverer.found.get()) {
                        return;
                    }
                    Boolean endpointOn = ServiceStateHelper.readAdbState(discoverer.appContext, "endpoint");
                    // An unknown (null) observed state counts as off.
                    if (endpointOn == null || !endpointOn) return;
                    if (ServiceStateHelper.isDisabledByUser(discoverer.appContext)) return;
                }
                // Only pulse while Wi-Fi is connected to a trusted network.
                if (!SyriViaService.isWifiConnected(discoverer.appContext)) {
                    Log.i("SyriViaEndpoint", "gen=" + gen + " skipping recovery pulse without an active Wi-Fi connection");
                    return;
                }
                if (!ChoiceKeys.isTrusted(ActivityUtils.currentCause(discoverer.appContext))) {
                    Log.i("SyriViaEndpoint", "gen=" + gen + " skipping recovery pulse on an untrusted Wi-Fi network");
                    return;
                }
                // At most one pulse every 20 seconds, shared by all discoverers.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                synchronized (EndpointDiscoverer.class) {
                    if (elapsedRealtime - EndpointDiscoverer.lastProbeTime < 20000L) return;
                    EndpointDiscoverer.lastProbeTime = elapsedRealtime;
                }
                Log.w("SyriViaEndpoint", "gen=" + gen + " found no adbd listener after 5000ms"
                        + " while enabled; pulsing adb_wifi_enabled to recover");
                ToggleState state = ServiceStateHelper.intentTracker;
                long pulseToken;
                synchronized (state) {
                    // GenerationCheck compares against this snapshot, so the pulse is abandoned
                    // once generation changes.
                    pulseToken = state.generation;
                }
                GenerationCheck check = new GenerationCheck(pulseToken);
                Context applicationContext = discoverer.appContext.getApplicationContext();
                Boolean observedState = ServiceStateHelper.readAdbState(applicationContext, "endpoint");
                boolean observed = observedState != null && observedState;
                // lastProbeTime is already updated here, so even a permission failure uses up the
                // 20-second window.
                if (!ServiceStateHelper.hasWriteSecureSettings(applicationContext)) {
                    Analytics.log(applicationContext, "recovery_attempt", "endpoint", "failed",
                            "stage=request observed=" + observed + " reason=permission_missing");
                    return;
                }
                long intentId;
                // The state is re-checked and the intent id taken under the same
                // ServiceStateHelper.class lock. The lock order here is ServiceStateHelper.class, then
                // state.
                synchronized (ServiceStateHelper.class) {
                    Boolean currentState = ServiceStateHelper.readAdbState(applicationContext, "endpoint");
                    boolean enabled = currentState != null && currentState;
                    boolean suppressed;
                    synchronized (state) {
                        suppressed = state.paused;
                    }
                    if (suppressed || ServiceStateHelper.isDisabledByUser(applicationContext) || !enabled) {
                        Analytics.log(applicationContext, "recovery_attempt", "endpoint", "skipped",
                                "stage=request observed=" + observed + " reason=user_disabled_or_state_off");
                        return;
                    }
                    synchronized (state) {
                        // The counter advances by one per pulse. For example, a counter of 6 gives
                        // intentId 7 and stores 7.
                        intentId = 1L + state.token;
                        state.token = intentId;
                    }
                }
                Analytics.log(applicationContext, "recovery_attempt", "endpoint", "started",
                        "intentId=" + intentId + " observed=" + observed);
                // Run the pulse on its own thread.
                new Thread(new WifiRecoveryTask(applicationContext, intentId, check, 0), "SyriViaRecoveryPulse").start();
                break;
            }
            case 1:
                timeoutEndpoint();
                break;
            default: {
                MainActivity activity = (MainActivity) owner;
                long gen = generation;
                // Runs only if this poll is still current and the activity is still alive. A stale
                // token or a finishing activity silently ends the chain.
                if (activity.pollActive && gen == activity.pollToken && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.pendingPoll = null;
                    activity.updateStatus();
                    activity.schedulePoll();
                }
                break;
            }
        }
    }
}
