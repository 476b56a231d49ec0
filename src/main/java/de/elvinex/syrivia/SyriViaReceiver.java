/*
 * Handles two broadcasts and keeps the list of trusted access points. On boot it logs the
 * keep-alive setting and leaves the start-or-stop choice to SyriViaService.refresh. On the enable
 * action it asks ServiceStateHelper to turn wireless debugging on, redraws every surface, and
 * holds the broadcast open with goAsync until a delayed SwitchRunnable runs. addTrustedNetwork
 * writes a numbered record into shared preferences under a lock on this class. trustNetwork builds
 * on it and turns ADB on at once when the trusted access point is the one the device is on.
 */
package de.elvinex.syrivia;

import app.syrivia.Analytics;
import app.syrivia.AppStateRefresher;
import app.syrivia.BackgroundPermissions;
import app.syrivia.ChoiceKeys;
import app.syrivia.EndpointCoordinator;
import app.syrivia.FlagPair;
import app.syrivia.KeepAliveHelper;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceStateHelper;
import app.syrivia.SwitchRunnable;
import app.syrivia.TrustedNetwork;
import app.syrivia.WifiNetworkInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Receives the boot broadcast, which starts the service when keep-alive is on, and the actions of
 * the app's notifications. It also writes the trusted-network list.
 */
