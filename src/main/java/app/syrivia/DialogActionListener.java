/*
 * Handles a dialog button press by action code, and each code fixes the types of target and
 * payload. Code 0 passes null to a Consumer target and then runs an optional Runnable payload.
 * Code 1 deletes a stored USB profile, rewrites the id list and moves the selection if needed.
 * Code 2 unblocks an SSID, refreshes service, coordinator and widgets, then reports the result to
 * the panel. Any other code stores the handover mode picked from a string array.
 */
package app.syrivia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.SettingsActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final Object payload;

    public DialogActionListener(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the delete case uses this flag, to know whether a new selection must be written.
        boolean selectionChanged = false;
        Object payload = this.payload;
        Object target = this.target;
        switch (this.action) {
            case 0:
                ((Consumer) target).accept(null);
                Runnable callback = (Runnable) payload;
                if (callback != null) {
                    callback.run();
                }

                return;
            case 1:
                UsbProfileDialogs owner = (UsbProfileDialogs) target;
                UsbProfile deleted = (UsbProfile) payload;
                Context context = owner.activity;
                SharedPreferences prefs = context.getSharedPreferences("syrivia_prefs", 0);
                // Profiles are reloaded from storage rather than taken from the payload, so the
                // match below uses only the id.
                ArrayList profiles = ActivityUtils.loadUsbProfiles(context);
                int deleteIndex = -1;

                for (int i = 0; i < profiles.size(); ++i) {
                    if (((UsbProfile) profiles.get(i)).id == deleted.id) {
                        deleteIndex = i;
                        break;
                    }
                }

                // A profile already missing from storage changes nothing, and refreshTask is not run.
                if (deleteIndex < 0) {
                    return;
                }

                // Checked before the removal so the replacement can be picked from the shortened
                // list by the old index.
                if (ActivityUtils.loadSelectedUsbProfile(context) != null && ActivityUtils.loadSelectedUsbProfile(context).id == deleted.id) {
                    selectionChanged = true;
                }

                profiles.remove(deleteIndex);
                // Drops the four per-profile keys; the id list and the selection are handled below
                // in the same editor.
                SharedPreferences.Editor editor = prefs.edit().remove("usb_profile_" + deleted.id + "_name").remove("usb_profile_" + deleted.id + "_ip").remove("usb_profile_" + deleted.id + "_host").remove("usb_profile_" + deleted.id + "_tailnet");
                if (profiles.isEmpty()) {
                    // With no profiles left, the list and the selection key go together, so no
                    // selected id points at nothing.
                    editor.remove("usb_profile_ids").remove("usb_profile_selected_id");
                } else {
                    // Rebuilds the comma-separated id list in stored order, e.g. ids 1,2,3 after
                    // deleting 2 give "1,3".
                    StringBuilder idBuilder = new StringBuilder();

                    for (UsbProfile profile : (ArrayList<UsbProfile>) profiles) {
                        if (idBuilder.length() > 0) {
                            idBuilder.append(',');
                        }

                        idBuilder.append(profile.id);
                    }

                    editor.putString("usb_profile_ids", idBuilder.toString());
                    // The deleted profile was selected: select its neighbour instead
                    if (selectionChanged) {
                        // Math.min takes the profile that slid into the deleted slot, or the last
                        // one when the deleted was last; e.g. deleting index 2 of three leaves
                        // size 2, so index 1 is selected.
                        editor.putInt("usb_profile_selected_id", ((UsbProfile) profiles.get(Math.min(deleteIndex, profiles.size() - 1))).id);
                    }
                }

                // One apply commits removals, list and selection together, before refreshTask
                // redraws from storage.
                editor.apply();
                owner.refreshTask.run();
                return;
            case 2:
                NetworkListPanel panel = (NetworkListPanel) target;
                Activity activity = panel.activity;
                String blockedSsid = (String) payload;
                // A name rejected by isUsableName skips the store and counts as not unblocked; the
                // panel then gets result 8, while a real removal gives 7.
                boolean unblocked = KeepAliveHelper.isUsableName(blockedSsid) ? KeepAliveHelper.removeFromStringSet(activity, "blocked_ssids", blockedSsid) : false;
                // The same three refreshes as AppStateRefresher.refreshAll, done before the panel
                // hears the outcome.
                SyriViaService.refresh(activity);
                EndpointCoordinator.refresh(activity);
                SyriViaWidget.refreshAllWidgets(activity, true);
                panel.onDecisionResult(blockedSsid, unblocked ? 7 : 8);
                return;
        }

        // Reached for any action other than 0, 1 or 2: the target is the settings screen and the
        // payload the option values shown in the list.
        SettingsActivity settings = (SettingsActivity) target;
        dialog.dismiss();
        // which is the tapped item's index into the payload array.
        String chosen = ((String[]) payload)[which];
        // Anything other than manual or automatic is stored as off, so this path only writes those
        // three values.
        String selected = "manual".equals(chosen) || "automatic".equals(chosen) ? chosen : "off";
        settings.getSharedPreferences("syrivia_prefs", 0).edit().putString("usb_wlan_handover_mode", selected).apply();
        // apply updates the in-memory preferences at once, so the calls below read the new mode
        // before the disk write finishes.
        SyriViaUsbReceiver.applyHandoverMode(settings);
        settings.refreshViews();
    }
}
