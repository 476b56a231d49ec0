/*
 * Controls wireless debugging through the global setting adb_wifi_enabled. setEnabled records each
 * request in intentTracker, then either writes at once through applyState or, when the last write
 * was less than a second ago, posts a DeferredCall; applyState clears that call when it writes for
 * the same intent. An accepted enable marks cache active, and a ConfirmationCheckTask and a redraw
 * are posted three seconds on. Every outcome is logged and passed to the callback through finish.
 * getState combines permission, the setting, keep-alive and the endpoint into states 1 to 5.
 */
package app.syrivia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import de.elvinex.syrivia.SyriViaService;

import java.util.Locale;

/**
 * The wireless-ADB controller: reads and writes the global setting adb_wifi_enabled, derives the
 * ADB state 1..5 and tracks toggles that are deferred or still waiting for confirmation. Every
 * write of the setting, here and in the recovery pulse and the untrusted shutdown, holds the class
 * lock; the lock order is the class first, then intentTracker.
 */
public final class ServiceStateHelper {
    /** Toggles closer together than this are deferred, so adbd is not flapped on and off. */
    public static final long MIN_WRITE_INTERVAL_MS = 1000L;
    /**
     * How long after an accepted enable the ConfirmationCheckTask and the redraw run.
     */
    public static final long CONFIRMATION_DELAY_MS = 3000L;
    /** The only sources that are not a person asking; they never change what the user wants. */
    public static final String SOURCE_KEEP_ALIVE = "keep_alive";
    public static final String SOURCE_USB_HANDOVER = "usb_handover";

    /**
     * Intent ids (token), the generation that recovery pulses are checked against, the time of
     * this app's last write (lastWriteAt), the user's pause of keep-alive (paused) and the
     * state the user last asked for (enabled).
     */
    public static final ToggleState intentTracker = new ToggleState();
    /** active while an enable waits for its confirmation check. */
    public static final CachedState cache = new CachedState();
    /** A toggle deferred by MIN_WRITE_INTERVAL_MS; null when none waits. Guarded by the class lock. */
    public static DeferredCall pendingToggle;
    /** Whether pendingToggle came from a person. Guarded by the class lock. */
    public static boolean manualIntentPending;
    /** The confirmation check that is still due. Guarded by the class lock. */
    public static ConfirmationCheckTask pendingTask;