public class SyriViaReceiver extends BroadcastReceiver {
    /** Turns wireless debugging on; the action of the keep-alive waiting card (notification 1). */
    public static final String ACTION_ENABLE_ADB = "de.elvinex.syrivia.action.ENABLE_ADB";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Context appContext = context.getApplicationContext();
        // Any other action, a null one included, matches neither branch and does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Wireless debugging is off after every reboot; the service turns it back on where
            // keep-alive allows it.
            Analytics.log(appContext, "boot", "receiver", "received",
                    "keep_alive=" + PrefsHelper.isKeepAliveEnabled(appContext));
            // refresh reads the stored switches itself, so a boot with keep-alive and every USB
            // feature off starts nothing.
            SyriViaService.refresh(appContext);
        } else if (ACTION_ENABLE_ADB.equals(action)) {
            Analytics.log(appContext, "user_action", "notification", "enable", "tap");
            // The result code is not checked here; a failed request shows only through the redraws
            // below.
            ServiceStateHelper.setEnabled(appContext, true, "notification", null);
            // Every surface shows the outcome, also after a failed request.
            AppStateRefresher.refreshAll(appContext);
            SyriViaTileService.refreshIfListening();
            SyriViaUsbReceiver.refreshNotification(appContext);
            // The broadcast stays open until a toggle that the request deferred had its turn.
            PendingResult pending = goAsync();
            // goAsync must be called inside onReceive. Its PendingResult is handed to the
            // SwitchRunnable posted on the main handler MIN_WRITE_INTERVAL_MS later, so finishing
            // it is left to that runnable.
            EndpointCoordinator.mainHandler.postDelayed(new SwitchRunnable(pending, 0),
                    ServiceStateHelper.MIN_WRITE_INTERVAL_MS);
        }
    }

    /**
     * Adds an access point to the trusted list. ssid is the network name, or the address standing
     * in for a hidden network; name is the name kept for name matching and may be null. Returns
     * the stored record (the existing one when the access point is already trusted), or null
     * when the access point or its name is blocked or nothing could be stored.
     */
    public static TrustedNetwork addTrustedNetwork(Context context, String bssid, String ssid, String name) {
        // A null or blank address stores nothing, and it also skips the log and the refresh below.
        if (bssid == null || bssid.trim().isEmpty()) {
            return null;
        }
        // Addresses are stored trimmed and lower-cased in the root locale, so " AA:BB" and "aa:bb"
        // find the same record; the block check and both lookups use this form.
        String normalized = bssid.trim().toLowerCase(Locale.ROOT);
        if (KeepAliveHelper.isBlocked(context, normalized, ssid)) {
            return null;
        }
        TrustedNetwork stored;
        // Lookup, id choice and write share one class lock, so two concurrent calls of this method
        // cannot both miss the lookup and store the same address twice, nor pick the same id.
        synchronized (SyriViaReceiver.class) {
            stored = BackgroundPermissions.findByBssid(BackgroundPermissions.loadTrustedNetworks(context), normalized);
            if (stored == null) {
                SharedPreferences prefs = PrefsHelper.prefs(context);
                String ids = prefs.getString("trusted_network_ids", "");
                // Ids are never reused while listed, also not those of unreadable records.
                int id = 1;
                // Each listed id raises the next one: "1,3,x" gives max(1, 2, 4) = 4 and skips
                // "x". An empty list splits into one empty token, which fails to parse, so the id
                // stays 1.
                for (String token : ids.split(",")) {
                    try {
                        id = Math.max(id, Integer.parseInt(token.trim()) + 1);
                    } catch (NumberFormatException ignored) {
                        // An empty list or a damaged entry takes no id.
                    }
                }
                // With id 4 the keys are "trusted_network_4_bssid", "trusted_network_4_ssid" and
                // so on.
                String prefix = "trusted_network_" + id;
                SharedPreferences.Editor editor = prefs.edit()
                        .putString(prefix + "_bssid", normalized)
                        .putString("trusted_network_ids", ids.isEmpty() ? String.valueOf(id) : ids + "," + id);
                // A null ssid or name leaves its key out rather than storing an empty value.
                if (ssid != null) {
                    editor.putString(prefix + "_ssid", ssid);
                }
                if (name != null) {
                    editor.putString(prefix + "_name", name);
                }
                // The security group is only known for the access point the device is on.
                WifiNetworkInfo current = WifiNetworkInfo.fromContext(context);
                // The address is compared trimmed and ignoring case; on any other access point the
                // security key stays absent.
                if (current.securityType != null && current.hasValidBssid()
                        && current.bssid.trim().equalsIgnoreCase(normalized)) {
                    editor.putInt(prefix + "_security", current.securityType);
                }
                // commit, because the record is read back right away.
                if (!editor.commit()) {
                    return null;
                }
                // The record is read back through the same loader other code uses; if the loader
                // does not return it, the method returns null.
                stored = BackgroundPermissions.findByBssid(BackgroundPermissions.loadTrustedNetworks(context), normalized);
            }
        }
        // Log and refresh also run when the access point was already trusted, because the first
        // lookup then filled stored.
        if (stored != null) {
            Analytics.log(context, "trusted_network", "app", "added", "id=" + stored.id);
            AppStateRefresher.refreshAll(context);
        }
        return stored;
    }

    /**
     * Trusts the access point from the decision screen. When it is the current network, ADB is
     * off and keep-alive is on and not paused by the user, wireless debugging is turned on at once.
     * enabled tells that it was turned on, attempted that it was tried; DEFAULT means nothing was
     * tried.
     */
    public static FlagPair trustNetwork(Context context, String bssid, String ssid) {
        // ssid stands in for the address when the name is unknown; only a real name is matched.
        String name = ssid != null && !ssid.equalsIgnoreCase(bssid) && KeepAliveHelper.isUsableName(ssid) ? ssid : null;
        // A blocked, blank or unstored access point returns DEFAULT and leaves ADB untouched.
        if (addTrustedNetwork(context, bssid, ssid, name) == null) {
            return FlagPair.DEFAULT;
        }
        WifiNetworkInfo current = WifiNetworkInfo.fromContext(context);
        // Enabling is tried only when every check holds: the device is on this same access point
        // (trimmed, case ignored), keep-alive is on, the user has not turned it off, and the flag
        // reads exactly FALSE. An unknown null flag also returns DEFAULT.
        if (!current.hasValidBssid() || !current.bssid.trim().equalsIgnoreCase(bssid.trim())
                || !PrefsHelper.isKeepAliveEnabled(context) || ServiceStateHelper.isDisabledByUser(context)
                || !Boolean.FALSE.equals(ServiceStateHelper.readAdbState(context, "network_decision"))) {
            return FlagPair.DEFAULT;
        }
        // The first flag comes from ChoiceKeys.isSuccess on the result code; the second is true
        // because the attempt was made, whatever it returned.
        int result = ServiceStateHelper.setEnabled(context, true, "network_decision", null);
        AppStateRefresher.refreshAll(context);
        return new FlagPair(ChoiceKeys.isSuccess(result), true);
    }
}
