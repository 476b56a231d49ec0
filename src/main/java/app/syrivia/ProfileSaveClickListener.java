/*
 * Validates and saves the USB profile editor. A blank name keeps the dialog open with an error. A
 * new profile takes the next id, is appended to the id list and becomes selected; an existing one
 * is overwritten only while it is still stored. On success the dialog closes and the owner's
 * refreshTask runs.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import de.elvinex.syrivia.R;

public final class ProfileSaveClickListener implements View.OnClickListener {
    public final UsbProfileDialogs owner;
    public final EditText nameField;
    public final UsbProfile profile;
    public final EditText ipField;
    public final EditText hostField;
    public final EditText tailnetField;
    public final AlertDialog dialog;

    public ProfileSaveClickListener(UsbProfile profile, UsbProfileDialogs owner, AlertDialog dialog, EditText nameField, EditText ipField, EditText hostField, EditText tailnetField) {
        this.owner = owner;
        this.nameField = nameField;
        this.profile = profile;
        this.ipField = ipField;
        this.hostField = hostField;
        this.tailnetField = tailnetField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        UsbProfileDialogs owner = this.owner;
        EditText nameField = this.nameField;
        Context context = owner.activity;
        // trim makes a name of only whitespace count as empty.
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(context.getString(R.string.usb_profile_name_required));
            return;
        }

        // Raw text is read here; normalize is applied to each field when the profile is built.
        String name = nameField.getText().toString();
        String ip = this.ipField.getText().toString();
        String host = this.hostField.getText().toString();
        String tailnet = this.tailnetField.getText().toString();
        if (this.profile == null) {
            // New profile: take the next free id and select it
            SharedPreferences prefs = context.getSharedPreferences("syrivia_prefs", 0);
            // next_id is set past each id handed out, so this path never reuses a deleted id.
            int id = prefs.getInt("usb_profile_next_id", 1);
            ActivityUtils.saveUsbProfile(prefs, new UsbProfile(id, ActivityUtils.normalize(name), ActivityUtils.normalize(ip), ActivityUtils.normalize(host), ActivityUtils.normalize(tailnet)));
            // Appends to the comma list, e.g. "1,3" with id 4 becomes "1,3,4"; an empty list
            // becomes just "4".
            String ids = prefs.getString("usb_profile_ids", "");
            prefs.edit()
                    .putString("usb_profile_ids", ids.isEmpty() ? String.valueOf(id) : ids + "," + id)
                    .putInt("usb_profile_next_id", id + 1).putInt("usb_profile_selected_id", id).apply();
        } else {
            String normalizedName = ActivityUtils.normalize(name);
            UsbProfile updated = null;
            // A name that normalizes to empty is treated like a missing name.
            if (!normalizedName.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences("syrivia_prefs", 0);
                int id = this.profile.id;
                // Only overwrite a profile that still exists
                if (ActivityUtils.findUsbProfile(context, id) != null) {
                    updated = new UsbProfile(id, normalizedName, ActivityUtils.normalize(ip), ActivityUtils.normalize(host), ActivityUtils.normalize(tailnet));
                    ActivityUtils.saveUsbProfile(prefs, updated);
                }
            }

            // Reached for an empty normalized name and for a profile no longer in storage; either
            // way the dialog stays open.
            if (updated == null) {
                nameField.setError(context.getString(R.string.usb_profile_name_required));
                return;
            }
        }

        // Only reached after a successful save.
        this.dialog.dismiss();
        owner.refreshTask.run();
    }
}