    /**
     * Without this permission nothing is written: getState reports 1, and setEnabled and
     * applyState report 3.
     */
    public static boolean hasWriteSecureSettings(Context context) {
        return context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether adb_wifi_enabled is 1, or null when the setting is missing or unreadable.
     * source only names the caller in the log.
     */
    public static Boolean readAdbState(Context context, String source) {
        try {
            // A stored 1 gives true; 0 or any other number, such as 2, gives false.
            return Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled") == 1;
        } catch (Settings.SettingNotFoundException | RuntimeException e) {
            // Devices without wireless debugging have no such setting.
            Log.d("SyriVia", "adb_wifi_enabled is unreadable for " + source + ": " + e);
            return null;
        }
    }

    /**
     * 1 permission missing, 2 off, 3 off while keep-alive waits to turn it on again, 4 on without
     * a known endpoint, 5 on with an endpoint.
     */
    public static int getState(Context context) {
        if (!hasWriteSecureSettings(context)) {
            return 1;
        }
        // Null (unreadable) counts as off, so a device without the setting reports 2 or 3.
        if (!Boolean.TRUE.equals(readAdbState(context, "state"))) {
            return SyriViaService.isKeepAliveWaiting(context) && !isDisabledByUser(context) ? 3 : 2;
        }
        // With the setting on, a valid current endpoint gives 5.
        return isConnected() ? 5 : 4;
    }

    /** States 1 to 3 are off, so a toggle from them asks for on. */
    public static boolean shouldEnable(int state) {
        return state >= 1 && state <= 3;
    }

    public static boolean isConnected() {
        return EndpointCoordinator.currentEndpoint().isValid();
    }

    /** True while a toggle is deferred or an enable still waits for its confirmation. */
    public static boolean isPending() {
        // The two locks are taken one after the other and never nested here, so the
        // class-then-intentTracker order is not involved.
        synchronized (ServiceStateHelper.class) {
            if (pendingToggle != null) {
                return true;
            }
        }
        synchronized (cache) {
            return cache.active;
        }
    }

    /** The user turned wireless debugging off, so keep-alive and recovery leave it off. */
    public static boolean isDisabledByUser(Context context) {
        // With nothing stored, the default true means on is wanted, so a fresh install is not
        // treated as disabled by the user.
        return !PrefsHelper.prefs(context).getBoolean("last_desired_on", true);
    }

    /** A person's deferred toggle still waits, so an automatic write must not overtake it. */
    public static boolean hasNewerUserIntent(Context context) {
        synchronized (ServiceStateHelper.class) {
            // A deferred automatic toggle does not count here.
            return pendingToggle != null && manualIntentPending;
        }
    }

    /** Lifts the pause that a person's disable put on keep-alive and the recovery pulse. */
    public static void resume() {
        // Both locks are taken in the documented order, class first, as setEnabled takes them.
        synchronized (ServiceStateHelper.class) {
            synchronized (intentTracker) {
                intentTracker.setPaused(false);
            }
        }
    }

    /** The generation that recovery pulses compare with; each request for a new state advances it. */
    public static long currentGeneration() {
        synchronized (intentTracker) {
            return intentTracker.generation;
        }
    }

    public static boolean isManual(String source) {
        // Any other source, including null, counts as a person.
        return !SOURCE_KEEP_ALIVE.equals(source) && !SOURCE_USB_HANDOVER.equals(source);
    }

    public static String categoryFor(String source) {
        return isManual(source) ? "toggle_state" : "automatic_toggle_state";
    }

    public static void reportAborted(long intentId, Context context, String stage, String reason) {
        Analytics.log(context, "recovery_attempt", "endpoint", "aborted",
                "intentId=" + intentId + " stage=" + stage + " reason=" + reason);
    }

    /**
     * Asks for wireless debugging on or off. The result is 1 applied, 2 scheduled, 3 permission
     * missing, 4 security exception or 5 write rejected. A request that follows the last write
     * too closely is deferred and replaces any request still waiting.
     */
    public static int setEnabled(Context context, boolean enable, String source, SettingsCallback callback) {
        Context appContext = context.getApplicationContext();
        boolean manual = isManual(source);
        // elapsedRealtime is the clock lastWriteAt uses, so the spacing is unaffected by
        // wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        long intentId;
        long delay = 0L;
        synchronized (ServiceStateHelper.class) {
            if (!hasWriteSecureSettings(appContext)) {
                intentId = 0L;
                // -1 marks the missing permission for the code after the lock.
                delay = -1L;
            } else {
                long lastWriteAt;
                synchronized (intentTracker) {
                    // A new token makes a running recovery pulse stale, and a new generation fails
                    // its GenerationCheck.
                    intentId = ++intentTracker.token;
                    // Math.max keeps the generation rising even for two requests in the same
                    // millisecond: generation 1000 at now 1000 becomes 1001.
                    intentTracker.generation = Math.max(now, intentTracker.generation + 1L);
                    if (manual) {
                        // Only a person's request changes the pause and the wanted state;
                        // keep-alive and USB handover leave both alone.
                        intentTracker.setPaused(!enable);
                        intentTracker.enabled = enable;
                    }
                    lastWriteAt = intentTracker.lastWriteAt;
                }
                if (manual) {
                    // Stored so isDisabledByUser reads false after a manual enable and true after
                    // a manual disable.
                    PrefsHelper.setLastDesiredOn(appContext, enable);
                }
                // Any waiting toggle is dropped whether this request is deferred or written now,
                // so only the newest request survives.
                if (pendingToggle != null) {
                    EndpointCoordinator.mainHandler.removeCallbacks(pendingToggle);
                    pendingToggle = null;
                    manualIntentPending = false;
                }
                // With the last write at 10000 ms and now at 10300 ms, 300 ms have passed, so the
                // request waits 700 ms. A lastWriteAt of 0 means no write yet and never defers.
                if (lastWriteAt != 0L && now - lastWriteAt < MIN_WRITE_INTERVAL_MS) {
                    delay = MIN_WRITE_INTERVAL_MS - (now - lastWriteAt);
                    pendingToggle = new DeferredCall(appContext, enable, source, intentId, now, callback, manual);
                    manualIntentPending = manual;
                    EndpointCoordinator.mainHandler.postDelayed(pendingToggle, delay);
                }
            }
        }
        // The callback is told outside the lock, so it may ask for the state again.
        if (delay < 0L) {
            return finish(appContext, source, 3, callback, "stage=request enable=" + enable);
        }
        if (delay > 0L) {
            return finish(appContext, source, 2, callback,
                    "intentId=" + intentId + " stage=deferred enable=" + enable + " delayMs=" + delay);
        }
        // A delay of 0 writes at once on this thread, outside the class lock, which applyState
        // takes again.
        return applyState(appContext, enable, source, intentId, now, callback, manual);
    }

    /**
     * Writes the setting for intentId, requested at requestedAt (elapsedRealtime); manual tells a
     * person's request from an automatic one. After an accepted enable a confirmation check runs
     * CONFIRMATION_DELAY_MS later; a disable needs none, because the check counts anything but
     * "on" as a mismatch. The callback is told every outcome, a deferred request's twice.
     */
    public static int applyState(Context context, boolean enable, String source, long intentId, long requestedAt,
                                 SettingsCallback callback, boolean manual) {
        int outcome;
        synchronized (ServiceStateHelper.class) {
            // When the waiting deferred call is this intent, it is cleared, so isPending and
            // hasNewerUserIntent stop reporting it.
            if (pendingToggle != null && pendingToggle.flags == intentId) {
                pendingToggle = null;
                manualIntentPending = false;
            }
            // Checked again because the permission can be revoked while a toggle waits.
            if (!hasWriteSecureSettings(context)) {
                outcome = 3;
            } else {
                try {
                    // putInt returns false when the value is not stored, which becomes outcome 5.
                    boolean accepted = Settings.Global.putInt(context.getContentResolver(),
                            "adb_wifi_enabled", enable ? 1 : 0);
                    long now = SystemClock.elapsedRealtime();
                    synchronized (intentTracker) {
                        // Updated even for a rejected write, so the next request is still spaced a
                        // second from this attempt.
                        intentTracker.lastWriteAt = now;
                    }
                    outcome = accepted ? 1 : 5;
                    if (accepted && enable) {
                        synchronized (cache) {
                            // count tallies the confirmations started, and timestamp records when
                            // the last one started.
                            cache.active = true;
                            cache.count++;
                            cache.timestamp = now;
                        }
                        pendingTask = new ConfirmationCheckTask(context, source, intentId);
                        EndpointCoordinator.mainHandler.postDelayed(pendingTask, CONFIRMATION_DELAY_MS);
                        // The tile and the widgets show the toggle as pending until the check has
                        // run, so they are drawn again after it.
                        EndpointCoordinator.mainHandler.postDelayed(new ActionRunnable(context, 0), CONFIRMATION_DELAY_MS);
                    } else {
                        // A disable, or a rejected write, ends any confirmation still due.
                        pendingTask = null;
                        synchronized (cache) {
                            cache.reset();
                        }
                    }
                } catch (SecurityException e) {
                    Log.e("SyriVia", "Missing WRITE_SECURE_SETTINGS when writing adb_wifi_enabled", e);
                    // putInt threw before lastWriteAt was set, so lastWriteAt and cache keep their
                    // values.
                    outcome = 4;
                }
            }
        }
        // Only a manual request that was actually written counts, not a refused, rejected or
        // automatic one.
        if (manual && outcome == 1) {
            // A person's own switch on this access point is kept by the untrusted shutdown.
            UntrustedShutdown.recordManualOverride(context, enable);
        }
        // waitedMs is the time since the request; a deferred toggle written 700 ms after it was
        // asked shows about 700.
        return finish(context, source, outcome, callback, "intentId=" + intentId + " stage=write enable=" + enable
                + " manual=" + manual + " waitedMs=" + (SystemClock.elapsedRealtime() - requestedAt));
    }

    /** Logs the outcome, tells the callback and returns the outcome. */
    private static int finish(Context context, String source, int outcome, SettingsCallback callback, String detail) {
        String name;
        // Any code other than 1 to 4, such as 5, is named WRITE_REJECTED.
        switch (outcome) {
            case 1:
                name = "APPLIED";
                break;
            case 2:
                name = "SCHEDULED";
                break;
            case 3:
                name = "PERMISSION_MISSING";
                break;
            case 4:
                name = "SECURITY_EXCEPTION";
                break;
            default:
                name = "WRITE_REJECTED";
                break;
        }
        // source selects the category, so automatic toggles log under automatic_toggle_state.
        // Lowercasing with Locale.ROOT gives the same name in every locale.
        Analytics.log(context, categoryFor(source), source, name.toLowerCase(Locale.ROOT), detail);
        if (callback != null) {
            callback.onResult(outcome);
        }
        return outcome;
    }
}
