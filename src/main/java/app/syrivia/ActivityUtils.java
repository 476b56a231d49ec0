/*
 * Gathers static helpers that read and write the shared preferences behind several screens. The
 * protection level is derived from three stored keys, and warningSet and networkDecision build on
 * it together with force mode and the trust evaluator in BackgroundPermissions. Trusted-network
 * labels and USB profiles are stored as per-id keys addressed through a comma-separated id list,
 * so each loader parses that list and skips bad entries. The view helpers build a padded TextView
 * and try settings screens in turn.
 */
package app.syrivia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

import de.elvinex.syrivia.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;

/**
 * Static helpers shared by the screens: the protection level, the network decision of the
 * current Wi-Fi, trusted-network labels, the USB profile store and small view builders.
 */
public abstract class ActivityUtils {

    // ──────────────────────────── protection level ────────────────────────────

    /**
     * A missing mode counts as the allowlist, so a new install starts at a chosen level and only
     * an install that stored another mode keeps the legacy all-Wi-Fi behaviour.
     */
    public static boolean isAllowlistMode(Context context) {
        // The default argument is what makes a missing key count as the allowlist; any stored
        // value other than exactly "allowlist" is treated as legacy mode.
        return "allowlist".equals(PrefsHelper.prefs(context).getString("trusted_network_mode", "allowlist"));
    }

    /** The inverse of ProtectionStep.commitChoice, which writes these keys. */
    public static SecurityMode currentSecurityMode(Context context) {
        // The mode key is checked first, so the name-matching and trust-by-name flags are ignored
        // in legacy all-Wi-Fi mode.
        if (!isAllowlistMode(context)) {
            return SecurityMode.LEGACY_ALL_WIFI;
        }
        SharedPreferences prefs = PrefsHelper.prefs(context);
        // Legacy SSID matching outranks trust_by_name: with both flags true the result is
        // LEGACY_NAME_LIST.
        if (prefs.getBoolean("trusted_network_ssid_matching", false)) {
            return SecurityMode.LEGACY_NAME_LIST;
        }
        return prefs.getBoolean("trust_by_name", false) ? SecurityMode.BALANCED : SecurityMode.MAXIMUM_SECURITY;
    }

    /** Only the preference is written; callers refresh what depends on it themselves. */
    public static void setTrustByName(Context context, boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read right after this call already sees the new value.
        PrefsHelper.prefs(context).edit().putBoolean("trust_by_name", enabled).apply();
    }

    /**
     * Collects one flag per setting that weakens protection or exposes data; an empty set means
     * none applies. The force check can remove an expired force as a side effect.
     */
    public static EnumSet<SettingFlag> warningSet(Context context) {
        EnumSet<SettingFlag> flags = EnumSet.noneOf(SettingFlag.class);
        if (currentSecurityMode(context) == SecurityMode.LEGACY_ALL_WIFI) {
            flags.add(SettingFlag.PROTECTION_ALL_WIFI);
        }
        if (AppStateUtils.isForceActive(context)) {
            flags.add(SettingFlag.FORCE_MODE);
        }
        if (PrefsHelper.isNotificationDetailsEnabled(context)) {
            flags.add(SettingFlag.NOTIFICATION_DETAILS);
        }
        // The same cleartext test as the webhook settings warning.
        String url = PrefsHelper.getRegisterWebhookUrl(context);
        if (PrefsHelper.isRegisterWebhookEnabled(context) && url != null
                && url.toLowerCase(Locale.ROOT).startsWith("http://")) {
            flags.add(SettingFlag.WEBHOOK_CLEARTEXT);
        }
        return flags;
    }

    // ──────────────────────────── current network ────────────────────────────

    /**
     * The decision for the current Wi-Fi, 1-based: 1 trusted access point, 2 trusted name,
     * 3 legacy all Wi-Fi, 4 force mode, 5 blocked access point, 6 blocked name, 7 unknown
     * network, 8 identity unavailable, 9 security mismatch.
     */
    public static int networkDecision(Context context) {
        // Force mode sets every network decision aside while it runs.
        if (AppStateUtils.isForceActive(context)) {
            return 4;
        }
        WifiNetworkInfo network = WifiNetworkInfo.fromContext(context);
        // Maps the 1-based cause codes of BackgroundPermissions to the decision codes above; for
        // example cause 7 (blocked) becomes 5 when the access point itself is blocked and 6 when
        // only its name is.
        int cause = BackgroundPermissions.trustState(context, network);
        switch (cause) {
            case 5:
            // Cause 5 (unreadable in all-Wi-Fi mode) and cause 11 (all Wi-Fi) both report the
            // legacy all-Wi-Fi decision.
            case 11:
                return 3;
            case 6:
                return 7;
            case 7:
                return KeepAliveHelper.isApBlocked(context, network.bssid) ? 5 : 6;
            case 8:
                return 9;
            case 9:
                return 1;
            case 10:
                return 2;
            // Causes 1 to 4 (no Wi-Fi, permission missing, location off, identity unavailable) all
            // arrive here.
            default:
                // No Wi-Fi or an unreadable network: nothing identifies it yet, so the
                // untrusted-network check waits and rechecks instead of acting at once.
                return 8;
        }
    }

