/*
 * A delayed recheck that acts only if it is still the task stored in a shared static slot
 * (DeveloperIntents.pendingRunnable or UntrustedShutdown.pendingJob). It clears that slot under
 * the owning class's lock, so a newer schedule makes older instances return without doing
 * anything. Mode 0 re-tests the prompt conditions, reschedules itself once, then posts a throttled
 * notification. Any other mode re-validates a manually saved BSSID, re-reads the network decision,
 * retries once on decision 8, then applies the policy off.
 */
package app.syrivia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.R;

/**
 * Delayed recheck: mode 0 handles the network trust prompt, any other mode the untrusted shutdown.
 */
public final class PromptRunnable implements Runnable {
    public final int mode;
    public final Context context;
    /**
     * 0 on the first run; a retry is scheduled only while attempt + 1 < 2, so there is at most one
     * retry.
     */
    public final int attempt;

    public PromptRunnable(Context context, int attempt, int mode) {
        this.mode = mode;
        this.context = context;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                Context context = this.context;
                int attempt = this.attempt;
                synchronized (DeveloperIntents.class) {
                    // A stale instance stops here, because another task has replaced it in the
                    // slot.
                    if (DeveloperIntents.pendingRunnable != this) return;

                    DeveloperIntents.pendingRunnable = null;
                    // If any condition no longer holds, the prompt is not needed; the log records
                    // attempt + 2, so a first run logs attempt=2.
                    if (!(PrefsHelper.isNetworkPromptEnabled(context)
                            && SyriViaService.isRunning(context)
                            && ActivityUtils.getNetworkState(context) == 3)) {
                        Analytics.log(
                                context, "network_trust_prompt", "identity_unavailable", "resolved",
                                "attempt=" + (attempt + 2));
                        return;
                    }
                    // Identity still unavailable: retry once more before notifying
                    int next = attempt + 1;
                    // Attempt 0 gives next 1 and reschedules; attempt 1 gives next 2 and falls
                    // through to notify. The notifying work runs after the lock is released.
                    if (next < 2) {
                        DeveloperIntents.scheduleRetry(context, next);
                        return;
                    }
                }
                long now = System.currentTimeMillis();
                // The claim and markNotified below use the same timestamp; a failed claim means a
                // notice for this reason is already recorded.
                if (!DeveloperIntents.tryClaim(
                        context, "identity_unavailable", now)) {
                    Analytics.log(
                            context,
                            "network_trust_prompt",
                            "identity_unavailable",
                            "throttled",
                            "already_notified");
                    return;
                }
                // Strings come from the app-language context, while the builder and intent use the
                // original context.
                Context prefixed = PrefsHelper.applyAppLanguageContext(context);
                NotificationManager mgr =
                        context.getSystemService(NotificationManager.class);
                // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission;
                // without it, or without a manager, nothing is shown.
                if (mgr == null
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && context.checkSelfPermission(
                                                android.Manifest.permission
                                                        .POST_NOTIFICATIONS)
                                        != PackageManager.PERMISSION_GRANTED)) {
                    Analytics.log(
                            context,
                            "network_trust_prompt",
                            "identity_unavailable",
                            "skipped",
                            "permission_missing");
                    return;
                }
                // Creating a channel that already exists with this id does not duplicate it; only
                // its name and description are refreshed.
                NotificationChannel ch =
                        new NotificationChannel(
                                "syrivia_network_prompt",
                                prefixed.getString(R.string.network_prompt_channel_name),
                                NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(
                        prefixed.getString(R.string.network_prompt_channel_desc));
                mgr.createNotificationChannel(ch);
                String body =
                        prefixed.getString(R.string.network_prompt_identity_unavailable_text);
                Notification n =
                        new Notification.Builder(context, "syrivia_network_prompt")
                                .setSmallIcon(R.drawable.ic_syrivia)
                                .setContentTitle(
                                        prefixed.getString(
                                                R.string.network_prompt_identity_unavailable_title))
                                .setContentText(body)
                                .setStyle(new Notification.BigTextStyle().bigText(body))
                                .setContentIntent(
                                        PendingIntent.getActivity(
                                                context,
                                                14,
                                                DeveloperIntents.buildIntent(context),
                                                PendingIntent.FLAG_IMMUTABLE
                                                        | PendingIntent.FLAG_UPDATE_CURRENT))
                                .setCategory(Notification.CATEGORY_STATUS)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .build();
                // Id 3 replaces any earlier notification posted with the same id instead of adding
                // another.
                mgr.notify(3, n);
                DeveloperIntents.markNotified(
                        context, "identity_unavailable", now);
                Analytics.log(
                        context,
                        "network_trust_prompt",
                        "identity_unavailable",
                        "shown",
                        "reason=identity_unavailable");
            }
            default -> {
                Context context = this.context;
                int attempt = this.attempt;
                synchronized (UntrustedShutdown.class) {
                    // Same stale-task check as in mode 0, against the shutdown slot.
                    if (UntrustedShutdown.pendingJob != this) return;

                    UntrustedShutdown.pendingJob = null;
                }
                SharedPreferences uprefs =
                        context.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE);
                String savedBssid =
                        uprefs.getString(
                                "untrusted_shutdown_manual_bssid", null);
                // A saved BSSID that is empty, or that differs from a known current BSSID, is
                // cleared. If the current BSSID is unknown, the saved value is kept.
                if (savedBssid != null) {
                    String currentBssid = UntrustedShutdown.currentBssid(context);
                    if (savedBssid.isEmpty()
                            || (currentBssid != null && !savedBssid.equals(currentBssid))) {
                        PrefsHelper.clearUntrustedShutdownManual(context);
                    }
                }
                // Runs after the clearing above, so a manual BSSID that has just been removed no
                // longer blocks the recheck.
                if (!UntrustedShutdown.isEnabled(context) || UntrustedShutdown.hasManualBssid(context)) return;

                int identity = ActivityUtils.networkDecision(context);
                if (ChoiceKeys.allowsAdb(identity)) {
                    Analytics.log(
                            context,
                            "untrusted_shutdown",
                            "recheck",
                            "resolved",
                            "attempt=" + (attempt + 2));
                    return;
                }
                // Only decision 8 earns a retry; any other decision that disallows ADB goes
                // straight to the policy.
                if (identity == 8) {
                    int next = attempt + 1;
                    if (next < 2) {
                        synchronized (UntrustedShutdown.class) {
                            // The slot was cleared earlier, so a non-null value means a newer job
                            // was scheduled meanwhile; that job is kept rather than overwritten.
                            if (UntrustedShutdown.pendingJob == null) {
                                UntrustedShutdown.schedulePolicy(context, next);
                            }
                        }
                        return;
                    }
                }
                // Reached for a disallowing decision, or for decision 8 once the retry is used up.
                UntrustedShutdown.applyPolicyOff(context, identity);
            }
        }
    }
}
