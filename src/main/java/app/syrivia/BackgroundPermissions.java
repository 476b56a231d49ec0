/*
 * Evaluates the current Wi-Fi against stored trust and block data and turns the result into cause
 * codes, status actions and the rows of the network screens. evaluate first handles no connection
 * and an unreadable identity from permission facts, then trustCause checks the blocklist, a BSSID
 * match, an optional name match and an optional security comparison. loadNetworks merges trusted
 * records and blocked access points into one row per lower-cased BSSID, groups and sorts them, and
 * loadAliases numbers the same keys for privacy mode. One pending webhook failure check is posted
 * on the main handler, replaced on each schedule and cleared when it runs.
 */
package app.syrivia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import de.elvinex.syrivia.SyriViaService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The network-trust evaluator and the saved-network list model: it judges a Wi-Fi snapshot
 * against the trusted list, the blocklist and the protection level, and builds the rows of the
 * network screens.
 *
 * Cause codes, 1-based: 1 no Wi-Fi, 2 permission missing, 3 location off, 4 identity
 * unavailable, 5 unreadable in all-Wi-Fi mode, 6 not allowed, 7 blocked, 8 security mismatch,
 * 9 allowed, 10 allowed by name, 11 all Wi-Fi.
 * Action codes, 1-based: 1 none, 2 allow the access point, 3 grant location, 4 location
 * settings, 5 Wi-Fi settings, 6 background setup.
 */
public abstract class BackgroundPermissions {

    /** How long after the last webhook failure the failure check runs. */
    private static final long CHECK_DELAY_MS = 15 * 60 * 1000L;
    /** The webhook failure check waiting on the main handler; guarded by the class lock. */
    public static ActionRunnable pendingCheck;

    // ──────────────────────────── trusted list ────────────────────────────

