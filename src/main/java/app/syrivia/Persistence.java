/*
 * Drives webhook registration and the debounced journal write. Change notifications all go through
 * requestCheck, which collapses them into one RegistrationCheckTask on the main handler.
 * prepareCommand then decides under the class lock whether to register and hands out a fresh
 * generation, and startRegister queues the POST on a dedicated single thread. Failures go through
 * scheduleRetry, which posts a DeferredRegisterTask after a profile delay. commitPending bumps the
 * generation so queued work goes stale, then runs deregisterAll on that same register thread.
 */
package app.syrivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The webhook client: registers the endpoint address with the user's URL by HTTP POST, retries a
 * failed register, deregisters an old URL, and keeps what the server holds. It also owns the
 * debounced write of the diagnostics journal. Every field is guarded by the lock on this class.
 */
public abstract class Persistence {

    // Each request waits at most this long to connect and again to read the response.
    private static final int TIMEOUT_MS = 10000;
    // Seconds before retries 1 to 4, per retry-timing profile.
    private static final int[] FAST_DELAYS = {5, 10, 20, 40};
    private static final int[] STANDARD_DELAYS = {15, 30, 60, 120};
    private static final int[] GENTLE_DELAYS = {60, 120, 300, 600};

    // One thread each, so journal writes land in order and registers never overlap.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(0));
    private static final ExecutorService registerExecutor = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(2));

    /**
     * Raised by every register that starts and by commitPending; a generation captured earlier
     * that no longer matches marks that work as stale.
     */
    public static long currentGeneration;
    /**
     * Set by prepareCommand when it starts a register and cleared by commitPending; while it is
     * set, prepareCommand starts nothing.
     */
    public static boolean inFlight;
    /**
     * Makes the next prepareCommand register even when the stored URL and address already match,
     * and makes notifyStateChanged request a fresh check.
     */
    public static boolean reattemptPending;
    /**
     * What the last successful register stored, read lazily from preferences by loadState;
     * registeredIp becomes null after that URL is deregistered.
     */
    public static String registeredUrl;
    public static String registeredIp;
    /**
     * Outcome text of the most recent postWebhook, read right after the call by the loggers;
     * volatile because the register thread writes it.
     */
    public static volatile String lastResultState = "unknown";
    public static int webhookEvent;
    /**
     * Index of the current retry in a failure run; prepareCommand resets it to 0, and
     * scheduleRetry raises it and compares it with the user's limit.
     */
    public static int retryCount;
    /**
     * Wall-clock time of the planned retry in milliseconds, or 0 when none is planned.
     */
    public static long nextRetryAt;
    /**
     * Kept so cancelScheduledRegister can remove the retry that is posted on the main handler.
     */
    public static DeferredRegisterTask deferredTask;
    /**
     * The debounced check waiting on the main handler; each new request replaces it.
     */
    public static RegistrationCheckTask pendingCheck;

    // The journal write generation, and the generation of the write waiting to run (0 for none).
    public static long generation;
    public static long pendingGeneration;

    /**
     * Makes loadState read preferences only the first time it is called.
     */
    private static boolean stateLoaded;
    /**
     * The host:port text for the endpoint, or null when none is known.
     */
    private static String endpointAddress;

    // The endpoint is known: it is what a register sends from now on.
    public static void onEndpointChanged(int port, Context context, String host) {
        synchronized (Persistence.class) {
            // A null host or a port of 0 or less stores null, the same state onEndpointLost
            // leaves.
            endpointAddress = host != null && port > 0 ? EndpointDiscoverer.formatAddress(host, port) : null;
        }
        requestCheck(context);
    }

    // The endpoint is gone. Nothing is sent for it; a pending register for it is dropped.
    public static void onEndpointLost(Context context) {
        synchronized (Persistence.class) {
            endpointAddress = null;
        }
        requestCheck(context);
    }

    // The network changed.
    public static void persistState(Context context) {
        requestCheck(context);
    }

    // The webhook URL changed.
    public static void persistChanges(Context context) {
        requestCheck(context);
    }

    /**
     * Called while the webhook is still enabled, just before it is turned off. Register work still
     * planned is dropped, and the URL that holds this device is deregistered, together with the
     * URLs queued for cleanup.
     */
    public static void commitPending(Context context) {
        // The application context is kept because the queued deregister may run long after the
        // caller is gone.
        final Context appContext = context.getApplicationContext();
        synchronized (Persistence.class) {
            // A new generation makes any register still running or scheduled stale.
            currentGeneration++;
            if (pendingCheck != null) {
                EndpointCoordinator.mainHandler.removeCallbacks(pendingCheck);
                pendingCheck = null;
            }
            // Also clears nextRetryAt; the class lock is reentrant, so this synchronized call does
            // not block inside the block.
            cancelScheduledRegister();
            inFlight = false;
            reattemptPending = false;
            retryCount = 0;
        }
        ActivityUtils.clearScheduledWork(appContext);
        // This runs after a register already on the executor, so it sees what that one stored.
        registerExecutor.execute(() -> deregisterAll(appContext));
    }

    public static synchronized String currentIp() {
        return endpointAddress;
    }

    // Reads once what the last successful register left on the server.
    public static synchronized void loadState(Context context) {
        if (stateLoaded) return;
        stateLoaded = true;
        SharedPreferences prefs = PrefsHelper.prefs(context);
        registeredUrl = prefs.getString("register_webhook_last_url", null);
        registeredIp = prefs.getString("register_webhook_last_endpoint", null);
    }

    /**
     * Decides under the lock whether a check starts a register. Returns the new generation, or 0
     * when the webhook is off, nothing is known to send, a register is running, or the server
     * already holds this address at this URL.
     */
    public static synchronized long prepareCommand(long gen, Context context, String url, String tsIp, boolean enabled) {
        if (!enabled || url == null || url.isEmpty() || tsIp == null) return 0;
        if (inFlight) {
            // The running register may send what is now outdated, so the next check registers
            // again.
            reattemptPending = true;
            return 0;
        }
        // A gen captured before the last bump (for example 4 while currentGeneration is now 5)
        // means a newer check or commitPending came in between, so this check does nothing.
        if (gen != currentGeneration) return 0;
        loadState(context);
        if (!reattemptPending && url.equals(registeredUrl) && tsIp.equals(registeredIp)) return 0;
        // Starting fresh cancels the retry plan and restarts the count, so retries of an older
        // failure never fire alongside this register.
        reattemptPending = false;
        cancelScheduledRegister();
        retryCount = 0;
        inFlight = true;
        // The register must carry this value; for example, currentGeneration 7 returns 8, and
        // anything still holding 7 is stale.
        return ++currentGeneration;
    }

    public static void startRegister(long gen, Context context, String url, String tsIp, boolean verify) {
        // The register thread is single, so registers and deregisterAll run one after another in
        // the order they were submitted.
        registerExecutor.execute(new RegisterTask(gen, context, tsIp, url, verify));
    }

    /**
     * POSTs the JSON body to the URL. Returns true for a 2xx answer. lastResultState becomes
     * "http=<status>", or "error=<exception name>" when no answer came. The tag only goes to the
     * log.
     */
    public static boolean postWebhook(String url, String body, String tag) {
        boolean served = false;
        HttpURLConnection connection = null;
        try {
            // Encoded first so the fixed length counts bytes rather than characters.
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header and does not buffer the whole
            // body.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream completes the body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            lastResultState = "http=" + status;
            // Only 200 to 299 count: 204 is served, while 301 or 404 are not.
            served = status >= 200 && status < 300;
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or a refused connection, ends here
            // and returns false.
            lastResultState = "error=" + e.getClass().getSimpleName();
        } finally {
            // disconnect runs on every path, including after an exception.
            if (connection != null) connection.disconnect();
        }
        Log.i("SyriViaRegisterClient", "POST " + redactUrl(url) + " for " + PrefsHelper.maskHostAndPort(tag)
                + ": " + lastResultState);
        return served;
    }

    // Tells the URL that this device has no endpoint any more: the register body without one.
    public static boolean deregister(String url) {
        // Kind 1 with a null address gives a body whose endpoint key is JSON null.
        return postWebhook(url, RegisterEvents.create(1, System.currentTimeMillis(), null).body, "deregister");
    }

    /**
     * Writes the result to the journal and to the report history. The history entry carries the
     * retry index of this attempt and, after a failure with retries left, the seconds until the
     * next one.
     */
    public static void logRegisterResult(Context context, String method, String tsIp, boolean served,
            boolean lastFailed, long gen, int event, int retryCount) {
        int attempt;
        synchronized (Persistence.class) {
            // This reads the field, which is the index of this attempt; the parameter of the same
            // name is the number of retries allowed.
            attempt = Persistence.retryCount;
        }
        // A next delay exists only for a failure with retries left. Under the standard profile,
        // attempt 1 of 3 gives retryDelaySeconds(2) = 30, while a success or attempt 3 of 3 gives
        // -1.
        int delaySeconds = !served && attempt < retryCount ? retryDelaySeconds(context, attempt + 1) : -1;
        // Read once, so the journal line and the history entry carry the same text.
        String result = lastResultState;
        Analytics.log(context, "register_report", "webhook", served ? "success" : "failed",
                "method=" + method + " result=" + result + " attempt=" + attempt + " retries=" + retryCount
                        + " gen=" + gen + " event=" + event + " after_failure=" + lastFailed);
        PrefsHelper.appendReportEntry(context, new ReportHistoryEntry(System.currentTimeMillis(), 3, tsIp, served,
                result, attempt, delaySeconds));
    }

    // A successful register ends the failure period, and its URL no longer needs a cleanup.
    public static void onRegistered(Context context, String url) {
        PrefsHelper.setRegisterWebhookFailureState(context, 0, 0);
        LinkedHashSet<String> pending = PrefsHelper.getPendingWebhookCleanup(context);
        // Only a URL that was queued causes the queue to be rewritten and its retry state cleared.
        if (pending.remove(url)) {
            PrefsHelper.savePendingWebhookCleanup(context, pending);
            KeepAliveHelper.clearRetryState(context, url);
        }
    }

    /**
     * Removes the posted retry if there is one and always clears nextRetryAt; when no retry is
     * posted, only nextRetryAt changes.
     */
    public static synchronized void cancelScheduledRegister() {
        if (deferredTask != null) {
            EndpointCoordinator.mainHandler.removeCallbacks(deferredTask);
            deferredTask = null;
        }
        nextRetryAt = 0L;
    }

    // Plans the next retry of a failed register, as long as the user's retry count allows one.
    public static synchronized void scheduleRetry(long gen, Context context, String url, String tsIp) {
        // Counting first makes retryCount the number of this retry: after the first failure it is
        // 1, which takes the first delay of the profile.
        retryCount++;
        cancelScheduledRegister();
        // With a limit of 2, the third failure raises retryCount to 3 and stops here, and the log
        // reports 2 retries.
        if (retryCount > PrefsHelper.getRegisterWebhookRetryCount(context)) {
            Analytics.log(context, "register_report", "webhook", "exhausted", "retries=" + (retryCount - 1));
            return;
        }
        // For example, the gentle profile at retry 2 gives 120 s, posted 120000 ms ahead.
        long delay = retryDelaySeconds(context, retryCount) * 1000L;
        nextRetryAt = System.currentTimeMillis() + delay;
        // The application context is used because the task may wait minutes on the main handler.
        deferredTask = new DeferredRegisterTask(gen, context.getApplicationContext(), url, tsIp);
        EndpointCoordinator.mainHandler.postDelayed(deferredTask, delay);
    }

    /**
     * Called when a register has ended. The warning state is reloaded on the main thread, outside
     * the lock that the register task holds here, and a check held back meanwhile runs now.
     */
    public static void notifyStateChanged(Context context) {
        final Context appContext = context.getApplicationContext();
        EndpointCoordinator.mainHandler.post(() -> KeepAliveHelper.loadWarningState(appContext));
        synchronized (Persistence.class) {
            // The flag was set by a check that found a register running; this new check starts the
            // register that was held back.
            if (reattemptPending) requestCheck(appContext);
        }
    }

    // For logs: no path, query or user info, and only the first octet of an IPv4 host.
    public static String redactUrl(String url) {
        return PrefsHelper.redactUrl(1, url, false);
    }

    /**
     * Writes the journal snapshot. With offThread the write goes to the journal thread; otherwise
     * it runs on the calling thread.
     */
    public static void persist(Context context, String reason, long gen, boolean offThread) {
        DiagnosticInfo info = Analytics.getDiagnosticInfo(context);
        // Without diagnostic info there is nothing to write and nothing is logged.
        if (info == null) return;
        ArrayList<DiagnosticEntry> snapshot;
        synchronized (info) {
            // The entries are copied under the info lock, so the write works on a stable list
            // while other threads keep logging.
            snapshot = new ArrayList<>(info.entries);
        }
        TaskRunnable write = new TaskRunnable(info, snapshot, 0);
        if (offThread) {
            new SwitchRunnable(write, 2).run();
        } else {
            write.run();
        }
        Log.d("SyriViaJournal", "Journal write " + gen + " after " + reason);
    }

    private static void requestCheck(Context context) {
        RegistrationCheckTask check = new RegistrationCheckTask(context.getApplicationContext());
        synchronized (Persistence.class) {
            // Only the newest check acts, so a burst of changes leads to one check.
            if (pendingCheck != null) {
                EndpointCoordinator.mainHandler.removeCallbacks(pendingCheck);
            }
            pendingCheck = check;
            webhookEvent++;
        }
        // For example, an endpoint change and a network change 200 ms apart leave only the second
        // check, which runs 500 ms after it was requested.
        EndpointCoordinator.mainHandler.postDelayed(check, 500L);
    }

    private static int retryDelaySeconds(Context context, int retry) {
        String profile = PrefsHelper.getRegisterWebhookRetryProfile(context);
        // Any profile other than fast or gentle, including null, uses the standard delays.
        int[] delays = "fast".equals(profile) ? FAST_DELAYS : "gentle".equals(profile) ? GENTLE_DELAYS : STANDARD_DELAYS;
        // Retries past the table reuse its last delay, and retry 0 or less uses the first.
        // Standard retry 6 gives index 3 (120 s); retry 0 gives index 0 (15 s).
        return delays[Math.max(0, Math.min(delays.length, retry) - 1)];
    }

    /**
     * Runs on the register thread: deregisters the URL that holds this device, then each URL
     * queued for cleanup. Each result goes to the report history; a URL that still fails stays
     * queued.
     */
    private static void deregisterAll(Context context) {
        // Loaded first so that a deregister run right after start still knows what the server
        // holds.
        loadState(context);
        String url;
        String ip;
        // Copied under the lock so the network calls below work on fixed values.
        synchronized (Persistence.class) {
            url = registeredUrl;
            ip = registeredIp;
        }
        LinkedHashSet<String> pending = PrefsHelper.getPendingWebhookCleanup(context);
        // Both values are needed; after an earlier successful deregister registeredIp is null, and
        // only the queue is worked.
        if (url != null && ip != null) {
            boolean deregistered = deregister(url);
            PrefsHelper.reportWebhookEvent(context, ip, deregistered, lastResultState, 0, -1);
            if (deregistered) {
                synchronized (Persistence.class) {
                    // Cleared only if no register changed registeredUrl during the POST.
                    if (url.equals(registeredUrl)) registeredIp = null;
                }
                PrefsHelper.saveRegisterWebhookResult(context, url, null, "deregistered", true);
                // Removed so the saved queue drops it; the loop below also skips it by equality.
                pending.remove(url);
            } else if (!pending.contains(url)) {
                // The queue keeps at most four URLs, as RegisterTask does; the oldest leaves first.
                if (pending.size() >= 4) {
                    Iterator<String> oldest = pending.iterator();
                    String evicted = oldest.next();
                    oldest.remove();
                    KeepAliveHelper.clearRetryState(context, evicted);
                }
                pending.add(url);
            }
        }
        // Each queued URL gets one attempt per call, and failures stay for the next call.
        for (Iterator<String> it = pending.iterator(); it.hasNext(); ) {
            String old = it.next();
            if (old.equals(url)) continue;
            boolean deregistered = deregister(old);
            // Queued URLs carry no address, so the history entry has an empty endpoint.
            PrefsHelper.reportWebhookEvent(context, "", deregistered, lastResultState, 0, -1);
            if (deregistered) {
                it.remove();
                KeepAliveHelper.clearRetryState(context, old);
            }
        }
        // Saved once after all attempts, which keeps both additions and removals.
        PrefsHelper.savePendingWebhookCleanup(context, pending);
    }
}
