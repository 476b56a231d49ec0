/*
 * Runs one webhook registration for a command generation. It can probe the endpoint first, and it
 * deregisters from the previous webhook URL when the URL changed. It then posts a register event.
 * On success it replays stored connectivity events and records the new registration. On failure it
 * marks the status failed and schedules a retry. Shared Persistence fields are accessed under the
 * Persistence class lock. The final state changes happen only while the generation is still
 * current, so a newer command takes precedence.
 */
package app.syrivia;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public final class RegisterTask implements Runnable {
    public RegisterTask(long commandGeneration, Context context, String tsIp,
                 String webhookUrl, boolean verifyEndpoint) {
        this.generation = commandGeneration;
        this.verifyEndpoint = verifyEndpoint;
        this.tsIp = tsIp;
        this.context = context;
        this.webhookUrl = webhookUrl;
    }

    @Override
    public void run() {
        // A task from a stale generation does nothing.
        if (generation != Persistence.currentGeneration) return;

        // Verify the endpoint is reachable before POSTing; otherwise skip and flag a reattempt.
        if (verifyEndpoint && !isReachable(tsIp)) {
            // The probe ran outside the lock, so the generation is checked again before flagging a
            // reattempt.
            synchronized (Persistence.class) {
                if (generation == Persistence.currentGeneration) {
                    Persistence.inFlight = false;
                    Persistence.reattemptPending = true;
                }
            }
            Analytics.log(context, "register_report", "webhook", "skipped", "method=post reason=endpoint_unreachable reattempt=true");
            return;
        }
        // The registered URL and address are copied together under the lock, so the deregister
        // decision uses one consistent pair.
        Persistence.loadState(context);
        String previousUrl = null;
        String previousUrlRegisteredIp = null;
        synchronized (Persistence.class) {
            previousUrl = Persistence.registeredUrl;
            previousUrlRegisteredIp = Persistence.registeredIp;
        }
        // Example: URL A was registered with an address and the new URL is B, so the task
        // deregisters from A. If the registered URL equals webhookUrl, or no address was stored,
        // previousUrl becomes null and nothing is queued later.
        if (previousUrl != null && !previousUrl.equals(webhookUrl) && previousUrlRegisteredIp != null) {
            Persistence.lastResultState = "unknown";
            boolean deregistered = Persistence.deregister(previousUrl);
            PrefsHelper.reportWebhookEvent(context, previousUrlRegisteredIp, deregistered, Persistence.lastResultState, 0, -1);
            // Only forget the old registration after the old server acknowledged removal;
            // otherwise the old URL is queued for a later cleanup below.
            if (deregistered) {
                synchronized (Persistence.class) {
                    // Clears the registration only if it still holds the URL that was
                    // deregistered, so a newer registration is not lost.
                    if (previousUrl.equals(Persistence.registeredUrl)) {
                        Persistence.registeredUrl = null;
                        Persistence.registeredIp = null;
                    }
                }
                previousUrl = null;
            } else {
                Log.w("SyriViaRegisterClient", "Failed to deregister from old URL " + Persistence.redactUrl(previousUrl) + " during URL change; keeping the cleanup for a later retry");
            }
        } else {
            previousUrl = null;
        }
        if (generation == Persistence.currentGeneration) {
            // The last status, event counter and retry count are captured before posting, so the
            // result log describes the state the post started from.
            boolean lastFailed = "failed".equals(PrefsHelper.getRegisterWebhookLastStatus(context));
            int currentWebhookEvent;
            synchronized (Persistence.class) {
                currentWebhookEvent = Persistence.webhookEvent;
            }
            int retryCount = PrefsHelper.getRegisterWebhookRetryCount(context);
            Persistence.lastResultState = "unknown";
            long eventTimestamp = System.currentTimeMillis();
            // The register event has kind 1 and carries the address, or null when tsIp is null or
            // blank.
            RegisterEvent device = RegisterEvents.create(
                    1,
                    eventTimestamp,
                    (tsIp != null && !tsIp.trim().isEmpty()) ? tsIp : null);
            boolean served = Persistence.postWebhook(webhookUrl,
                    device.body, tsIp);
            Persistence.logRegisterResult(context, "post", tsIp, served, lastFailed, generation, currentWebhookEvent, retryCount);
            if (served) {
                if (generation == Persistence.currentGeneration) {
                    // Replay the recorded connectivity events to the new endpoint.
                    if (webhookUrl != null && !webhookUrl.trim().isEmpty()) {
                        ArrayList<ConnectivityEvent> prefixEvents = new ArrayList<>();
                        DelayedRunner freshStates = KeepAliveHelper.collectConnectivityStates(context);
                        List<ConnectivityEvent> recentEvents = new ArrayList<>();
                        List<StoredConnectivityState> storedStates = (List<StoredConnectivityState>) freshStates.target;
                        if (storedStates != null) {
                            for (StoredConnectivityState state : storedStates) {
                                if (state == null) continue;
                                // Stored states map to replay kinds by ordinal: 0 to 1, 1 to 2,
                                // and 2 to 3. An id of 0 or any other ordinal gives kind 0, and
                                // that state is skipped.
                                int kind = 0;
                                if (state.id != 0) {
                                    int ordinal = ChoiceKeys.ordinal(state.id);
                                    if (ordinal == 0) {
                                        kind = 1;
                                    } else if (ordinal == 1) {
                                        kind = 2;
                                    } else if (ordinal == 2) {
                                        kind = 3;
                                    }
                                }
                                if (kind == 0) continue;
                                recentEvents.add(new ConnectivityEvent(kind, state.host, state.port, state.timestamp));
                            }
                        }
                        for (ConnectivityEvent event : recentEvents) {
                            // Events of kind 1 are not replayed.
                            if (event.kind == 1) continue;
                            prefixEvents.add(event);
                        }
                        if (!prefixEvents.isEmpty()) {
                            ArrayList<RegisterEvent> replayEvents = new ArrayList<>();
                            for (ConnectivityEvent event : prefixEvents) {
                                if (event == null) continue;
                                int kind = event.kind;
                                if (kind == 0) continue;
                                String address = null;
                                // Kinds other than 3 need a non-blank host and a positive port to
                                // build an address, and are dropped without one. Kind 3 is sent
                                // with a null address. Example: a kind 2 event with port 0 is
                                // dropped.
                                if (kind != 3 && event.host != null && !event.host.trim().isEmpty() && event.port > 0) {
                                    address = EndpointDiscoverer.formatAddress(event.host, event.port);
                                }
                                if (kind != 3 && address == null) continue;
                                replayEvents.add(RegisterEvents.create(kind, event.timestamp, address));
                            }
                            for (RegisterEvent event : replayEvents) {
                                // Replay results are not checked; a failed replay post does not
                                // change the outcome.
                                if (!event.enabled) {
                                    Log.i("SyriViaRegisterClient", "Holding back register event for unsupported method ".concat(event.name));
                                    continue;
                                }
                                Persistence.postWebhook(webhookUrl,
                                        event.body, event.name);
                            }
                        }
                    }

                    synchronized (Persistence.class) {
                        if (generation == Persistence.currentGeneration) {
                            // Queue the old URL for a later cleanup, keeping at most four entries.
                            String cleanupForPreparedEndpoint = null;
                            if (previousUrl != null
                                    && !previousUrl.trim().isEmpty()) {
                                LinkedHashSet<String> pendingCleanup =
                                        PrefsHelper.getPendingWebhookCleanup(context);
                                if (!pendingCleanup.contains(previousUrl)) {
                                    // With four URLs already queued, the oldest in insertion order
                                    // is evicted and its retry state is cleared after the set is
                                    // saved. A URL that is already queued is not added again.
                                    if (pendingCleanup.size() >= 4) {
                                        Iterator<String> oldest = pendingCleanup.iterator();
                                        cleanupForPreparedEndpoint = oldest.next();
                                        oldest.remove();
                                    }
                                    pendingCleanup.add(previousUrl);
                                    PrefsHelper.savePendingWebhookCleanup(context, pendingCleanup);
                                }
                            }
                            if (cleanupForPreparedEndpoint != null) {
                                KeepAliveHelper.clearRetryState(context, cleanupForPreparedEndpoint);
                            }
                            // Success resets the retry schedule and stores the URL and address as
                            // the registration a later URL change will deregister from.
                            Persistence.onRegistered(context, webhookUrl);
                            Persistence.inFlight = false;
                            Persistence.cancelScheduledRegister();
                            ActivityUtils.clearScheduledWork(context);
                            Persistence.retryCount = 0;
                            Persistence.nextRetryAt = 0L;
                            Persistence.registeredUrl = webhookUrl;
                            Persistence.registeredIp = tsIp;
                            PrefsHelper.saveRegisterWebhookResult(context, webhookUrl, tsIp, "success", true);
                            Persistence.notifyStateChanged(context);
                        }
                    }
                }
            } else {
                // On failure, after marking the status failed, a retry is scheduled with the same
                // generation, URL and address. Action 3 is also posted to the main handler.
                synchronized (Persistence.class) {
                    if (generation == Persistence.currentGeneration) {
                        Persistence.inFlight = false;
                        PrefsHelper.markRegisterWebhookFailed(context);
                        Persistence.scheduleRetry(generation, context, webhookUrl, tsIp);
                        final Context appContext = context.getApplicationContext();
                        EndpointCoordinator.mainHandler.post(new ActionRunnable(appContext, 3));
                        Persistence.notifyStateChanged(context);
                    }
                }
            }
        }
    }

    // Parses "host:port" (IPv6 hosts in brackets) and probes the endpoint with a short timeout.
    private static boolean isReachable(String endpoint) {
        // Example: "[fe80::1]:5555" splits at the last colon into host "fe80::1" and port 5555. A
        // missing colon, a colon at the start, or an unparsable port returns false.
        if (endpoint == null) return false;
        int colon = endpoint.lastIndexOf(':');
        if (colon <= 0) return false;
        String host = endpoint.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            int port = Integer.parseInt(endpoint.substring(colon + 1));
            return EndpointDiscoverer.canConnect(InetAddress.getByName(host), port, 400);
        } catch (Exception e) {
            return false;
        }
    }

    public final long generation;
    public final boolean verifyEndpoint;
    public final String tsIp;
    public final Context context;
    public final String webhookUrl;
}
