/*
 * Drives the network trust prompt. scheduleRetry posts a delayed PromptRunnable on
 * EndpointCoordinator's main handler. tryClaim and markNotified limit prompts per reason through
 * timestamps kept in the app preferences, and buildIntent opens the decision screen for the
 * current BSSID. A caller checks tryClaim before it shows a prompt and calls markNotified
 * afterwards, because tryClaim itself writes nothing. openDeveloperOptions sends the user to the
 * system settings.
 */
package app.syrivia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import de.elvinex.syrivia.NetworkDecisionActivity;

/**
 * The network trust prompt's recheck chain and the intents that lead the user to a decision: the
 * trust decision screen and the developer options.
 */
public final class DeveloperIntents {
    /** Delays of the rechecks before a prompt, indexed by attempt. */
    public static final long[] RETRY_DELAYS_MS = {5000L, 15000L};
    /** One prompt per reason within this time, so an ignored prompt does not come back at once. */
    public static final long PROMPT_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /** The recheck still due; guarded by the class lock. */
    public static PromptRunnable pendingRunnable;

    /** Replaces any pending recheck with the one for attempt. */
    public static synchronized void scheduleRetry(Context context, int attempt) {
        // The old runnable is removed first so that at most one recheck stays queued; repeated
        // calls would otherwise stack rechecks.
        if (pendingRunnable != null) {
            EndpointCoordinator.mainHandler.removeCallbacks(pendingRunnable);
        }
        // The application context keeps the delayed runnable from holding on to an activity.
        pendingRunnable = new PromptRunnable(context.getApplicationContext(), attempt, 0);
        // Attempt 0 waits 5 s and attempt 1 waits 15 s; any other attempt throws
        // ArrayIndexOutOfBoundsException.
        EndpointCoordinator.mainHandler.postDelayed(pendingRunnable, RETRY_DELAYS_MS[attempt]);
    }

    /** True when no prompt for this reason was shown within PROMPT_INTERVAL_MS before now. */
    public static synchronized boolean tryClaim(Context context, String reason, long now) {
        // Each reason has its own key, so prompts for different reasons do not hold each other
        // back, and 0 means never prompted. Example: with last = 1 000 000 and now = 8 200 000,
        // the gap of 7 200 000 ms (two hours) is below 21 600 000 ms (six hours), so the claim
        // fails.
        long last = PrefsHelper.prefs(context).getLong("network_prompt_" + reason + "_at", 0L);
        // A clock set back makes last lie in the future; that counts as long ago.
        return last <= 0L || now < last || now - last >= PROMPT_INTERVAL_MS;
    }

    public static synchronized void markNotified(Context context, String reason, long now) {
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so a following tryClaim in this process already sees the new time.
        PrefsHelper.prefs(context).edit().putLong("network_prompt_" + reason + "_at", now).apply();
    }

    /** The trust decision screen for the current network; the BSSID extra is null when unreadable. */
    public static Intent buildIntent(Context context) {
        WifiNetworkInfo network = WifiNetworkInfo.fromContext(context);
        // NEW_TASK lets a context that is not an activity start the screen, and CLEAR_TOP brings
        // an existing decision screen forward instead of stacking another one.
        return new Intent(context, NetworkDecisionActivity.class)
                .setAction("de.elvinex.syrivia.action.DECIDE_NETWORK_TRUST")
                .putExtra("de.elvinex.syrivia.extra.PROMPT_BSSID", network.hasValidBssid() ? network.bssid : null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Opens the developer options, where wireless debugging and its permission are managed. */
    public static void openDeveloperOptions(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException e) {
            // Without developer options on this device the general settings are the closest.
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // No settings screen can be opened.
            }
        }
    }
}