    /** The cause code of the current Wi-Fi (see BackgroundPermissions.evaluate). */
    public static int currentCause(Context context) {
        // Unlike networkDecision this ignores force mode and returns the raw cause.
        return BackgroundPermissions.trustState(context, WifiNetworkInfo.fromContext(context));
    }

    /**
     * The 0-based ordinal of the current cause, as PrefsHelper.getNetworkCauseText reads it, so 3
     * means the network identity is unavailable.
     */
    public static int getNetworkState(Context context) {
        return ChoiceKeys.ordinal(currentCause(context));
    }

    // ──────────────────────────── trusted-network labels ────────────────────────────

    /** The name a toast shows for a network: hidden under privacy mode, else the SSID or BSSID. */
    public static String formatNetworkLabel(Context context, String ssid, String bssid) {
        // Privacy mode is checked first, so even a usable SSID is hidden.
        if (PrefsHelper.isPrivacyModeEnabled(context)) {
            return context.getString(R.string.network_privacy_name_hidden);
        }
        if (KeepAliveHelper.isUsableName(ssid)) {
            return ssid;
        }
        // A BSSID is shown trimmed and in capitals, so " aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF"; a null or blank one falls through to the unknown label.
        if (bssid != null && !bssid.trim().isEmpty()) {
            return bssid.trim().toUpperCase(Locale.ROOT);
        }
        return context.getString(R.string.wifi_aps_ssid_unknown);
    }

    /**
     * Returns the detail unchanged whenever it is non-null, even if empty; only null selects the
     * fallback.
     */
    public static String buildBlockKey(String detail, String fallback) {
        return detail != null ? detail : fallback;
    }

    /**
     * Sets the custom name of every trusted record stored under this SSID. A null or blank label
     * removes the custom name.
     */
    public static void setTrustedNetworkLabel(String ssid, Context context, String label) {
        // Trimming first means a label of only spaces counts as blank and removes the key.
        String trimmed = label == null ? "" : label.trim();
        SharedPreferences.Editor editor = PrefsHelper.prefs(context).edit();
        // Several trusted records can share one SSID, one per access point, so each matching
        // record gets the label under its own id key; all edits share one editor and a single
        // apply.
        for (TrustedNetwork network : BackgroundPermissions.loadTrustedNetworks(context)) {
            // Matching is exact and case-sensitive; records with a null SSID are never labelled,
            // and a null ssid argument matches nothing.
            if (network.ssid != null && network.ssid.equals(ssid)) {
                String key = "trusted_network_" + network.id + "_label";
                if (trimmed.isEmpty()) {
                    editor.remove(key);
                } else {
                    editor.putString(key, trimmed);
                }
            }
        }
        editor.apply();
    }

    /**
     * Ranks the network groups: the group of the connected access point first, then named
     * groups, then blocked names, and the unnamed group last. The unnamed group has a rank of its
     * own, because equal ranks are ordered by a label that it lacks.
     */
    public static int sortRank(NetworkGroup group) {
        // A connected entry wins regardless of name or block state, so even a blocked group
        // holding the connected access point ranks 0.
        for (Object item : group.entries) {
            if (((NetworkEntry) item).connected) {
                return 0;
            }
        }
        if (group.name == null) {
            return 3;
        }
        // A group whose own name is blocked ranks 2, below the unblocked named groups at 1.
        return group.blocked ? 2 : 1;
    }

    // ──────────────────────────── webhook failure work ────────────────────────────

    /** Ends a webhook failure episode: the pending failure check is dropped and its state cleared. */
    public static void clearScheduledWork(Context context) {
        // Locking on BackgroundPermissions.class matches scheduleCheck and runCheck, so the test,
        // the removal and the reset of the pending check cannot interleave with a new schedule.
        synchronized (BackgroundPermissions.class) {
            if (BackgroundPermissions.pendingCheck != null) {
                EndpointCoordinator.mainHandler.removeCallbacks(BackgroundPermissions.pendingCheck);
                BackgroundPermissions.pendingCheck = null;
            }
        }
        // Writing 0 as the failure start makes runCheck return at once if it still runs, since it
        // stops on a start of zero or less.
        PrefsHelper.setRegisterWebhookFailureState(context, 0L, 0);
    }

