/*
 * Keeps the app's settings and small records in private SharedPreferences, and formats URLs and
 * hosts for display. Most methods read or write the main preferences file directly: feature flags,
 * the webhook URL with its status and failure data, the language choice, blocked networks stored
 * as numbered key groups behind an index list, and trusted network keys. A second file holds a
 * JSON report history. Its parse, prune and write cycle runs under the class lock, so loads and
 * appends in this process do not interleave. Setters that change keep-alive or webhook settings
 * reload KeepAliveHelper's warning state after writing. The URL helpers normalize stored webhook
 * URLs and mask hosts, ports, paths and queries before they are shown.
 */
package app.syrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageButton;

import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so callers use it as a namespace without an
 * instance.
 */
public abstract class PrefsHelper {

    /**
     * The main preferences file, which most methods here open by name. The report history uses the
     * separate file below and is guarded by the class lock.
     */
    private static final String PREFS_NAME = "syrivia_prefs";
    private static final String REPORT_HISTORY_PREFS_NAME = "syrivia_report_history";
    private static final String KEY_REPORT_HISTORY_ENTRIES = "entries";
    private static final String KEY_APP_LANGUAGE = "app_language";
    private static final String KEY_KEEP_ALIVE_ENABLED = "keep_alive_enabled";
    private static final String KEY_NOTIFICATION_DETAILS_ENABLED = "notification_details_enabled";
    private static final String KEY_NETWORKS_LOCATION_REQUESTED = "networks_location_requested";
    private static final String KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    /**
     * Holds a comma-separated list of record indices. Each index i keeps its fields under keys
     * built from the prefix and suffixes below, such as blocked_network_i_bssid,
     * blocked_network_i_ssid and blocked_network_i_seen.
     */
    private static final String KEY_SEEN_BSSIDS = "blocked_network_entries";
    private static final String KEY_SEEN_PREFIX = "blocked_network_";
    private static final String KEY_BSSID_SUFFIX = "_bssid";
    private static final String KEY_SSID_SUFFIX = "_ssid";
    private static final String KEY_SEEN_SUFFIX = "_seen";
    /**
     * Only these four values count as a terminal webhook status. isTerminalWebhookStatus checks
     * against them, and any other stored value is treated as absent.
     */
    private static final String WEBHOOK_STATUS_SUCCESS = "success";
    private static final String WEBHOOK_STATUS_DEREGISTERED = "deregistered";
    private static final String WEBHOOK_STATUS_FAILED = "failed";
    private static final String WEBHOOK_STATUS_NEVER = "never";
    /**
     * Request code passed to requestPermissions, so the activity's result callback can match the
     * location request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 762;

    // The empty tag stands for the system default language.
    public static final LanguageOption[] languages = {
            new LanguageOption("", ""),
            new LanguageOption("en", "English"),
            new LanguageOption("de", "Deutsch"),
            new LanguageOption("es", "Espa\u00f1ol"),
            new LanguageOption("fr", "Fran\u00e7ais"),
            new LanguageOption("pt", "Portugu\u00eas"),
            new LanguageOption("it", "Italiano"),
            new LanguageOption("nl", "Nederlands"),
            new LanguageOption("pl", "Polski"),
            new LanguageOption("uk", "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"),
            new LanguageOption("ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"),
            new LanguageOption("tr", "T\u00fcrk\u00e7e"),
            new LanguageOption("ar", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"),
            new LanguageOption("hi", "\u0939\u093f\u0928\u094d\u0926\u0940"),
            new LanguageOption("zh-CN", "\u4e2d\u6587 (\u7b80\u4f53)"),
            new LanguageOption("zh-TW", "\u4e2d\u6587 (\u7e41\u9ad4)"),
            new LanguageOption("ja", "\u65e5\u672c\u8a9e"),
            new LanguageOption("ko", "\ud55c\uad6d\uc5b4"),
            new LanguageOption("id", "Bahasa Indonesia"),
            new LanguageOption("vi", "Ti\u1ebfng Vi\u1ec7t")
    };

    public static final String[] onboardingPanelKeys = new String[]{"notification_permission_panel_visible",
            "battery_optimization_panel_visible", "network_onboarding_panel_visible",
            "background_location_panel_visible"};

    /**
     * Returns the main preferences file. Most other methods open the same file directly by name
     * rather than through this.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so webhook registration stays off until the flag is written.
     */
    public static boolean isRegisterWebhookEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("register_webhook_enabled", false);
    }

    /**
     * A null context yields false instead of failing, unlike several neighbouring getters that
     * dereference the context.
     */
    public static boolean isNotificationDetailsEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_NOTIFICATION_DETAILS_ENABLED, false);
    }

    /**
     * Defaults to off. isNotificationHidingLocked and isNetworkPromptEnabled both return exactly
     * this value.
     */
    public static boolean isKeepAliveEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_KEEP_ALIVE_ENABLED, false);
    }

    public static boolean isNotificationHidingLocked(Context context) {
        // Keep-alive runs through the status notification, so it cannot be hidden while
        // keep-alive is on.
        return isKeepAliveEnabled(context);
    }

    public static boolean isNetworkPromptEnabled(Context context) {
        // No setting of its own: the identity prompt follows keep-alive, which is what it protects.
        return isKeepAliveEnabled(context);
    }

    /**
     * Privacy mode defaults to off. updatePrivacyToggle reads it to pick the icon and
     * accessibility text.
     */
    public static boolean isPrivacyModeEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("privacy_mode_enabled", false);
    }

    /**
     * Logs the change and resumes service state first, even with a null context. Turning
     * keep-alive on also marks the tracked intent as enabled and sets last_desired_on. Turning it
     * off leaves both untouched here. The flag is then persisted, and the warning state is
     * reloaded only after the write has reached the in-memory preferences.
     */
    public static void setKeepAliveEnabled(Context context, boolean enabled) {
        Analytics.log(context, "keep_alive_setting", "app",
                enabled ? "enabled" : "disabled", "user_setting");

        ServiceStateHelper.resume();
        if (enabled) {
            // Lock order is the ServiceStateHelper class first, then the tracker object. Code that
            // takes both locks should keep the same order.
            synchronized (ServiceStateHelper.class) {
                ToggleState state = ServiceStateHelper.intentTracker;
                synchronized (state) {
                    state.enabled = true;
                }
                if (context != null) {
                    setLastDesiredOn(context.getApplicationContext(), true);
                }
            }
        }

        // A null context stops here, after the in-memory intent was already updated, so nothing is
        // persisted.
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_KEEP_ALIVE_ENABLED, enabled)
                .apply();
        KeepAliveHelper.loadWarningState(context);
    }

    /**
     * Writes last_desired_on asynchronously with apply. A null context is ignored.
     */
    public static void setLastDesiredOn(Context context, boolean desiredOn) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("last_desired_on", desiredOn)
                .apply();
    }

    /**
     * Stores the flag, then reloads the warning state after the write.
     */
    public static void setRegisterWebhookEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("register_webhook_enabled", enabled)
                .apply();
        KeepAliveHelper.loadWarningState(context);
    }

    public static void setRegisterWebhookUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String normalized = normalizeUrl(url);
        if (normalized != null && !normalized.trim().isEmpty()) {
            prefs.edit().putString("register_webhook_url", normalized.trim()).apply();
        } else {
            prefs.edit().remove("register_webhook_url").apply();
        }
        KeepAliveHelper.loadWarningState(context);
    }

    /**
     * A failureSince of zero or below clears both the start time and the shown-alert count. Any
     * positive time stores both together, so this method never leaves only one of them set.
     */
    public static void setRegisterWebhookFailureState(Context context, long failureSince, int alertsShown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (failureSince <= 0L) {
            editor.remove("register_webhook_failure_since").remove("register_webhook_alerts_shown");
        } else {
            editor.putLong("register_webhook_failure_since", failureSince)
                    .putInt("register_webhook_alerts_shown", alertsShown);
        }
        editor.apply();
    }

    /**
     * FAILED is one of the terminal statuses, so this stores 'failed' as the last status on every
     * call.
     */
    public static void markRegisterWebhookFailed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (isTerminalWebhookStatus(WEBHOOK_STATUS_FAILED)) {
            prefs.edit().putString("register_webhook_last_status", WEBHOOK_STATUS_FAILED).apply();
        } else {
            prefs.edit().remove("register_webhook_last_status").apply();
        }
    }

    /**
     * Each argument is handled on its own. A null url or endpoint removes its key. A null status
     * leaves the stored status alone, and a non-terminal status clears it. The url is normalized
     * first, so one with a control character also counts as null. When reported is true, the
     * current time becomes the last report time. A 'success' status additionally records that time
     * as the success time, together with the success URL.
     */
    public static void saveRegisterWebhookResult(Context context, String url, String endpoint, String status,
            boolean reported) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String normalized = normalizeUrl(url);
        if (normalized == null) {
            editor.remove("register_webhook_last_url");
        } else {
            editor.putString("register_webhook_last_url", normalized);
        }
        if (endpoint == null) {
            editor.remove("register_webhook_last_endpoint");
        } else {
            editor.putString("register_webhook_last_endpoint", endpoint);
        }
        if (status != null) {
            if (isTerminalWebhookStatus(status)) {
                editor.putString("register_webhook_last_status", status);
            } else {
                editor.remove("register_webhook_last_status");
            }
        }
        if (reported) {
            long now = System.currentTimeMillis();
            editor.putLong("register_webhook_last_reported", now);
            if (WEBHOOK_STATUS_SUCCESS.equals(status)) {
                editor.putLong("register_webhook_last_success_at", now);
                if (normalized == null) {
                    editor.remove("register_webhook_last_success_url");
                } else {
                    // Stored trimmed, because getRegisterWebhookLastSuccessAt compares it with the
                    // configured URL, which setRegisterWebhookUrl also stores trimmed.
                    editor.putString("register_webhook_last_success_url", normalized.trim());
                }
            }
        }
        editor.apply();
    }

    /**
     * Normalizes the stored value again on read. A null context or a missing key gives null.
     */
    public static String getRegisterWebhookUrl(Context context) {
        if (context == null) return null;
        return normalizeUrl(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("register_webhook_url", null));
    }

    public static long getRegisterWebhookFailureSince(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("register_webhook_failure_since", 0L);
    }

    /**
     * A stored terminal status wins. Otherwise a non-blank last endpoint implies success. A
     * recorded report time without an endpoint means deregistered, and no report time at all means
     * never. Example: no status, blank endpoint and last_reported 5000 give 'deregistered'.
     */
    public static String getRegisterWebhookLastStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String status = prefs.getString("register_webhook_last_status", null);
        if (isTerminalWebhookStatus(status)) {
            return status;
        }
        // Derive a status from the older fields when none was stored.
        String endpoint = prefs.getString("register_webhook_last_endpoint", null);
        if (endpoint != null && !endpoint.trim().isEmpty()) {
            return WEBHOOK_STATUS_SUCCESS;
        }
        return prefs.getLong("register_webhook_last_reported", 0L) > 0L
                ? WEBHOOK_STATUS_DEREGISTERED
                : WEBHOOK_STATUS_NEVER;
    }

    /**
     * The success URL falls back to the last URL when absent. A time is returned only when that
     * URL, trimmed, equals the configured URL exactly as stored. The explicit success time is then
     * used if present. Without one, the last report time is used, provided a non-blank endpoint
     * was recorded. A mismatch or missing data gives 0.
     */
    public static long getRegisterWebhookLastSuccessAt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastUrl = prefs.getString("register_webhook_last_success_url",
                prefs.getString("register_webhook_last_url", null));
        // Only report a success time for the currently configured URL.
        if (lastUrl != null && lastUrl.trim().equals(prefs.getString("register_webhook_url", ""))) {
            if (prefs.contains("register_webhook_last_success_at")) {
                return prefs.getLong("register_webhook_last_success_at", 0L);
            }
            String endpoint = prefs.getString("register_webhook_last_endpoint", null);
            if (endpoint != null && !endpoint.trim().isEmpty()) {
                return prefs.getLong("register_webhook_last_reported", 0L);
            }
        }
        return 0L;
    }

    /**
     * Clamped to 0..4, with a default of 4. A stored 7 reads as 4, and -2 reads as 0.
     */
    public static int getRegisterWebhookRetryCount(Context context) {
        return Math.max(0, Math.min(4, context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("register_webhook_retry_count", 4)));
    }

    /**
     * Only 'fast' and 'gentle' pass through. Anything else, including a missing key, reads as
     * 'standard'.
     */
    public static String getRegisterWebhookRetryProfile(Context context) {
        String profile = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("register_webhook_retry_profile", "standard");
        if (!"fast".equals(profile) && !"gentle".equals(profile)) {
            return "standard";
        }
        return profile;
    }

    /**
     * Only 'manual' and 'automatic' pass through. Other values and a missing key read as 'off'.
     */
    public static String getUsbWlanHandoverMode(Context context) {
        String mode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("usb_wlan_handover_mode", "off");
        if (!"manual".equals(mode) && !"automatic".equals(mode)) {
            return "off";
        }
        return mode;
    }

    /**
     * Removes both manual-shutdown keys in one edit, so they disappear together.
     */
    public static void clearUntrustedShutdownManual(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove("untrusted_shutdown_manual_bssid")
                .remove("untrusted_shutdown_manual_at")
                .apply();
    }

    /**
     * An empty set removes both the set and its order string. Otherwise both are written in one
     * edit, the order string joined with a control character as separator.
     * getPendingWebhookCleanup prefers that string when reading.
     */
    public static void savePendingWebhookCleanup(Context context, LinkedHashSet pending) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pending.isEmpty()) {
            prefs.edit().remove("register_webhook_pending_cleanup")
                    .remove("register_webhook_pending_cleanup_order").apply();
            return;
        }
        // The string set loses ordering, so the order is kept separately.
        prefs.edit().putStringSet("register_webhook_pending_cleanup", pending)
                .putString("register_webhook_pending_cleanup_order", String.join("\u001d", pending)).apply();
    }

    /**
     * A null context gives an empty set rather than failing.
     */
    public static LinkedHashSet getPendingWebhookCleanup(Context context) {
        if (context == null) {
            return new LinkedHashSet<>();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String order = prefs.getString("register_webhook_pending_cleanup_order", null);
        // The order string takes precedence whenever present, even when empty, which yields an
        // empty set. Empty pieces from leading, trailing or doubled separators are skipped. The
        // set drops duplicates and keeps first-seen order.
        if (order != null) {
            LinkedHashSet pending = new LinkedHashSet<>();
            if (!order.isEmpty()) {
                for (String value : order.split("\u001d", -1)) {
                    if (!value.isEmpty()) {
                        pending.add(value);
                    }
                }
            }
            return pending;
        }
        // Fall back to the unordered set and store it together with an order.
        Set stored = prefs.getStringSet("register_webhook_pending_cleanup", null);
        LinkedHashSet pending;
        if (stored == null) {
            pending = new LinkedHashSet<>();
        } else {
            pending = new LinkedHashSet<>(stored);
        }
        // Writing back only a non-empty set creates the order key. Later reads then take the
        // branch above instead of this fallback.
        if (!pending.isEmpty()) {
            savePendingWebhookCleanup(context, pending);
        }
        return pending;
    }

    /**
     * Splits the comma list of record indices. A missing key reads as empty text, whose single
     * empty piece is skipped, so the result is empty.
     */
    public static ArrayList loadSeenBssids(SharedPreferences prefs) {
        String raw = prefs.getString(KEY_SEEN_BSSIDS, "");
        ArrayList list = new ArrayList<>();
        for (String value : raw.split(",")) {
            if (!value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Rebuilds records in index-list order. An index whose bssid is missing or empty is skipped. A
     * missing ssid reads as empty text and a missing time as 0.
     */
    public static ArrayList getBlockedNetworks(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList networks = new ArrayList<>();
        for (String key : (ArrayList<String>) loadSeenBssids(prefs)) {
            String bssid = prefs.getString(KEY_SEEN_PREFIX + key + KEY_BSSID_SUFFIX, null);
            if (bssid != null && !bssid.isEmpty()) {
                String ssid = prefs.getString(KEY_SEEN_PREFIX + key + KEY_SSID_SUFFIX, "");
                long lastSeen = prefs.getLong(KEY_SEEN_PREFIX + key + KEY_SEEN_SUFFIX, 0L);
                networks.add(new SeenNetworkRecord(bssid, ssid, lastSeen));
            }
        }
        return networks;
    }

    /**
     * Rewrites the whole store. The fields of every currently listed index are removed, then the
     * given records are written under fresh indices 0..n-1 in list order. Example: three stored
     * records with the middle one dropped come back as indices 0 and 1, with the list '0,1'. An
     * empty list removes the index list key. Elements must be SeenNetworkRecord objects, or the
     * cast throws.
     */
    public static void saveSeenBssids(SharedPreferences prefs, ArrayList bssids) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String oldKey : (ArrayList<String>) loadSeenBssids(prefs)) {
            editor.remove(KEY_SEEN_PREFIX + oldKey + KEY_BSSID_SUFFIX)
                    .remove(KEY_SEEN_PREFIX + oldKey + KEY_SSID_SUFFIX)
                    .remove(KEY_SEEN_PREFIX + oldKey + KEY_SEEN_SUFFIX);
        }

        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < bssids.size(); i++) {
            SeenNetworkRecord record = (SeenNetworkRecord) bssids.get(i);
            if (ids.length() > 0) ids.append(',');
            ids.append(i);
            editor.putString(KEY_SEEN_PREFIX + i + KEY_BSSID_SUFFIX, record.bssid)
                    .putString(KEY_SEEN_PREFIX + i + KEY_SSID_SUFFIX, record.ssid != null ? record.ssid : "")
                    .putLong(KEY_SEEN_PREFIX + i + KEY_SEEN_SUFFIX, record.lastSeen);
        }
        if (ids.length() == 0) {
            editor.remove(KEY_SEEN_BSSIDS);
        } else {
            editor.putString(KEY_SEEN_BSSIDS, ids.toString());
        }
        editor.apply();
    }

    /**
     * A null or blank bssid does nothing. Matching ignores case and drops every record with that
     * bssid. The store is rewritten, and so renumbered, only when at least one record was removed.
     */
    public static void removeBlockedNetwork(Context context, String bssid) {
        String trimmed;
        if (bssid == null) {
            trimmed = "";
        } else {
            trimmed = bssid.trim();
        }
        if (trimmed.isEmpty()) return;
        ArrayList networks = getBlockedNetworks(context);
        if (!networks.removeIf(record -> ((SeenNetworkRecord) record).bssid.equalsIgnoreCase(trimmed))) return;
        saveSeenBssids(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), networks);
    }

    /**
     * For each trusted network whose bssid equals the given one ignoring case, the list is loaded
     * again and the entry with that id is dropped along with its five per-id keys. The id list is
     * then rebuilt from the remaining entries, or removed when none remain. Returns true when any
     * entry was removed. A null bssid matches nothing.
     */
    public static boolean removeTrustedNetworksByBssid(Context context, String bssid) {
        boolean removedAny = false;
        for (TrustedNetwork network : (ArrayList<TrustedNetwork>) BackgroundPermissions.loadTrustedNetworks(context)) {
            if (network.bssid.equalsIgnoreCase(bssid)) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                ArrayList networks = BackgroundPermissions.loadTrustedNetworks(context);
                int id = network.id;
                boolean removed;
                // Removal goes by id, not bssid, so each matching network removes exactly its own
                // entry.
                if (!networks.removeIf(candidate -> ((TrustedNetwork) candidate).id == id)) {
                    removed = false;
                } else {
                    SharedPreferences.Editor editor = prefs.edit()
                            .remove("trusted_network_" + id + "_label")
                            .remove("trusted_network_" + id + "_bssid")
                            .remove("trusted_network_" + id + "_name")
                            .remove("trusted_network_" + id + "_ssid")
                            .remove("trusted_network_" + id + "_security");
                    if (networks.isEmpty()) {
                        editor.remove("trusted_network_ids");
                    } else {
                        StringBuilder ids = new StringBuilder();
                        for (TrustedNetwork remaining : (ArrayList<TrustedNetwork>) networks) {
                            if (ids.length() > 0) ids.append(',');
                            ids.append(remaining.id);
                        }
                        editor.putString("trusted_network_ids", ids.toString());
                    }
                    editor.apply();
                    removed = true;
                }
                removedAny |= removed;
            }
        }
        return removedAny;
    }

    /**
     * Two flags record an earlier request, one in the activity's own preferences and one in the
     * shared permission-asks file. Either one counts.
     */
    public static void requestLocationPermission(final Activity activity) {
        boolean alreadyRequested = activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(KEY_NETWORKS_LOCATION_REQUESTED, false)
                || activity.getSharedPreferences("syrivia_permission_asks", Context.MODE_PRIVATE)
                .getBoolean("location_asked", false);
        boolean showRationale = activity.shouldShowRequestPermissionRationale(
                "android.permission.ACCESS_FINE_LOCATION");
        // Once asked without a rationale the system no longer prompts, so open the app settings instead.
        if (alreadyRequested && !showRationale) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // A failure to open the settings screen is ignored, and the method returns without
            // requesting the permission.
            try { activity.startActivity(intent); } catch (ActivityNotFoundException | SecurityException e) { /* noop */ }
            return;
        }
        // Both flags are set before the system dialog appears. The next call therefore opens the
        // settings screen once the system stops showing a rationale.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(KEY_NETWORKS_LOCATION_REQUESTED, true).apply();
        activity.getSharedPreferences("syrivia_permission_asks", Context.MODE_PRIVATE)
                .edit().putBoolean("location_asked", true).apply();
        // Fine and coarse location are requested together under the same request code.
        activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, REQUEST_LOCATION_PERMISSION);
    }

    // Returns 2 when the permission was requested before and the system will no longer prompt, else 1.
    public static int getNotificationPermissionState(OnboardingActivity context) {
        // Below Android 13 the rationale is not consulted, so having requested once is enough to
        // return 2.
        return context.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)
                && (!isPostNotificationsRequired()
                || !context.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))
                ? 2
                : 1;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on.
     */
    public static boolean isPostNotificationsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Always false on older versions, since they have no runtime grant for notifications.
     */
    public static boolean isNotificationPermissionMissing(Context context) {
        return isPostNotificationsRequired()
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the global boot counter. A missing value, or any runtime exception from the resolver,
     * gives -1.
     */
    public static int getBootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Maps the ordinal from ChoiceKeys.ordinal to a button label resource. Ordinals 1 to 5 have a
     * label. Any other ordinal returns 0, which is not a resource id.
     */
    public static int getNetworkActionLabel(int cause) {
        switch (ChoiceKeys.ordinal(cause)) {
            case 1:
                return R.string.network_action_allow_ap;
            case 2:
                return R.string.location_permission_panel_grant_button;
            case 3:
                return R.string.network_action_location_settings;
            case 4:
                return R.string.network_action_wifi_settings;
            case 5:
                return R.string.network_background_setup_button;
            default:
                return 0;
        }
    }

    /**
     * Maps the same ordinal to an explanatory text resource. Ordinal 5 and any unlisted ordinal
     * fall through to the not-allowed text.
     */
    public static int getNetworkCauseText(int cause) {
        switch (ChoiceKeys.ordinal(cause)) {
            case 0:
                return R.string.network_cause_no_wifi;
            case 1:
                return R.string.network_cause_permission_missing;
            case 2:
                return R.string.network_cause_location_off;
            case 3:
                return R.string.settings_trusted_network_status_identity_unavailable;
            case 4:
                return R.string.network_cause_unreadable_all_wifi;
            case 6:
                return R.string.network_cause_blocked;
            case 7:
                return R.string.network_cause_security_mismatch;
            case 8:
                return R.string.network_cause_allowed;
            case 9:
                return R.string.network_cause_allowed_by_name;
            case 10:
                return R.string.network_cause_all_wifi;
            default:
                return R.string.network_cause_not_allowed;
        }
    }

    public static ArrayList getLocalIpv4Addresses(Context context) {
        Set addresses = new LinkedHashSet<>();
        if (context == null) {
            return new ArrayList<>(addresses);
        }
        try {
            for (LinkProperties properties
                    : (ArrayList<LinkProperties>) NetworkMonitor.getInstance(context).getVpnProperties()) {
                if (properties == null) {
                    continue;
                }
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    InetAddress address = linkAddress.getAddress();
                    if (address instanceof Inet4Address && !address.isAnyLocalAddress()
                            && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // Return whatever was collected.
        }
        return new ArrayList<>(addresses);
    }

    /**
     * Checks the cached capabilities in NetworkMonitor first, and any with a VPN transport return
     * true. When the monitor reports transportsChanged, the live query is skipped and false is
     * returned. Otherwise the active network's capabilities decide. A null context, a missing
     * ConnectivityManager or any exception gives false.
     */
    public static boolean isVpnActive(Context context) {
        if (context == null) {
            return false;
        }
        try {
            NetworkMonitor monitor = NetworkMonitor.getInstance(context);
            for (NetworkCapabilities capabilities
                    : (Collection<NetworkCapabilities>) monitor.vpnCapabilities.values()) {
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
            if (monitor.transportsChanged) {
                return false;
            }
            ConnectivityManager connectivityManager = monitor.connectivityManager;
            if (connectivityManager == null) {
                return false;
            }
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities activeCapabilities;
                if (activeNetwork != null) {
                    activeCapabilities = monitor.connectivityManager.getNetworkCapabilities(activeNetwork);
                } else {
                    activeCapabilities = null;
                }
                return activeCapabilities != null
                        && activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } catch (RuntimeException e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a single-choice dialog over the languages array, showing the localized system-default
     * label for the empty tag. The preselected row is the one whose tag equals the current
     * language ignoring case. If no tag matches, for example a stored tag outside the list, row 0
     * is preselected.
     */
    public static AlertDialog createLanguageDialog(Activity activity) {
        LanguageOption[] options = PrefsHelper.languages;
        String[] labels = new String[options.length];
        String current = PrefsHelper.getAppLanguage(activity);
        int selectedIndex = 0;
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].tag.isEmpty()
                    ? activity.getString(R.string.settings_language_system_default)
                    : options[i].label;
            if (options[i].tag.equalsIgnoreCase(current)) {
                selectedIndex = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_language_dialog_title)
                .setSingleChoiceItems(labels, selectedIndex, (d, which) -> {
                    // Choosing a row stores the tag first. On Android 13 and later the tag also
                    // goes to LocaleManager, with an empty list for the system default. Older
                    // versions recreate the activity, so it is rebuilt with the stored tag.
                    String tag = options[which].tag;
                    setAppLanguage(activity, tag);
                    d.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        android.os.LocaleList locales = tag.isEmpty()
                                ? android.os.LocaleList.getEmptyLocaleList()
                                : android.os.LocaleList.forLanguageTags(tag);
                        activity.getSystemService(android.app.LocaleManager.class)
                                .setApplicationLocales(locales);
                    } else {
                        activity.recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Records the activity as the owner of the dialog.
        dialog.setOwnerActivity(activity);
        return dialog;
    }

    /**
     * On Android 13 and later the language comes from LocaleManager, not the stored preference.
     * With no application locale, the stored tag is cleared and empty text returned. Otherwise the
     * first locale is mapped to the first matching option tag, so a system 'de-DE' returns 'de'. A
     * tag matching no option is returned as is. Older versions return the stored preference, empty
     * for the system default.
     */
    public static String getAppLanguage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.app.LocaleManager manager = activity.getSystemService(android.app.LocaleManager.class);
            if (manager == null) {
                return "";
            }
            android.os.LocaleList appLocales = manager.getApplicationLocales();
            if (appLocales.isEmpty()) {
                setAppLanguage(activity, "");
                return "";
            }
            String storedTag = appLocales.get(0).toLanguageTag();
            if (storedTag == null || storedTag.isEmpty()) {
                return "";
            }
            // Option order matters. 'zh-CN' is tried before 'zh-TW', but because an option's own
            // region must match, 'zh-TW' still maps to 'zh-TW'.
            for (LanguageOption option : languages) {
                if (!option.tag.isEmpty() && isSameLanguage(option.tag, storedTag)) {
                    return option.tag;
                }
            }
            return storedTag;
        }
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_APP_LANGUAGE, "");
    }

    /**
     * A null or blank tag clears the key, which means the system default. Other tags are stored
     * trimmed.
     */
    public static void setAppLanguage(Context context, String languageTag) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (languageTag == null || languageTag.trim().isEmpty()) {
            prefs.edit().remove(KEY_APP_LANGUAGE).apply();
        } else {
            prefs.edit().putString(KEY_APP_LANGUAGE, languageTag.trim()).apply();
        }
    }

    /**
     * Compares case-insensitively first, then by locale. The languages must match, and the region
     * matters only when the left tag has one. The check is therefore one-sided: ('de', 'de-AT') is
     * true, but ('de-DE', 'de-AT') and ('de-DE', 'de') are false.
     */
    public static boolean isSameLanguage(String left, String right) {
        if (left.equalsIgnoreCase(right)) return true;
        java.util.Locale leftLocale = java.util.Locale.forLanguageTag(left);
        java.util.Locale rightLocale = java.util.Locale.forLanguageTag(right);
        if (!leftLocale.getLanguage().equalsIgnoreCase(rightLocale.getLanguage())) return false;
        if (!leftLocale.getCountry().isEmpty()) {
            return leftLocale.getCountry().equalsIgnoreCase(rightLocale.getCountry());
        }
        return true;
    }

    /**
     * Android 13 and later always report true here. Before that, with nothing stored, it compares
     * the system's first locale with the activity's. With a stored tag, it checks that the
     * activity's current locale agrees with that tag.
     */
    public static boolean isAppLanguageSystemDefault(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        String stored = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_APP_LANGUAGE, "");
        if (stored == null || stored.isEmpty()) {
            java.util.Locale appLocale = activity.getResources().getConfiguration().getLocales().get(0);
            java.util.Locale systemLocale = android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0);
            return isSameLanguage(systemLocale.toLanguageTag(), appLocale.toLanguageTag());
        }
        java.util.Locale selectedLocale = activity.getResources().getConfiguration().getLocales().get(0);
        return isSameLanguage(stored, selectedLocale.toLanguageTag());
    }

    /**
     * Acts only before Android 13 and only when a tag is stored. It sets the JVM default locale
     * and returns a context whose configuration carries that locale and its layout direction, so a
     * right-to-left language such as 'ar' also flips the layout. In every other case the context
     * is returned unchanged.
     */
    public static Context applyAppLanguageContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context;
        String saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_APP_LANGUAGE, "");
        if (saved == null || saved.isEmpty()) return context;
        java.util.Locale locale = java.util.Locale.forLanguageTag(saved);
        java.util.Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Does nothing when the toggle view is absent. Otherwise the click listener gets the callback,
     * and the icon is set for the current mode.
     */
    public static void bindPrivacyToggle(Activity activity, Runnable onPrivacyChanged) {
        ImageButton privacyToggle = activity.findViewById(R.id.btn_toggle_privacy_mode);
        if (privacyToggle == null) return;
        privacyToggle.setOnClickListener(new PrivacyActionListener(activity, onPrivacyChanged, 1));
        updatePrivacyToggle(activity);
    }

    /**
     * Shows the eye-off icon while privacy mode is on and the open eye while it is off, each with
     * the matching accessibility description.
     */
    public static void updatePrivacyToggle(Activity activity) {
        ImageButton privacyToggle = activity.findViewById(R.id.btn_toggle_privacy_mode);
        if (privacyToggle == null) return;
        boolean privacyModeEnabled = isPrivacyModeEnabled(activity);
        privacyToggle.setImageResource(
                privacyModeEnabled ? R.drawable.ic_privacy_eye_off : R.drawable.ic_privacy_eye);
        privacyToggle.setContentDescription(activity.getString(privacyModeEnabled
                ? R.string.privacy_toggle_disable_accessibility
                : R.string.privacy_toggle_enable_accessibility));
    }

    // Keeps entries of the last 24 hours, at most the newest 300.
    public static ArrayList pruneOldEntries(ArrayList entries, long now) {
        // The 300 cap drops entries from the front, which relies on the list being oldest first,
        // the order in which appendReportEntry adds entries. Entries timed after now pass the age
        // check. Example: 305 recent entries give an overflow of 5, so indices 5..304 are kept.
        ArrayList recent = new ArrayList<>();
        for (ReportHistoryEntry entry : (ArrayList<ReportHistoryEntry>) entries) {
            if (now - entry.time <= 86400000L) {
                recent.add(entry);
            }
        }
        int overflow = recent.size() - 300;
        return overflow > 0 ? new ArrayList<>(recent.subList(overflow, recent.size())) : recent;
    }

    public static ArrayList loadReportHistory(ContextWrapper context) {
        // The class lock makes this read and possible rewrite exclusive with appendReportEntry in
        // this process, so an append cannot slip in between parse and write.
        synchronized (PrefsHelper.class) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(REPORT_HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
            ArrayList entries = parseReportEntries(prefs);
            ArrayList pruned = pruneOldEntries(entries, System.currentTimeMillis());
            // Writes back only when pruning removed something, and removes the key rather than
            // storing an empty array.
            if (pruned.size() != entries.size()) {
                if (pruned.isEmpty()) {
                    prefs.edit().remove(KEY_REPORT_HISTORY_ENTRIES).apply();
                } else {
                    prefs.edit().putString(KEY_REPORT_HISTORY_ENTRIES, serializeReportEntries(pruned)).apply();
                }
            }
            return pruned;
        }
    }

    /**
     * Parses the JSON array written by serializeReportEntries. Each event name is mapped back to
     * its number by trying the values of ChoiceKeys.spanValues(4) against ReportCategory.name. A
     * name that matches none leaves 0, and that entry is dropped, as are non-object elements.
     * Missing fields read as 0, false or empty text, and a missing delay as -1. Malformed JSON
     * keeps the entries parsed before the error.
     */
    public static ArrayList parseReportEntries(SharedPreferences prefs) {
        String raw = prefs.getString(KEY_REPORT_HISTORY_ENTRIES, null);
        ArrayList entries = new ArrayList<>();
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    String eventName = obj.optString("e");
                    int event = 0;
                    for (int candidate : ChoiceKeys.spanValues(4)) {
                        if (ReportCategory.name(candidate).equals(eventName)) {
                            event = candidate;
                            break;
                        }
                    }
                    if (event != 0) {
                        entries.add(new ReportHistoryEntry(obj.optLong("t"), event, obj.optString("ep"),
                                obj.optBoolean("ok"), obj.optString("o"), obj.optInt("r"), obj.optInt("m", -1)));
                    }
                }
            } catch (JSONException e) {
                // Keep the entries parsed so far.
            }
        }
        return entries;
    }

    public static void appendReportEntry(Context context, ReportHistoryEntry entry) {
        // A null context or level 0 stores nothing. Pruning uses the entry's own time rather than
        // the clock.
        if (context == null || entry.level == 0) return;
        synchronized (PrefsHelper.class) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(REPORT_HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
            ArrayList entries = pruneOldEntries(parseReportEntries(prefs), entry.time);

            // For levels 1 and 2, the newest stored entry of either of those levels is found,
            // skipping other levels in between. If it has the same level and endpoint, the new
            // entry is a repeat and is dropped. Example: level 1 for endpoint A, then a level 4
            // entry, then level 1 for A again; the third is not stored.
            boolean isProtectiveEvent = entry.level == 1 || entry.level == 2;
            if (isProtectiveEvent && !entries.isEmpty()) {
                ReportHistoryEntry last = null;
                for (int i = entries.size() - 1; i >= 0; i--) {
                    ReportHistoryEntry candidate = (ReportHistoryEntry) entries.get(i);
                    boolean candidateProtective = candidate.level == 1 || candidate.level == 2;
                    if (candidateProtective) {
                        last = candidate;
                        break;
                    }
                }
                if (last != null && last.level == entry.level
                        && last.endpoint.equals(entry.endpoint)) {
                    return;
                }
            }

            // Pruning again after the add keeps the age limit and the 300 cap.
            entries.add(entry);
            entries = pruneOldEntries(entries, entry.time);
            prefs.edit().putString(KEY_REPORT_HISTORY_ENTRIES, serializeReportEntries(entries)).apply();
        }
    }

    /**
     * Webhook events are stored at level 4, which the duplicate check skips, so each call is
     * recorded.
     */
    public static void reportWebhookEvent(Context context, String endpoint, boolean success,
            String failureReason, int retryIndex, int delaySeconds) {
        appendReportEntry(context, new ReportHistoryEntry(System.currentTimeMillis(),
                4, endpoint, success, failureReason, retryIndex, delaySeconds));
    }

    public static String normalizeUrl(String rawUrl) {
        if (rawUrl == null) return null;
        String url = rawUrl.trim();
        if (url.isEmpty()) return "";
        for (int i = 0; i < url.length(); i++) {
            if (Character.isISOControl(url.charAt(i))) return null;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null) {
                // Path and query are kept raw: decoding them would turn an escaped "%2B" or "%26"
                // of a token into "+" or "&", which the receiver reads differently.
                String path = uri.getRawPath();
                String query = uri.getRawQuery();
                return new URI(scheme.toLowerCase(Locale.ROOT), null, host,
                        uri.getPort(), null, null, null) + (path == null ? "" : path)
                        + (query == null ? "" : "?" + query);
            }
        } catch (Exception e) {
            // Fall back to the conservative textual handling below.
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0) url = url.substring(0, fragment);
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int authorityStart = scheme + 3;
            String prefix = url.substring(0, authorityStart);
            String rest = url.substring(authorityStart);
            int firstDelimiter = rest.indexOf('/');
            int query = rest.indexOf('?');
            // The authority ends at the first '/' or '?', whichever comes first. -1 means it runs
            // to the end of the text.
            int authorityEnd = firstDelimiter >= 0 && query >= 0
                    ? Math.min(firstDelimiter, query)
                    : (firstDelimiter >= 0 ? firstDelimiter : query);
            // Searching back only from before that end ignores an '@' in the path or query.
            int at = authorityEnd >= 0
                    ? rest.lastIndexOf('@', authorityEnd - 1)
                    : rest.lastIndexOf('@');
            if (at >= 0 && (authorityEnd < 0 || at < authorityEnd)) {
                rest = rest.substring(at + 1);
            }
            url = prefix.toLowerCase(Locale.ROOT) + rest;
        }
        return url;
    }

    public static boolean isValidHttpUrl(String url) {
        if (url == null) return false;
        String value = url.trim();
        if (value.isEmpty()) return false;
        if (!value.startsWith("http://") && !value.startsWith("https://")) return false;
        try {
            URI uri = new URI(value);
            return uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null and any other text give false.
     */
    public static boolean isTerminalWebhookStatus(String status) {
        return WEBHOOK_STATUS_SUCCESS.equals(status)
                || WEBHOOK_STATUS_DEREGISTERED.equals(status)
                || WEBHOOK_STATUS_FAILED.equals(status)
                || WEBHOOK_STATUS_NEVER.equals(status);
    }

    public static String maskHostAndPort(String host) {
        if (host == null) return null;
        String trimmed = host.trim();
        if (trimmed.isEmpty()) return host;

        if (trimmed.startsWith("[")) {
            int closing = trimmed.indexOf(']');
            // Without a closing bracket the whole text goes to maskHost.
            if (closing < 0) {
                return maskHost(trimmed);
            }
            String bracketHost = trimmed.substring(0, closing + 1);
            String suffix = trimmed.substring(closing + 1);
            return maskHost(bracketHost) + suffix;
        }

        int separator = trimmed.lastIndexOf(':');
        if (separator >= 0) {
            String maybePort = trimmed.substring(separator + 1);
            boolean isPortSyntax = !maybePort.isEmpty();
            for (int i = 0; i < maybePort.length(); i++) {
                if (!Character.isDigit(maybePort.charAt(i))) {
                    isPortSyntax = false;
                    break;
                }
            }
            if (isPortSyntax && maybePort.length() > 0 && trimmed.substring(0, separator).indexOf(':') < 0) {
                return maskHost(trimmed.substring(0, separator)) + trimmed.substring(separator);
            }
        }

        return maskHost(trimmed);
    }

    public static String maskHost(String host) {
        if (host == null) return null;
        String trimmed = host.trim();
        if (trimmed.isEmpty()) return host;

        if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length() > 2) {
            return "[" + maskIpv6Host(trimmed.substring(1, trimmed.length() - 1)) + "]";
        }

        String[] ipv4Parts = trimmed.split("\\.", -1);
        if (ipv4Parts.length == 4) {
            boolean ipv4Literal = true;
            for (String part : ipv4Parts) {
                if (part.isEmpty() || part.length() > 3) {
                    ipv4Literal = false;
                    break;
                }
                for (int i = 0; i < part.length(); i++) {
                    if (!Character.isDigit(part.charAt(i))) {
                        ipv4Literal = false;
                        break;
                    }
                }
                if (!ipv4Literal) break;
                int octet = Integer.parseInt(part);
                if (octet > 255) {
                    ipv4Literal = false;
                    break;
                }
            }
            if (ipv4Literal) {
                return maskIpOctets(ipv4Parts, 1);
            }
        }

        if (trimmed.indexOf(':') >= 0) {
            return maskIpv6Host(trimmed);
        }
        return trimmed;
    }

    /**
     * Joins the parts with dots, replacing each part at or after visibleCount with a single star,
     * so digit counts are hidden. Example: ['10','0','0','5'] with 2 gives '10.0.*.*'.
     */
    public static String maskIpOctets(String[] octets, int visibleCount) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < octets.length; i++) {
            if (i > 0) result.append('.');
            if (i < visibleCount) {
                result.append(octets[i]);
            } else {
                result.append('*');
            }
        }
        return result.toString();
    }

    /**
     * Drops a zone suffix after '%', then keeps only the first group. Example: 'fe80::1%wlan0'
     * gives 'fe80:***', and '::1', whose first group is empty, gives '***'. Text without a colon
     * is returned as is, or '***' when empty.
     */
    public static String maskIpv6Host(String host) {
        int zoneStart = host.indexOf('%');
        if (zoneStart >= 0) {
            host = host.substring(0, zoneStart);
        }
        int firstColon = host.indexOf(":");
        if (firstColon < 0) {
            return host.isEmpty() ? "***" : host;
        }
        String firstGroup = host.substring(0, firstColon);
        return firstGroup.isEmpty() ? "***" : firstGroup + ":***";
    }

    // ipVisibility: Integer.MAX_VALUE shows the host unchanged; otherwise IPv4 hosts keep that many octets.
    public static String redactUrl(int ipVisibility, String input, boolean includePath) {
        // Produces a display form of an http or https URL. The fragment and query are always
        // removed, user info is dropped, and the host is masked as ipVisibility says. Input with
        // no scheme, another scheme or an unusable authority becomes the fixed placeholder. The
        // path is added only with includePath, followed by '?***' when a query was present.
        if (input == null) return "";
        String url = input.trim();
        if (url.isEmpty()) return "";

        int fragment = url.indexOf('#');
        if (fragment >= 0) url = url.substring(0, fragment);
        boolean hadQuery = false;
        int querySeparator = url.indexOf('?');
        if (querySeparator >= 0) {
            hadQuery = true;
            url = url.substring(0, querySeparator);
        }

        int schemeSeparator = url.indexOf("://");
        // A separator at index 0 means an empty scheme, so '://host' is rejected like a missing
        // separator.
        if (schemeSeparator <= 0) {
            return "[redacted-url]";
        }
        String scheme = url.substring(0, schemeSeparator).toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return "[redacted-url]";
        }

        String remainder = url.substring(schemeSeparator + 3);
        int pathStart = remainder.indexOf('/');
        String authority = pathStart >= 0 ? remainder.substring(0, pathStart) : remainder;
        String path = pathStart >= 0 ? remainder.substring(pathStart) : "";
        // The authority ends at the first '/' and the query is already gone, so the last '@'
        // before that point ends any user info.
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }

        String host = authority;
        String port = "";
        if (host.startsWith("[")) {
            int closingBracket = host.indexOf(']');
            if (closingBracket < 0) {
                return "[redacted-url]";
            }
            String suffix = host.substring(closingBracket + 1);
            // After ']', only nothing, or ':' followed by digits, is accepted. A lone ':' passes
            // the digit loop and leaves the port empty.
            boolean validPort = suffix.isEmpty();
            if (!validPort && suffix.charAt(0) == ':') {
                boolean numericPort = true;
                for (int i = 1; i < suffix.length(); i++) {
                    if (!Character.isDigit(suffix.charAt(i))) {
                        numericPort = false;
                        break;
                    }
                }
                validPort = numericPort;
            }
            if (!validPort) {
                return "[redacted-url]";
            }
            port = suffix.length() > 1 ? suffix : "";
            // Bracketed hosts are masked whole, with no group kept.
            host = ipVisibility == Integer.MAX_VALUE ? host.substring(0, closingBracket + 1) : "[***]";
        } else {
            String hostName = host;
            String hostPort = "";
            // Text after the last colon is taken as a port only when it is all digits. An empty
            // candidate also passes and just drops the trailing colon, so 'host:' gives the host
            // 'host' and no port.
            int colon = host.lastIndexOf(':');
            if (colon >= 0) {
                String candidate = host.substring(colon + 1);
                boolean numericPort = true;
                for (int i = 0; i < candidate.length(); i++) {
                    if (!Character.isDigit(candidate.charAt(i))) {
                        numericPort = false;
                        break;
                    }
                }
                if (numericPort) {
                    hostPort = candidate.isEmpty() ? "" : ":" + candidate;
                    hostName = host.substring(0, colon);
                }
            }

            // A colon still left in the name means the authority had several colons. It is treated
            // as unbracketed IPv6: the port split is discarded, and when shown in full, host keeps
            // the whole authority.
            if (hostName.indexOf(':') >= 0) {
                // Unbracketed IPv6 literal: the whole authority is masked unless shown in full.
                if (ipVisibility != Integer.MAX_VALUE) {
                    host = "[***]";
                }
            } else {
                // An authority such as ':80' leaves an empty name, which is rejected.
                if (hostName.isEmpty()) {
                    return "[redacted-url]";
                }
                port = hostPort;
                host = hostName;
                if (ipVisibility != Integer.MAX_VALUE) {
                    String[] ipv4Parts = hostName.split("\\.", -1);
                    String[] octets = null;
                    // First tries a strict dotted quad, the same test maskHost applies.
                    if (ipv4Parts.length == 4) {
                        boolean ipv4Literal = true;
                        for (String part : ipv4Parts) {
                            if (part.isEmpty() || part.length() > 3) {
                                ipv4Literal = false;
                                break;
                            }
                            for (int i = 0; i < part.length(); i++) {
                                if (!Character.isDigit(part.charAt(i))) {
                                    ipv4Literal = false;
                                    break;
                                }
                            }
                            if (!ipv4Literal) break;
                            if (Integer.parseInt(part) > 255) {
                                ipv4Literal = false;
                                break;
                            }
                        }
                        if (ipv4Literal) {
                            octets = ipv4Parts;
                        }
                    }
                    if (octets == null) {
                        // Accept inet_aton-style spellings of IPv4 literals (hex parts, fewer
                        // than four parts). Hostnames that don't match keep their labels.
                        Long ipValue = null;
                        String literal = hostName.endsWith(".") ? hostName.substring(0, hostName.length() - 1) : hostName;
                        if (!literal.isEmpty()) {
                            String[] parts = literal.split("\\.", -1);
                            if (parts.length >= 1 && parts.length <= 4) {
                                long value = 0;
                                boolean valid = true;
                                for (int i = 0; i < parts.length; i++) {
                                    int bits;
                                    if (parts.length == 1) {
                                        bits = 32;
                                    } else if (i == parts.length - 1) {
                                        bits = parts.length == 2 ? 24
                                                : parts.length == 3 ? 16 : 8;
                                    } else {
                                        bits = 8;
                                    }
                                    String raw = parts[i];
                                    Long part = null;
                                    if (!raw.isEmpty()) {
                                        int radix = 10;
                                        int prefix = 0;
                                        // Only a 0x prefix changes the radix. Other parts,
                                        // including those with a leading zero, are read as
                                        // decimal. A bare '0x' becomes empty text, which fails to
                                        // parse and leaves the name treated as a hostname.
                                        if (raw.startsWith("0x") || raw.startsWith("0X")) {
                                            if (raw.length() == 2) {
                                                prefix = 0;
                                                radix = 10;
                                                raw = "";
                                            } else {
                                                radix = 16;
                                                prefix = 2;
                                            }
                                        }
                                        boolean digits = true;
                                        for (int j = prefix; j < raw.length(); j++) {
                                            if (Character.digit(raw.charAt(j), radix) < 0) {
                                                digits = false;
                                                break;
                                            }
                                        }
                                        if (digits) {
                                            try {
                                                part = Long.parseLong(raw.substring(prefix), radix);
                                            } catch (NumberFormatException ignored) {
                                                // Leave part null below.
                                            }
                                        }
                                    }
                                    // Each part must fit its bit width. '1.300' is accepted
                                    // because 300 fits 24 bits, but '300.1' is not and stays a
                                    // hostname.
                                    if (part == null || part < 0 || part >= (1L << bits)) {
                                        valid = false;
                                        break;
                                    }
                                    value = (value << bits) | part;
                                }
                                if (valid) {
                                    ipValue = value;
                                }
                            }
                        }
                        if (ipValue != null) {
                            long ip = ipValue;
                            octets = new String[] {
                                    String.valueOf((ip >>> 24) & 0xFFL),
                                    String.valueOf((ip >>> 16) & 0xFFL),
                                    String.valueOf((ip >>> 8) & 0xFFL),
                                    String.valueOf(ip & 0xFFL)
                            };
                        }
                    }
                    if (octets != null) {
                        if (ipVisibility < 2) {
                            // Keep only the first ipVisibility octets.
                            host = maskIpOctets(octets, ipVisibility);
                        } else {
                            // Reveal the first two octets and star out each digit of the rest.
                            StringBuilder reproducedHost = new StringBuilder();
                            reproducedHost.append(octets[0]).append('.').append(octets[1]).append('.');
                            for (int i = 0; i < octets[2].length(); i++) reproducedHost.append('*');
                            reproducedHost.append('.');
                            for (int i = 0; i < octets[3].length(); i++) reproducedHost.append('*');
                            host = reproducedHost.toString();
                        }
                    }
                }
            }
        }

        // The scheme is already lower-case here. A bracketed or split-off port is appended
        // unmasked.
        StringBuilder redacted = new StringBuilder();
        redacted.append(scheme).append("://").append(host).append(port);
        if (includePath) {
            redacted.append(path);
            if (hadQuery) {
                redacted.append("?***");
            }
        }

        String rawUrl = redacted.toString();
        // Escape control characters so the result is safe to print.
        StringBuilder safe = null;
        // The builder is created only at the first control character, copying the text before it.
        // Input with no control character is returned as the same string.
        for (int i = 0; i < rawUrl.length(); i++) {
            char c = rawUrl.charAt(i);
            if (!Character.isISOControl(c)) {
                if (safe != null) safe.append(c);
                continue;
            }
            if (safe == null) {
                safe = new StringBuilder(rawUrl.length() + 8);
                safe.append(rawUrl, 0, i);
            }
            switch (c) {
                case '\n': safe.append("\\n"); break;
                case '\r': safe.append("\\r"); break;
                case '\t': safe.append("\\t"); break;
                default:
                    safe.append("\\u");
                    String hex = Integer.toHexString(c);
                    for (int padding = hex.length(); padding < 4; padding++) {
                        safe.append('0');
                    }
                    safe.append(hex);
                    break;
            }
        }
        return safe != null ? safe.toString() : rawUrl;
    }

    /**
     * Writes each entry as a JSON object with the short keys that parseReportEntries reads back.
     * The level is stored by its ReportCategory name rather than its number.
     */
    public static String serializeReportEntries(ArrayList entries) {
        JSONArray arr = new JSONArray();
        try {
            for (ReportHistoryEntry entry : (ArrayList<ReportHistoryEntry>) entries) {
                JSONObject obj = new JSONObject();
                obj.put("t", entry.time);
                obj.put("e", ReportCategory.name(entry.level));
                obj.put("ep", entry.endpoint);
                obj.put("ok", entry.success);
                obj.put("o", entry.outcome);
                obj.put("r", entry.retryIndex);
                obj.put("m", entry.delaySeconds);
                arr.put(obj);
            }
        } catch (JSONException e) {
            // Should never happen for simple scalar values.
        }
        return arr.toString();
    }

}
