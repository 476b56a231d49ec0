/*
 * Handles the buttons of a USB profile chooser: select, edit or delete a profile. Each action
 * first dismisses the chooser held in slot 0 of dialogs. Select and delete re-check storage by id,
 * and delete goes through a confirmation whose positive button runs DialogActionListener action 1.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import de.elvinex.syrivia.R;

import java.util.ArrayList;

public final class ProfileActionClickListener implements View.OnClickListener {
    public final int action;
    public final UsbProfileDialogs owner;
    public final UsbProfile profile;
    /**
     * One-element holder read at click time, so slot 0 must hold the chooser before any click
     * arrives.
     */
    public final AlertDialog[] dialogs;

    /**
     * The three-argument form always builds the select action 0.
     */
    public ProfileActionClickListener(UsbProfileDialogs owner, UsbProfile profile, AlertDialog[] dialogs) {
        this.action = 0;
        this.owner = owner;
        this.profile = profile;
        this.dialogs = dialogs;
    }

    public ProfileActionClickListener(UsbProfileDialogs owner, AlertDialog[] dialogs, UsbProfile profile, int action) {
        this.action = action;
        this.owner = owner;
        this.dialogs = dialogs;
        this.profile = profile;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                UsbProfile selected = this.profile;
                Context context = this.owner.activity;
                // Only select the profile if it is still stored
                for (UsbProfile candidate : (ArrayList<UsbProfile>) ActivityUtils.loadUsbProfiles(context)) {
                    if (candidate.id == selected.id) {
                        // Only the id is stored as the selection; the profile's data stays under
                        // its own keys.
                        context.getSharedPreferences("syrivia_prefs", 0).edit().putInt("usb_profile_selected_id", selected.id).apply();
                        break;
                    }
                }

                // The chooser closes and refreshTask runs even when the profile was already gone,
                // leaving the selection unchanged.
                this.dialogs[0].dismiss();
                this.owner.refreshTask.run();
                return;
            case 1:
                this.dialogs[0].dismiss();
                // Opens the editor for this profile once the chooser has closed.
                this.owner.showEditDialog(this.profile, null, null, null, null);
                return;
            default:
                this.dialogs[0].dismiss();
                AlertDialog deleteDialog = (new AlertDialog.Builder(this.owner.activity)).setTitle(R.string.usb_profile_delete_title).setMessage(this.owner.activity.getString(R.string.usb_profile_delete_message, this.profile.name)).setPositiveButton(R.string.usb_profile_delete_button, new DialogActionListener(this.owner, this.profile, 1)).setNegativeButton(android.R.string.cancel, null).create();
                // Kept on the owner so action 2 of DialogDismissListener can clear confirmDialog
                // when this confirmation closes.
                this.owner.confirmDialog = deleteDialog;
                this.owner.confirmDialog.setOnDismissListener(new DialogDismissListener(this.owner, 2));
                this.owner.confirmDialog.show();
                return;
        }
    }
}