    // ──────────────────────────── USB profiles ────────────────────────────

    /**
     * The profiles in the order of "usb_profile_ids". Blank, unreadable and repeated ids, and ids
     * without a stored name, are skipped. The list is new on every call, so callers may change it.
     */
    public static ArrayList<UsbProfile> loadUsbProfiles(Context context) {
        SharedPreferences prefs = PrefsHelper.prefs(context);
        ArrayList<UsbProfile> profiles = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // An empty stored list splits into one empty token, which fails to parse and is skipped,
        // so no ids gives an empty list.
        for (String token : prefs.getString("usb_profile_ids", "").split(",")) {
            int id;
            try {
                id = Integer.parseInt(token.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // HashSet.add returns false for an id already seen, so "3,3" yields one profile.
            if (!seen.add(id)) continue;
            String name = prefs.getString("usb_profile_" + id + "_name", null);
            if (name == null) continue;
            // Missing IP, host or tailnet keys read as empty strings, so only the name key decides
            // whether a profile exists.
            profiles.add(new UsbProfile(id, name,
                    prefs.getString("usb_profile_" + id + "_ip", ""),
                    prefs.getString("usb_profile_" + id + "_host", ""),
                    prefs.getString("usb_profile_" + id + "_tailnet", "")));
        }
        return profiles;
    }

    /** Null when no profile is selected or the selected one no longer exists. */
    public static UsbProfile loadSelectedUsbProfile(Context context) {
        SharedPreferences prefs = PrefsHelper.prefs(context);
        // The contains check is needed because 0 is a possible id; without it an unset selection
        // would read as 0 and could match a profile with id 0.
        if (!prefs.contains("usb_profile_selected_id")) return null;
        return findUsbProfile(context, prefs.getInt("usb_profile_selected_id", 0));
    }

    public static UsbProfile findUsbProfile(Context context, int id) {
        // Each lookup reparses the whole id list; null means no readable profile has this id.
        for (UsbProfile profile : loadUsbProfiles(context)) {
            if (profile.id == id) return profile;
        }
        return null;
    }

    /**
     * Writes only the four per-profile keys that a delete removes; the id list, the next id and
     * the selection are the caller's.
     */
    public static void saveUsbProfile(SharedPreferences prefs, UsbProfile profile) {
        // The write is asynchronous through apply, and the caller's edit of the id list is a
        // separate edit.
        prefs.edit()
                .putString("usb_profile_" + profile.id + "_name", profile.name)
                .putString("usb_profile_" + profile.id + "_ip", profile.ip)
                .putString("usb_profile_" + profile.id + "_host", profile.host)
                .putString("usb_profile_" + profile.id + "_tailnet", profile.tailnet)
                .apply();
    }

    /** Trims and drops control characters; null becomes the empty string. */
    public static String normalize(String value) {
        if (value == null) return "";
        // Control characters are removed before trimming, so "\tname\n" becomes "name", and a tab
        // inside "a\tb" becomes "ab" with no space.
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isISOControl(c)) builder.append(c);
        }
        return builder.toString().trim();
    }

    // ──────────────────────────── views ────────────────────────────

    /** Truncates like NetworkListPanel.dpToPx. */
    public static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero, so 3 dp at density 2.625 gives 7.875 and returns 7.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /** The space above is padding, not a margin, so callers can add the view with their own params. */
    public static TextView createTextView(Context context, String text, int textSizeSp, int colorRes, int topDp) {
        TextView view = new TextView(context);
        view.setText(text);
        // COMPLEX_UNIT_SP makes the size follow the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // colorRes is resolved as a color resource id, so a raw color value cannot be passed here.
        view.setTextColor(context.getColor(colorRes));
        view.setPadding(0, dpToPx(context, topDp), 0, 0);
        return view;
    }

    /** Starts the first settings screen of the list that the device has. */
    public static void openFirstAvailable(Activity activity, String[] actions) {
        for (String action : actions) {
            try {
                // The first start that does not throw ends the loop, so later actions are never
                // tried; if every action fails, nothing opens and nothing is reported.
                activity.startActivity(new Intent(action));
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                // This screen is missing or refused; the next one is tried.
            }
        }
    }
}
