/*
 * Turns wireless ADB off by writing 0 to the global adb_wifi_enabled setting when the current
 * network's decision does not allow ADB. onUntrustedShutdown is the entry point: it drops a stale
 * manual override, then either cancels, schedules a delayed retry while the network identity is
 * unavailable (decision 8), or calls applyPolicyOff directly. pendingJob holds the scheduled
 * PromptRunnable and is used under the UntrustedShutdown class lock. applyPolicyOff rechecks the
 * preconditions under the ServiceStateHelper lock before writing, then logs the outcome and may
 * notify or reschedule. recordManualOverride pins the current BSSID so that hasManualBssid
 * suppresses shutdown there.
 */
package app.syrivia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;

import java.util.Locale;

public abstract class UntrustedShutdown {
    /**
     * Non-final and volatile, so any reassignment is visible to threads that post or cancel
     * through it.
     */
    public static volatile DelayedRunner scheduler = new DelayedRunner();
    /**
     * The latest scheduled job, or null. It is guarded by the UntrustedShutdown class lock and
     * cleared by cancelPending.
     */
    public static PromptRunnable pendingJob;

    public static void onUntrustedShutdown(ContextWrapper context, String trigger) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs =
                appContext.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE);
        String override = prefs.getString("untrusted_shutdown_manual_bssid", null);
        // A manual override is kept only while it names the current BSSID. An empty value, or a
        // different readable BSSID, clears it; with no readable BSSID it is kept.
        if (override != null) {
            String current = currentBssid(appContext);
            if (override.isEmpty() || (current != null && !override.equals(current))) {
                PrefsHelper.clearUntrustedShutdownManual(appContext);
            }
        }
        // When the feature is disabled, no job should wait either, so any pending retry is
        // cancelled.
        if (!isEnabled(appContext)) {
            cancelPending();
            return;
        }
        int code = ActivityUtils.networkDecision(appContext);
        // A decision that allows ADB, or a pinned BSSID, means no shutdown and no pending retry.
        if (ChoiceKeys.allowsAdb(code) || hasManualBssid(appContext)) {
            cancelPending();
            return;
        }
        // Decision 8 (IDENTITY_UNAVAILABLE) defers instead of switching off. The first attempt is
        // scheduled unless a job is already waiting, in which case the call returns without
        // logging.
        if (code == 8) {
            synchronized (UntrustedShutdown.class) {
                if (pendingJob != null) {
                    return;
                }
                schedulePolicy(appContext, 0);
            }
            Analytics.log(appContext, "untrusted_shutdown", trigger, "confirming",
                    "reason=identity_unavailable");
            return;
        }
        // Any other decision switches ADB off now; a pending retry is dropped first so it does not
        // also run.
        cancelPending();
        applyPolicyOff(appContext, code);
    }

    public static void recordManualOverride(Context context, boolean satisfied) {
        Context appContext = context.getApplicationContext();
        // Only a confirmed override with a readable BSSID is stored. elapsedRealtime records the
        // moment in milliseconds since boot.
        String bssid = satisfied ? currentBssid(appContext) : null;
        if (bssid == null) {
            PrefsHelper.clearUntrustedShutdownManual(appContext);
        } else {
            long millis = SystemClock.elapsedRealtime();
            appContext.getSharedPreferences("syrivia_prefs", 0)
                    .edit()
                    .putString("untrusted_shutdown_manual_bssid", bssid)
                    .putLong("untrusted_shutdown_manual_at", millis)
                    .apply();
        }
        // Revoking an override only clears the stored value; nothing is cancelled or scheduled.
        if (!satisfied) return;
        // With the BSSID pinned, the pending retry is no longer needed. Without a BSSID, the retry
        // loop starts if the feature and keep-alive are on and no job is waiting.
        if (bssid != null) {
            cancelPending();
        } else if (appContext.getSharedPreferences("syrivia_prefs", 0)
                .getBoolean("untrusted_shutdown_enabled", false)
                && PrefsHelper.isKeepAliveEnabled(appContext)) {
            synchronized (UntrustedShutdown.class) {
                if (pendingJob == null) {
                    schedulePolicy(appContext,
                            0);
                }
            }
        }
    }

    /**
     * Callers hold the class lock. attempt indexes RETRY_DELAYS_MS, so it must be in range.
     */
    public static void schedulePolicy(Context context, int attempt) {
        // Attempt 0 uses the first delay. The job is stored in pendingJob before posting so that
        // cancelPending can find it.
        long delay = DeveloperIntents.RETRY_DELAYS_MS[attempt];
        PromptRunnable job = new PromptRunnable(context, attempt, 1);
        pendingJob = job;
        scheduler.postDelayed(job, delay);
    }

    public static boolean hasManualBssid(Context context) {
        String override = context.getSharedPreferences("syrivia_prefs", 0)
                .getString("untrusted_shutdown_manual_bssid", null);
        String current = currentBssid(context);
        // A missing or empty override, or no readable current BSSID, gives false. Both sides are
        // lowercased BSSIDs from currentBssid.
        return override != null && !override.isEmpty() && override.equals(current);
    }

    public static void cancelPending() {
        synchronized (UntrustedShutdown.class) {
            // Cancel and clear happen under the class lock, so no new job can be stored between
            // them.
            if (pendingJob != null) {
                scheduler.cancel(pendingJob);
                pendingJob = null;
            }
        }
    }

    public static void applyPolicyOff(Context context, int code) {
        // value is 1 when called with decision 8. The write guard then accepts any current
        // decision that does not allow ADB, while with value 0 it also skips a current decision of
        // 8.
        int value = code == 8 ? 1 : 0;
        int outcome;
        evaluate:
        {
            // Holding the ServiceStateHelper lock keeps this write apart from a pending toggle.
            synchronized (ServiceStateHelper.class) {
                Context appContext = context.getApplicationContext();
                // Checks run in order: permission, then pending toggle, then the live
                // preconditions. The first failure decides the outcome.
                if (!ServiceStateHelper.hasWriteSecureSettings(appContext)) {
                    Analytics.log(appContext, "policy_off", "untrusted_shutdown", "failed",
                            "reason=permission_missing");
                    outcome = 3;
                } else if (ServiceStateHelper.pendingToggle != null) {
                    Analytics.log(appContext, "policy_off", "untrusted_shutdown", "skipped",
                            "reason=toggle_pending");
                    // A pending toggle takes priority over this write: outcome 8 when a manual
                    // intent is pending, else 7.
                    outcome = ServiceStateHelper.manualIntentPending ? 8 : 7;
                } else {
                    // The preconditions are read again because they may have changed since the
                    // caller's check.
                    if (isEnabled(appContext) && !hasManualBssid(appContext)) {
                        int current = ActivityUtils.networkDecision(appContext);
                        // Example: called with code 7 while the decision now reads 8. Then value
                        // is 0 and current is 8, so nothing is written and the outcome becomes 6.
                        if (!ChoiceKeys.allowsAdb(current) && (value != 0 || current != 8)) {
                            try {
                                // putInt returning false counts as a rejected write, outcome 5.
                                if (!Settings.Global.putInt(appContext.getContentResolver(),
                                        "adb_wifi_enabled", 0)) {
                                    Analytics.log(appContext, "policy_off", "untrusted_shutdown",
                                            "failed", "reason=write_rejected");
                                    outcome = 5;
                                    break evaluate;
                                }
                            } catch (SecurityException e) {
                                Log.e("SyriVia", "Missing WRITE_SECURE_SETTINGS when applying policy off", e);
                                Analytics.log(appContext, "policy_off", "untrusted_shutdown", "failed",
                                        "reason=security_exception");
                                outcome = 4;
                                break evaluate;
                            }
                            // The state is read back. Only an explicit false counts as applied;
                            // true or null becomes outcome 5 and is logged as state_mismatch.
                            Boolean state = ServiceStateHelper.readAdbState(appContext, "untrusted_shutdown");
                            Analytics.log(appContext, "policy_off", "untrusted_shutdown",
                                    Boolean.FALSE.equals(state) ? "success" : "state_mismatch",
                                    "actual=" + state);
                            // Runs after every accepted write, whatever the readback shows.
                            AppStateRefresher.refreshAll(appContext);
                            outcome = Boolean.FALSE.equals(state) ? 1 : 5;
                            break evaluate;
                        }
                    }
                    Analytics.log(appContext, "policy_off", "untrusted_shutdown", "cancelled",
                            "reason=preconditions_changed");
                    outcome = 6;
                }
            }
        }
        // The numeric outcome is turned into a name only for the log line.
        String outcomeName;
        switch (outcome) {
            case 1:
                outcomeName = "APPLIED";
                break;
            case 2:
                outcomeName = "SCHEDULED";
                break;
            case 3:
                outcomeName = "PERMISSION_MISSING";
                break;
            case 4:
                outcomeName = "SECURITY_EXCEPTION";
                break;
            case 5:
                outcomeName = "WRITE_REJECTED";
                break;
            case 6:
                outcomeName = "GUARD_ABORTED";
                break;
            case 7:
                outcomeName = "SUPERSEDED";
                break;
            case 8:
                outcomeName = "MANUAL_INTENT_PENDING";
                break;
            default:
                throw null;
        }
        // Locale.ROOT keeps the lowercased log values the same under every device locale.
        Locale locale = Locale.ROOT;
        String decisionName;
        switch (code) {
            case 1:
                decisionName = "TRUSTED_ACCESS_POINT";
                break;
            case 2:
                decisionName = "TRUSTED_NAME";
                break;
            case 3:
                decisionName = "LEGACY_ALL_WIFI";
                break;
            case 4:
                decisionName = "FORCE_MODE";
                break;
            case 5:
                decisionName = "BLOCKED_ACCESS_POINT";
                break;
            case 6:
                decisionName = "BLOCKED_NAME";
                break;
            case 7:
                decisionName = "UNKNOWN_NETWORK";
                break;
            case 8:
                decisionName = "IDENTITY_UNAVAILABLE";
                break;
            case 9:
                decisionName = "SECURITY_MISMATCH";
                break;
            default:
                throw null;
        }
        Analytics.log(context, "untrusted_shutdown", "policy", outcomeName.toLowerCase(locale),
                "decision=" + decisionName.toLowerCase(locale));
        // ChoiceKeys.ordinal(outcome) picks the follow-up: case 0 posts the switched-off notice,
        // cases 2 to 4 post the failure notice, case 5 may reschedule, and the rest do nothing.
        switch (ChoiceKeys.ordinal(outcome)) {
            case 0:
                showNotification(context, R.string.untrusted_shutdown_off_title,
                        R.string.untrusted_shutdown_off_text);
                break;
            case 1:
            default:
                break;
            case 2:
            case 3:
            case 4:
                showNotification(context, R.string.untrusted_shutdown_failed_title,
                        R.string.untrusted_shutdown_failed_text);
                break;
            case 5:
                // Reschedules only for a call made with a decision other than 8 whose live
                // decision is now 8, which is the case the write guard skips. It also requires the
                // feature to be on, no pinned BSSID and no waiting job.
                if (value == 0 && isEnabled(context) && !hasManualBssid(context)
                        && ActivityUtils.networkDecision(context) == 8) {
                    synchronized (UntrustedShutdown.class) {
                        if (pendingJob == null) {
                            schedulePolicy(context, 0);
                        }
                    }
                }
                break;
        }
    }

    public static boolean isEnabled(Context context) {
        // All four conditions must hold. The last one requires ADB to read as on, so when ADB is
        // off or unreadable there is nothing to shut down.
        return context.getSharedPreferences("syrivia_prefs", 0)
                .getBoolean("untrusted_shutdown_enabled", false)
                && PrefsHelper.isKeepAliveEnabled(context)
                && SyriViaService.isRunning(context)
                && Boolean.TRUE.equals(ServiceStateHelper.readAdbState(
                        context, "untrusted_shutdown"));
    }

    public static String currentBssid(Context context) {
        WifiNetworkInfo network = WifiNetworkInfo.fromContext(context);
        // Lowercased with Locale.ROOT so stored and live BSSIDs compare equal regardless of case;
        // null when the BSSID is not valid.
        return network.hasValidBssid() ? network.bssid.toLowerCase(Locale.ROOT) : null;
    }

    public static void showNotification(Context context, int titleRes, int textRes) {
        // Strings come from a context set to the app's chosen language.
        Context localeContext = PrefsHelper.applyAppLanguageContext(context);
        NotificationManager manager =
                localeContext.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // From Android 13 on, posting needs the POST_NOTIFICATIONS grant; without it the notice is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && localeContext.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                "syrivia_untrusted_shutdown",
                localeContext.getString(R.string.untrusted_shutdown_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(localeContext.getString(R.string.untrusted_shutdown_channel_desc));
        // Creating a channel that already exists only updates its name and description, so calling
        // this for every notice is fine.
        manager.createNotificationChannel(channel);
        String title = localeContext.getString(titleRes);
        String text = localeContext.getString(textRes);
        Intent intent = new Intent(localeContext, MainActivity.class);
        // Request code and notification id are both fixed at 6, so a newer notice replaces the
        // earlier one, and FLAG_UPDATE_CURRENT refreshes its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(localeContext, 6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(localeContext,
                "syrivia_untrusted_shutdown")
                .setSmallIcon(R.drawable.ic_syrivia)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(6, notification);
    }
}
