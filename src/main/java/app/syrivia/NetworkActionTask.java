/*
 * Runs one action on a scanned network row, chosen by kind. Kind 0 trusts the access point; it
 * first drops any block on its BSSID and puts the block back if trusting fails. Kind 1 removes the
 * BSSID from both the block list and the trusted list. Kind 2 blocks the BSSID and moves any
 * trusted label into the new block entry. Any other kind only drops it from the trusted list.
 * Kinds 1 and the default always refresh the service, endpoint coordinator and widgets, kind 2
 * does so on success, and code 8 marks failure on every path.
 */
package app.syrivia;

import android.app.Activity;
import android.content.SharedPreferences;

import de.elvinex.syrivia.SyriViaReceiver;
import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaWidget;

import java.util.Collections;
import java.util.Set;

/**
 * Background action on one network row; every path reports one result code to onDecisionResult for
 * the same SSID.
 */
public final class NetworkActionTask implements Runnable {
    public final int kind;
    public final NetworkListPanel owner;
    public final NetworkEntry target;
    public final String ssid;

    public NetworkActionTask(NetworkListPanel listPanel, NetworkEntry entry, String ssid, int kind) {
        this.kind = kind;
        this.owner = listPanel;
        this.target = entry;
        this.ssid = ssid;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NetworkEntry entry = target;
                String bssidStr = entry.bssid;
                // A hidden network's SSID counts as absent, so the address falls back to the BSSID
                // and the name falls back to the block entry.
                String ssidStr = entry.hidden ? null : entry.ssid;
                int result;
                Activity ctx = owner.activity;
                // A blocked SSID name ends with result 2 before any preference is touched.
                if (KeepAliveHelper.isNameBlocked(ctx, ssidStr)) {
                    result = 2;
                } else {
                    // The block entry is loaded before it is removed, so its SSID and custom name
                    // can be reused or restored.
                    BlockedBssid bssidEntry = null;
                    String normalizedBssid = KeepAliveHelper.normalizeBssid(bssidStr);
                    if (normalizedBssid != null) {
                        SharedPreferences prefs = PrefsHelper.prefs(ctx);
                        Set<String> blockedSet = prefs.getStringSet("blocked_bssids", Collections.emptySet());
                        if (blockedSet.contains(normalizedBssid)) {
                            bssidEntry = KeepAliveHelper.loadBlockedBssid(prefs, normalizedBssid);
                        }
                    }
                    String ssidFromBlocked = bssidEntry == null ? null : bssidEntry.ssid;
                    String unblockKey = KeepAliveHelper.normalizeBssid(bssidStr);
                    if (unblockKey != null) {
                        // Removing the block before trusting means a failed trust leaves the BSSID
                        // unblocked unless the saved entry restores it below.
                        KeepAliveHelper.removeFromStringSet(ctx, "blocked_bssids", unblockKey, "blocked_bssid_ssid_" + unblockKey, "blocked_bssid_name_" + unblockKey);
                    }
                    // The address argument is the visible SSID, else the BSSID; the name prefers a
                    // usable SSID over the block entry's SSID.
                    String addrPart = ssidStr == null ? bssidStr : ssidStr;
                    String namePart = KeepAliveHelper.isUsableName(ssidStr) ? ssidStr : ssidFromBlocked;
                    TrustedNetwork item = SyriViaReceiver.addTrustedNetwork(ctx, bssidStr, addrPart, namePart);
                    if (item == null) {
                        // Trusting failed: restore the previous block entry
                        if (bssidEntry != null) {
                            KeepAliveHelper.blockBssid(ctx, bssidStr, bssidEntry.ssid);
                            String blockedName = bssidEntry.name;
                            if (blockedName != null) {
                                KeepAliveHelper.renameBlockedBssid(ctx, bssidStr, blockedName);
                            }
                        }
                        result = 8;
                    } else {
                        // The old block entry's custom name becomes the trusted label only when
                        // the new item has none.
                        if (item.label == null && bssidEntry != null) {
                            String blockedName = bssidEntry.name;
                            if (blockedName != null) {
                                ActivityUtils.setTrustedNetworkLabel(item.ssid, ctx, blockedName);
                            }
                        }
                        result = 1;
                    }
                }
                owner.onDecisionResult(ssid, result);
                return;
            }