    /**
     * The trusted networks in the order of "trusted_network_ids". Blank, unreadable and repeated
     * ids, and ids without a stored BSSID, are skipped.
     */
    public static ArrayList<TrustedNetwork> loadTrustedNetworks(Context context) {
        SharedPreferences prefs = PrefsHelper.prefs(context);
        ArrayList<TrustedNetwork> networks = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // As with the USB profiles, an empty id list yields one unparsable token and so no
        // networks.
        for (String token : prefs.getString("trusted_network_ids", "").split(",")) {
            int id;
            try {
                id = Integer.parseInt(token.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (!seen.add(id)) continue;
            String prefix = "trusted_network_" + id;
            String bssid = prefs.getString(prefix + "_bssid", null);
            // Every loaded record has a non-blank BSSID, so findByBssid and key can trim each
            // record's bssid without a null check.
            if (bssid == null || bssid.trim().isEmpty()) continue;
            // The security stays null when the key was never written, which turns off the security
            // comparison for that record; 0 is a real stored value.
            Integer security = prefs.contains(prefix + "_security")
                    ? Integer.valueOf(prefs.getInt(prefix + "_security", 0)) : null;
            networks.add(new TrustedNetwork(id, bssid, prefs.getString(prefix + "_ssid", null),
                    prefs.getString(prefix + "_name", null), prefs.getString(prefix + "_label", null),
                    security));
        }
        return networks;
    }

    // ──────────────────────────── evaluation ────────────────────────────

    /**
     * The cause code for the snapshot under the given permission facts. An unreadable network is
     * explained by the first missing fact; with location granted and on it is unavailable (4),
     * whether or not background location is granted, and the background setup is offered for it.
     */
    public static int evaluate(Context context, WifiNetworkInfo snapshot, boolean connected,
            boolean fineLocation, boolean locationEnabled, boolean backgroundLocation) {
        // The connection check comes first, so a disconnected device reports 1 even in all-Wi-Fi
        // mode.
        if (!connected) return 1;
        SecurityMode mode = ActivityUtils.currentSecurityMode(context);
        if (!snapshot.hasValidBssid()) {
            // All-Wi-Fi mode needs no identity, so an unreadable network there is reported as 5
            // before any permission is checked.
            if (mode == SecurityMode.LEGACY_ALL_WIFI) return 5;
            if (!fineLocation) return 2;
            if (!locationEnabled) return 3;
            return 4;
        }
        // The trusted list is reloaded on each call, so the result follows the preferences as they
        // are now.
        return trustCause(context, snapshot, mode, loadTrustedNetworks(context));
    }

    /** The same cause for the snapshot, with the permission facts of this moment. */
    public static int trustState(Context context, WifiNetworkInfo snapshot) {
        boolean fineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // A missing LocationManager counts as location on, as in NetworkListPanel.
        boolean locationEnabled = locationManager == null || locationManager.isLocationEnabled();
        // A valid BSSID already proves a connection; otherwise the service's Wi-Fi check decides,
        // so an unreadable but connected network still reaches the permission causes.
        return evaluate(context, snapshot, snapshot.hasValidBssid() || SyriViaService.isWifiConnected(context),
                fineLocation, locationEnabled, KeepAliveHelper.hasBackgroundLocation(context));
    }

    /**
     * Pairs a cause with the offered action: 1 gives 5 (Wi-Fi settings), 2 gives 3, 3 gives 4, 4
     * gives 6 (background setup), 6 gives 2 (allow the access point), and every other cause,
     * blocked and mismatch included, gives 1 (none).
     */
    public static NetworkStatus describe(int cause) {
        int action;
        switch (cause) {
            case 1:
                action = 5;
                break;
            case 2:
                action = 3;
                break;
            case 3:
                action = 4;
                break;
            case 4:
                action = 6;
                break;
            case 6:
                action = 2;
                break;
            default:
                action = 1;
                break;
        }
        return new NetworkStatus(cause, action);
    }

    /**
     * The trust check of a readable network. A block wins over any trust. A trusted access point
     * counts before its name, and a legacy all-Wi-Fi level trusts what the list does not.
     */
    private static int trustCause(Context context, WifiNetworkInfo snapshot, SecurityMode mode,
            ArrayList<TrustedNetwork> networks) {
        String ssid = snapshot.getSsid();
        boolean usableName = KeepAliveHelper.isUsableName(ssid);
        // The block check comes before any lookup, so a blocked access point on the trusted list
        // still returns 7, and all-Wi-Fi mode does not turn it into 11.
        if (KeepAliveHelper.isBlocked(context, snapshot.bssid, ssid)) {
            return 7;
        }
        TrustedNetwork byAccessPoint = findByBssid(networks, snapshot.bssid);
        TrustedNetwork byName = null;
        // Name matching is tried only when no access point matched, the SSID is usable and the
        // level is BALANCED or LEGACY_NAME_LIST, so MAXIMUM_SECURITY trusts only exact access
        // points.
        if (byAccessPoint == null && usableName
                && (mode == SecurityMode.BALANCED || mode == SecurityMode.LEGACY_NAME_LIST)) {
            for (TrustedNetwork network : networks) {
                // The SSID is compared exactly with both the stored SSID and the stored name, and
                // the first record in list order wins.
                if (ssid.equals(network.ssid) || ssid.equals(network.name)) {
                    byName = network;
                    break;
                }
            }
        }
        TrustedNetwork match = byAccessPoint != null ? byAccessPoint : byName;
        // The check compares only known security groups; below API 31 the current one is unknown.
        boolean mismatch = match != null && match.security != null && snapshot.securityType != null
                && !match.security.equals(snapshot.securityType)
                && PrefsHelper.prefs(context).getBoolean("trusted_network_security_check", false);
        // A match is trusted unless the security check is on and both security values are known
        // and differ.
        if (match != null && !mismatch) {
            return byAccessPoint != null ? 9 : 10;
        }
        // In all-Wi-Fi mode both an unmatched network and a mismatch end as 11, so only the
        // allowlist levels report 8 or 6.
        if (mode == SecurityMode.LEGACY_ALL_WIFI) return 11;
        return mismatch ? 8 : 6;
    }

    /**
     * Both sides are trimmed and compared ignoring case, so "AA:BB:CC:DD:EE:FF" finds a stored
     * "aa:bb:cc:dd:ee:ff"; a null BSSID matches nothing.
     */
    public static TrustedNetwork findByBssid(ArrayList<TrustedNetwork> networks, String bssid) {
        if (bssid == null) return null;
        String trimmed = bssid.trim();
        for (TrustedNetwork network : networks) {
            if (network.bssid.trim().equalsIgnoreCase(trimmed)) return network;
        }
        return null;
    }

    // ──────────────────────────── list model ────────────────────────────

    /**
     * The network screen model: the current network (a CurrentNetwork with state, block reason,
     * SSID, BSSID, legacy flag and its saved row), the saved rows grouped by name (NetworkGroup
     * with name, name blocked, rows), and the connected and total row counts.
     */
    public static NetworkResult loadNetworks(Context context, WifiNetworkInfo snapshot, boolean connected) {
        SharedPreferences prefs = PrefsHelper.prefs(context);
        ArrayList<TrustedNetwork> networks = loadTrustedNetworks(context);
        Set<String> blockedBssids = prefs.getStringSet("blocked_bssids", Collections.emptySet());
        Set<String> blockedNames = prefs.getStringSet("blocked_ssids", Collections.emptySet());
        // currentKey stays null when disconnected or unreadable, and no row key is null, so then
        // no row is marked connected and rows.get(currentKey) gives null.
        String currentKey = connected && snapshot.hasValidBssid() ? key(snapshot.bssid) : null;

        // One row per access point: trusted records first, then the blocked ones not trusted.
        LinkedHashMap<String, NetworkEntry> rows = new LinkedHashMap<>();
        for (TrustedNetwork network : networks) {
            String bssidKey = key(network.bssid);
            // Two trusted records for one access point, differing only in case or spaces of the
            // BSSID, give one row; the first in list order is kept.
            if (rows.containsKey(bssidKey)) continue;
            // A hidden network was trusted with its address in place of the SSID.
            String ssid = KeepAliveHelper.isUsableName(network.ssid) && !network.ssid.equalsIgnoreCase(network.bssid)
                    ? network.ssid : KeepAliveHelper.isUsableName(network.name) ? network.name : null;
            boolean apBlocked = blockedBssids.contains(bssidKey);
            boolean nameBlocked = ssid != null && blockedNames.contains(ssid);
            // Row state is 3 when the access point or its name is blocked, else 1; the reason is 1
            // for an access-point block, 3 for a name block and 0 for none, so an access-point
            // block wins when both apply.
            rows.put(bssidKey, new NetworkEntry(network.bssid, ssid, network.label,
                    apBlocked || nameBlocked ? 3 : 1, apBlocked ? 1 : nameBlocked ? 3 : 0, network,
                    bssidKey.equals(currentKey), ssid == null));
        }
        // Blocked-only access points are added in sorted key order through the TreeSet, so these
        // rows keep a stable order between loads.
        for (String bssidKey : new TreeSet<>(blockedBssids)) {
            if (rows.containsKey(bssidKey)) continue;
            BlockedBssid blocked = KeepAliveHelper.loadBlockedBssid(prefs, bssidKey);
            String ssid = KeepAliveHelper.isUsableName(blocked.ssid) ? blocked.ssid : null;
            // Rows built only from the blocklist carry no trusted record, so that argument is
            // null.
            rows.put(bssidKey, new NetworkEntry(bssidKey, ssid, blocked.name,
                    3, 1, null, bssidKey.equals(currentKey), ssid == null));
        }

        // Groups by name; the rows without a name share one unnamed group.
        LinkedHashMap<String, ArrayList<NetworkEntry>> byName = new LinkedHashMap<>();
        int connectedCount = 0;
        for (NetworkEntry row : rows.values()) {
            // LinkedHashMap accepts a null key, so every row without a name lands in one unnamed
            // group.
            byName.computeIfAbsent(row.ssid, name -> new ArrayList<>()).add(row);
            if (row.connected) connectedCount++;
        }
        // A blocked name is listed even when none of its access points is saved.
        for (String name : blockedNames) {
            // A blocked name that already has rows keeps them; a new one gets an empty list, so
            // its group appears with no rows.
            byName.computeIfAbsent(name, unused -> new ArrayList<>());
        }
        ArrayList<NetworkGroup> groups = new ArrayList<>();
        for (Map.Entry<String, ArrayList<NetworkEntry>> group : byName.entrySet()) {
            // Rows are sorted inside each group before the groups themselves are sorted.
            Collections.sort(group.getValue(), new SortComparator(0));
            String name = group.getKey();
            // A group counts as blocked only when its own name is on the name blocklist; the
            // unnamed group never is.
            groups.add(new NetworkGroup(name, name != null && blockedNames.contains(name), group.getValue()));
        }
        Collections.sort(groups, new SortComparator(1));

        // The total counts distinct access points, trusted and blocked together, not groups.
        return new NetworkResult(currentNetwork(context, snapshot, connected, networks, rows.get(currentKey)),
                groups, connectedCount, rows.size());
    }

    private static CurrentNetwork currentNetwork(Context context, WifiNetworkInfo snapshot, boolean connected,
            ArrayList<TrustedNetwork> networks, NetworkEntry row) {
        if (!connected) {
            // State 6 means no connection; state 5 below means connected while the access point
            // cannot be read.
            return new CurrentNetwork(6, 0, null, null, false, null);
        }
        String ssid = snapshot.getSsid();
        if (!snapshot.hasValidBssid()) {
            return new CurrentNetwork(5, 0, ssid, null, false, null);
        }
        // trustCause is reused with the list already loaded, so the screen and evaluate agree on a
        // readable network.
        int cause = trustCause(context, snapshot, ActivityUtils.currentSecurityMode(context), networks);
        int state;
        int reason = 0;
        switch (cause) {
            case 7:
                state = 3;
                // For a block the reason tells which list applied, 1 for the access point and 3
                // for the name, as in the row reasons above.
                reason = KeepAliveHelper.isApBlocked(context, snapshot.bssid) ? 1 : 3;
                break;
            case 9:
            // An all-Wi-Fi pass shows as trusted, state 1, and is told apart only by the legacy
            // flag.
            case 11:
                state = 1;
                break;
            case 10:
                state = 2;
                break;
            // Causes 6 and 8 (not allowed and security mismatch) both show as state 4.
            default:
                state = 4;
                break;
        }
        // Legacy marks a network trusted only because the level trusts all Wi-Fi.
        return new CurrentNetwork(state, reason, ssid, snapshot.bssid, cause == 11, row);
    }

    private static String key(String bssid) {
        // Every row and alias key is trimmed and lower-cased, so blockedBssids.contains(bssidKey)
        // only finds entries stored in that same form.
        return bssid.trim().toLowerCase(Locale.ROOT);
    }

    // ──────────────────────────── access-point names ────────────────────────────

    /**
     * Numbers the saved access points (trusted, then blocked), so that under privacy mode each
     * one keeps a short name of its own instead of its address.
     */
    public static HashMap<String, Integer> loadAliases(Context context) {
        HashMap<String, Integer> aliases = new HashMap<>();
        for (TrustedNetwork network : loadTrustedNetworks(context)) {
            // The size before the put is the next index, and putIfAbsent keeps the first index of
            // a repeated key, so indices run without gaps; two trusted and one blocked access
            // point get 0, 1 and 2.
            aliases.putIfAbsent(key(network.bssid), aliases.size());
        }
        Set<String> blocked = PrefsHelper.prefs(context).getStringSet("blocked_bssids", Collections.emptySet());
        // Blocked keys are taken in sorted order and numbered after every trusted one.
        for (String bssid : new TreeSet<>(blocked)) {
            aliases.putIfAbsent(key(bssid), aliases.size());
        }
        return aliases;
    }

    /** The alias index of the BSSID, or -1 when it has none. */
    public static int resolveAlias(HashMap aliases, String bssid) {
        if (aliases == null || bssid == null) return -1;
        Object index = aliases.get(key(bssid));
        // The map is raw, so a value that is not an Integer also gives -1.
        return index instanceof Integer ? (Integer) index : -1;
    }

    /**
     * The access-point line: the BSSID in capitals, or under privacy mode its alias number, or
     * with no alias only its first octet.
     */
    public static String displayName(int aliasIndex, Context context, String bssid) {
        if (bssid == null) return "";
        String upper = bssid.trim().toUpperCase(Locale.ROOT);
        if (!PrefsHelper.isPrivacyModeEnabled(context)) return upper;
        // The alias is shown 1-based, so index 0 becomes "#1".
        if (aliasIndex >= 0) return "#" + (aliasIndex + 1);
        int colon = upper.indexOf(':');
        // For example "aa:bb:cc:dd:ee:ff" without an alias becomes "AA:*:*:*:*:*", and a value
        // with no colon becomes "*".
        return colon < 0 ? "*" : upper.substring(0, colon) + ":*:*:*:*:*";
    }

    // ──────────────────────────── webhook failure check ────────────────────────────

    /** Schedules the failure check, replacing one that is still waiting. */
    public static void scheduleCheck(Context context) {
        Context appContext = context.getApplicationContext();
        // The class lock is shared with runCheck and ActivityUtils.clearScheduledWork, so a
        // waiting check is removed before its replacement is posted.
        synchronized (BackgroundPermissions.class) {
            if (pendingCheck != null) {
                EndpointCoordinator.mainHandler.removeCallbacks(pendingCheck);
            }
            // Each call restarts the 15-minute wait, so the check runs 15 minutes after the latest
            // schedule.
            pendingCheck = new ActionRunnable(appContext, 5);
            EndpointCoordinator.mainHandler.postDelayed(pendingCheck, CHECK_DELAY_MS);
        }
    }

    /**
     * Ends the failure episode once the webhook is off or its last register no longer failed.
     * Otherwise the ongoing failure is counted and written to the diagnostics journal.
     */
    public static void runCheck(Context context) {
        synchronized (BackgroundPermissions.class) {
            // The field is cleared first, so a schedule during the rest of the check posts a fresh
            // task instead of removing this finished one.
            pendingCheck = null;
        }
        long since = PrefsHelper.getRegisterWebhookFailureSince(context);
        // A start of zero or less means the episode was already ended, for example by
        // clearScheduledWork.
        if (since <= 0) return;
        if (!PrefsHelper.isRegisterWebhookEnabled(context)
                || !"failed".equals(PrefsHelper.getRegisterWebhookLastStatus(context))) {
            PrefsHelper.setRegisterWebhookFailureState(context, 0L, 0);
            return;
        }
        // Each run that finds the webhook still failing raises the stored count by one and keeps
        // the original start time.
        int alerts = PrefsHelper.prefs(context).getInt("register_webhook_alerts_shown", 0) + 1;
        PrefsHelper.setRegisterWebhookFailureState(context, since, alerts);
        Analytics.log(context, "webhook_register", "background_check", "failing",
                "minutes=" + (System.currentTimeMillis() - since) / 60000L);
    }
}
