/*
 * Stores force mode as one JSON object and answers whether it is still active, removing it and
 * recording a pending notice once it has expired or cannot be parsed. Reading and ending force
 * hold KeepAliveHelper.prefsLock, so a check and a removal do not interleave with other writers of
 * the same state. Ending force refreshes the app state, logs the event and then updates the
 * warning state, notification, tile and the untrusted-network shutdown check, in that order.
 */
package app.syrivia;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;

import de.elvinex.syrivia.SyriViaTileService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Force mode: the stored activation ("force_state" in syrivia_prefs), its validity, its end and the
 * refresh of every surface that shows it.
 */
public abstract class AppStateUtils {

    /**
     * The key names must stay in step with getActiveForce, which reads them back with optInt and
     * optLong defaults.
     */
    public static String serialize(ForceActivation activation) {
        JSONObject json = new JSONObject();
        try {
            json.put("span", activation.span);
            json.put("end", activation.endTime);
            json.put("start_wall", activation.startWall);
            json.put("start_elapsed", activation.startElapsed);
            json.put("boot", activation.bootCount);
        } catch (JSONException e) {
            // Only non-finite doubles are refused, and these are all ints and longs.
        }
        return json.toString();
    }

    /**
     * The active force as (span, end time), or null. A timed span is checked against the elapsed
     * time while the boot is the same, so moving the clock does not stretch it, and against the
     * wall clock after a reboot. An expired force is removed, and its expiry is noted.
     */
    public static TimedValue getActiveForce(Context context) {
        // Force state and warning state are written together (the force fingerprint), so they
        // share the one warning-state lock.
        synchronized (KeepAliveHelper.prefsLock) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            String stored = prefs.getString("force_state", null);
            if (stored == null) return null;
            JSONObject json;
            try {
                json = new JSONObject(stored);
            } catch (JSONException e) {
                json = null;
            }
            if (json != null) {
                // optInt and optLong give 0 for missing keys, and boot defaults to -1 so a missing
                // boot count falls to the wall-clock branch.
                int span = json.optInt("span");
                long end = json.optLong("end");
                // An unlimited span skips every time check, and its stored end is returned without
                // being compared.
                if (ChoiceKeys.isUnlimited(span)) {
                    return new TimedValue(span, end);
                }
                long startWall = json.optLong("start_wall");
                long now = System.currentTimeMillis();
                boolean valid;
                // Same boot: the elapsed time since the start must lie in [0, end - startWall), so
                // a 60-minute force started 59 minutes of elapsed time ago stays valid however the
                // wall clock was moved.
                if (json.optInt("boot", -1) >= 0 && json.optInt("boot", -1) == PrefsHelper.getBootCount(context)) {
                    long elapsed = SystemClock.elapsedRealtime() - json.optLong("start_elapsed");
                    valid = elapsed >= 0 && elapsed < end - startWall;
                } else {
                    // After a reboot the elapsed clock has restarted, so only the wall clock is
                    // left; a clock set back before the start also invalidates it.
                    valid = now >= startWall && now < end;
                }
                // A span outside 1 to 4 is removed like an expiry even when the times are valid.
                if (span >= 1 && span <= 4 && valid) {
                    return new TimedValue(span, end);
                }
            }
            // commit writes synchronously, so the removal and the notice flags are on disk before
            // the method returns.
            prefs.edit().remove("force_state")
                    .putBoolean("force_expired_notice_pending", true)
                    .putString("force_expired_reason", json == null ? "unreadable" : "expired")
                    .commit();
            return null;
        }
    }

    public static boolean isForceActive(Context context) {
        return getActiveForce(context) != null;
    }

    /** The end time as a localized date and time, following the device 12/24-hour setting. */
    public static String formatForceEnd(Context context, TimedValue force) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // The skeletons differ only in the hour: HH for 24-hour, hh with a for 12-hour;
        // getBestDateTimePattern orders the fields for the locale.
        String skeleton = DateFormat.is24HourFormat(context) ? "EEEdMMMHHmm" : "EEEdMMMhhmma";
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
                .format(new Date(force.timestamp));
    }

    /**
     * Ends force mode. Returns true only if a force was active, so the caller can tell the user;
     * the other surfaces are refreshed here.
     */
    public static boolean endForce(Context context) {
        Context appContext = context.getApplicationContext();
        boolean ended;
        synchronized (KeepAliveHelper.prefsLock) {
            // The removal runs only when a valid force is found, and the lock spans both steps, so
            // two callers cannot both report an end; an expired force is removed by getActiveForce
            // and yields false.
            ended = getActiveForce(appContext) != null
                    && PrefsHelper.prefs(appContext).edit().remove("force_state").commit();
        }
        if (ended) {
            // The service, the endpoint coordinator and the widgets apply the new state.
            AppStateRefresher.refreshAll(appContext);
            Analytics.log(appContext, "force_mode", "app", "ended", "user");
            // false tells notifyForceChanged that force ended, which starts the untrusted-network
            // check.
            notifyForceChanged(appContext, false);
        }
        return ended;
    }

    /**
     * Updates what shows the force state besides the service: the warning state, notification 1
     * and the tile. When force ends, the network decides again whether wireless debugging may stay
     * on.
     */
    public static void notifyForceChanged(Context context, boolean activated) {
        KeepAliveHelper.loadWarningState(context);
        KeepAliveHelper.updateNotification(context);
        SyriViaTileService.refreshIfListening();
        // Only an end starts the shutdown check, and only for a ContextWrapper, which the
        // application context passed by endForce is.
        if (!activated && context instanceof ContextWrapper) {
            UntrustedShutdown.onUntrustedShutdown((ContextWrapper) context, "force_ended");
        }
    }
}