            case 1: {
                NetworkEntry entry = target;
                String bssidStr = entry.bssid;
                String normalizedBssid = KeepAliveHelper.normalizeBssid(bssidStr);
                Activity ctx = owner.activity;
                // Result 5 needs an actual removal from blocked_bssids; an unparsable BSSID or one
                // not blocked gives 8, yet trusted entries are still removed and everything
                // refreshed.
                boolean removed = false;
                if (normalizedBssid != null) {
                    removed = KeepAliveHelper.removeFromStringSet(ctx, "blocked_bssids", normalizedBssid, "blocked_bssid_ssid_" + normalizedBssid, "blocked_bssid_name_" + normalizedBssid);
                }
                PrefsHelper.removeTrustedNetworksByBssid(ctx, bssidStr);
                SyriViaService.refresh(ctx);
                EndpointCoordinator.refresh(ctx);
                SyriViaWidget.refreshAllWidgets(ctx, true);
                int result = removed ? 5 : 8;
                owner.onDecisionResult(ssid, result);
                return;
            }

            case 2: {
                NetworkEntry entry = target;
                String bssidStr = entry.bssid;
                Activity ctx = owner.activity;

                BlockedBssid withCustomName = null;
                String labelFromItem = null;

                // The label is read before removeTrustedNetworksByBssid below drops the item; with
                // several matches the last one wins.
                for (TrustedNetwork it : BackgroundPermissions.loadTrustedNetworks(ctx)) {
                    if (it.bssid.equalsIgnoreCase(bssidStr) && it.label != null) {
                        labelFromItem = it.label;
                    }
                }
                int blockResult = KeepAliveHelper.blockBssid(ctx, bssidStr, ssid);
                int result;
                // blockBssid returning 6 is reported as 8, and the trusted list is left untouched.
                if (blockResult == 6) {
                    result = 8;
                } else {
                    if (labelFromItem != null) {
                        String normalizedBssid = KeepAliveHelper.normalizeBssid(bssidStr);
                        if (normalizedBssid != null) {
                            SharedPreferences prefs = PrefsHelper.prefs(ctx);
                            Set<String> blockedSet = prefs.getStringSet("blocked_bssids", Collections.emptySet());
                            if (blockedSet.contains(normalizedBssid)) {
                                withCustomName = KeepAliveHelper.loadBlockedBssid(prefs, normalizedBssid);
                            }
                        }
                        // The label moves into the block entry only if the BSSID is now in the
                        // blocked set and that entry has no name yet.
                        if (withCustomName != null && withCustomName.name == null) {
                            KeepAliveHelper.renameBlockedBssid(ctx, bssidStr, labelFromItem);
                        }
                    }
                    // Trusted entries are dropped only after the block is stored, so a failed
                    // block loses nothing.
                    PrefsHelper.removeTrustedNetworksByBssid(ctx, bssidStr);
                    SyriViaService.refresh(ctx);
                    EndpointCoordinator.refresh(ctx);
                    SyriViaWidget.refreshAllWidgets(ctx, true);
                    result = 4;
                }
                owner.onDecisionResult(ssid, result);
                return;
            }

            default: {
                NetworkEntry entry = target;
                String bssidStr = entry.bssid;
                Activity ctx = owner.activity;
                // Result 3 when removeTrustedNetworksByBssid reports a removal, otherwise 8; the
                // refreshes run either way.
                boolean removed = PrefsHelper.removeTrustedNetworksByBssid(ctx, bssidStr);
                SyriViaService.refresh(ctx);
                EndpointCoordinator.refresh(ctx);
                SyriViaWidget.refreshAllWidgets(ctx, true);
                int result = removed ? 3 : 8;
                owner.onDecisionResult(ssid, result);
                return;
            }
        }
    }
}
