/*
 * Builds the USB profile dialogs for the settings screen. In switch mode with saved profiles,
 * showProfileDialog lists each profile as a radio row with edit and delete buttons; in every other
 * case it opens an empty create form through showEditDialog. showEditDialog fills the form from a
 * profile and then from any non-null override strings. It keeps the dialog, the edited profile id
 * and the four inputs in fields so the listeners built here can reach them afterwards.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

import java.util.ArrayList;

public final class UsbProfileDialogs {
    public final SettingsActivity activity;
    public final SettingsRefreshTask refreshTask;
    /**
     * editDialog and switchDialog point to the most recently built dialog of each kind and are
     * reassigned on every show.
     */
    public AlertDialog editDialog;
    public AlertDialog switchDialog;
    public AlertDialog confirmDialog;
    /**
     * Id of the profile in the edit form, or null when the form creates a new profile.
     */
    public Integer editingProfileId;
    /**
     * The four inputs of the last edit form, replaced together with editDialog.
     */
    public EditText nameInput;
    public EditText ipInput;
    public EditText hostnameInput;
    public EditText remoteHostInput;

    public UsbProfileDialogs(SettingsActivity settingsActivity, SettingsRefreshTask settingsRefreshTask) {
        this.activity = settingsActivity;
        this.refreshTask = settingsRefreshTask;
    }

    /**
     * Builds a single-line input with the given hint resource.
     */
    public final EditText createInput(int hintRes) {
        EditText editText = new EditText(this.activity);
        editText.setHint(hintRes);
        editText.setSingleLine(true);
        return editText;
    }

    public final void showProfileDialog(String mode) {
        final SettingsActivity settingsActivity = this.activity;
        // Profiles are loaded again on each call, so the list shows what is currently saved.
        ArrayList profiles = ActivityUtils.loadUsbProfiles(settingsActivity);
        // Switch mode with an empty list, and any other mode string such as create, falls through
        // to the empty edit form at the bottom.
        if ("switch".equals(mode) && !profiles.isEmpty()) {
            UsbProfile activeProfile = ActivityUtils.loadSelectedUsbProfile(settingsActivity);
            LinearLayout profileList = new LinearLayout(settingsActivity);
            profileList.setOrientation(LinearLayout.VERTICAL);
            // Pixel sizes are dp times display density, truncated: at density 2.0 the 20dp side
            // padding is 40px and the 48dp minimum touch size is 96px.
            int padding = (int) (settingsActivity.getResources().getDisplayMetrics().density * 20.0f);
            profileList.setPadding(padding, 0, padding, 0);
            // The one-element array lets listeners created in the loop reach the dialog before it
            // exists; it is filled right after create() and before show().
            final AlertDialog[] alertDialogArr = new AlertDialog[1];
            final int entryPadding = (int) (settingsActivity.getResources().getDisplayMetrics().density * 8.0f);
            for (int i = 0; i < profiles.size(); i++) {
                final UsbProfile usbProfile = (UsbProfile) profiles.get(i);
                int minTouchSize = (int) (settingsActivity.getResources().getDisplayMetrics().density * 48.0f);
                LinearLayout textColumn = new LinearLayout(settingsActivity);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                TextView textView = new TextView(settingsActivity);
                textView.setText(usbProfile.name);
                textColumn.addView(textView);
                StringBuilder sb = new StringBuilder();
                UsbProfile.appendPart(sb, usbProfile.ip);
                UsbProfile.appendPart(sb, usbProfile.host);
                UsbProfile.appendPart(sb, usbProfile.tailnet);
                // Once the built text is longer than three characters its first three are dropped;
                // shorter text is kept whole, and an empty result adds no details line.
                String details = sb.length() > 3 ? sb.substring(3) : sb.toString();
                if (!details.isEmpty()) {
                    TextView detailsView = new TextView(settingsActivity);
                    detailsView.setText(details);
                    textColumn.addView(detailsView);
                }
                // Width 0 with weight 1 gives the text column the row's remaining width beside the
                // radio button; -2 is WRAP_CONTENT height.
                textColumn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                RadioButton radioButton = new RadioButton(settingsActivity);
                radioButton.setContentDescription(usbProfile.describe());
                // Profiles are matched by id, so only the saved selection is checked; with no
                // selection every radio button stays unchecked.
                radioButton.setChecked(activeProfile != null && activeProfile.id == usbProfile.id);
                radioButton.setMinHeight(minTouchSize);
                radioButton.setMinWidth(minTouchSize);
                LinearLayout row = new LinearLayout(settingsActivity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(minTouchSize);
                // The row and its radio button share one listener, so tapping anywhere on the row
                // acts like tapping the button.
                ProfileActionClickListener profileActionClickListener = new ProfileActionClickListener(this, usbProfile, alertDialogArr);
                row.setOnClickListener(profileActionClickListener);
                radioButton.setOnClickListener(profileActionClickListener);
                row.addView(radioButton);
                row.addView(textColumn);
                LinearLayout buttonRow = new LinearLayout(settingsActivity);
                // Gravity.END puts the edit and delete buttons at the trailing edge.
                buttonRow.setGravity(Gravity.END);
                Button button = new Button(settingsActivity, null, 0, R.style.Widget_SyriVia_Button_Secondary);
                button.setText(R.string.usb_profile_edit_button);
                button.setContentDescription(settingsActivity.getString(R.string.usb_profile_edit_action_accessibility, new Object[]{usbProfile.name}));
                button.setMinHeight(minTouchSize);
                // Edit and delete use the same listener class with kinds 1 and 2, and each
                // receives the shared dialog holder.
                button.setOnClickListener(new ProfileActionClickListener(this, alertDialogArr, usbProfile, 1));
                Button button2 = new Button(settingsActivity, null, 0, R.style.Widget_SyriVia_Button_Secondary);
                button2.setText(R.string.usb_profile_delete_button);
                button2.setContentDescription(settingsActivity.getString(R.string.usb_profile_delete_action_accessibility, new Object[]{usbProfile.name}));
                button2.setMinHeight(minTouchSize);
                button2.setOnClickListener(new ProfileActionClickListener(this, alertDialogArr, usbProfile, 2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                // The end margin leaves 8dp between edit and delete, on the right in left-to-right
                // layouts and on the left in right-to-left ones.
                layoutParams.setMarginEnd(Math.round(settingsActivity.getResources().getDisplayMetrics().density * 8.0f));
                buttonRow.addView(button, layoutParams);
                buttonRow.addView(button2);
                LinearLayout entry = new LinearLayout(settingsActivity);
                entry.setOrientation(LinearLayout.VERTICAL);
                entry.setPadding(0, entryPadding, 0, entryPadding);
                entry.addView(row);
                entry.addView(buttonRow);
                profileList.addView(entry);
            }
            ScrollView scrollView = new ScrollView(settingsActivity);
            scrollView.addView(profileList);
            // The new-profile button goes to DialogClickListener kind 1; cancel has no listener
            // and just closes the dialog.
            AlertDialog create = new AlertDialog.Builder(settingsActivity).setTitle(R.string.usb_profile_switch_title).setView(scrollView).setPositiveButton(R.string.usb_profile_new_button, new DialogClickListener(this, 1)).setNegativeButton(android.R.string.cancel, null).create();
            alertDialogArr[0] = create;
            this.switchDialog = create;
            create.setOnDismissListener(new DialogDismissListener(this, 1));
            create.show();
            return;
        }
        // Every argument is null: there is no profile to edit and no overrides, so the form starts
        // empty with the create title.
        showEditDialog(null, null, null, null, null);
    }

    public final void showEditDialog(UsbProfile usbProfile, String name, String ip, String hostname, String remoteHost) {
        SettingsActivity settingsActivity = this.activity;
        ScrollView scrollView = new ScrollView(settingsActivity);
        LinearLayout form = new LinearLayout(settingsActivity);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (settingsActivity.getResources().getDisplayMetrics().density * 20.0f);
        form.setPadding(padding, 0, padding, 0);
        EditText nameText = createInput(R.string.usb_profile_name_hint);
        EditText ipText = createInput(R.string.usb_profile_ip_hint);
        EditText hostnameText = createInput(R.string.usb_profile_hostname_hint);
        EditText remoteHostText = createInput(R.string.usb_profile_remote_host_hint);
        // Profile values are set first and any non-null override then replaces its field, so
        // passed-in text wins over the saved profile.
        if (usbProfile != null) {
            nameText.setText(usbProfile.name);
            ipText.setText(usbProfile.ip);
            hostnameText.setText(usbProfile.host);
            remoteHostText.setText(usbProfile.tailnet);
        }
        if (name != null) {
            nameText.setText(name);
        }
        if (ip != null) {
            ipText.setText(ip);
        }
        if (hostname != null) {
            hostnameText.setText(hostname);
        }
        if (remoteHost != null) {
            remoteHostText.setText(remoteHost);
        }
        form.addView(nameText);
        form.addView(ipText);
        form.addView(hostnameText);
        form.addView(remoteHostText);
        scrollView.addView(form);
        AlertDialog create2 = new AlertDialog.Builder(settingsActivity).setTitle(usbProfile == null ? R.string.usb_profile_create_title : R.string.usb_profile_edit_title).setView(scrollView).setPositiveButton(R.string.usb_profile_save_button, null).setNegativeButton(android.R.string.cancel, null).create();
        this.editDialog = create2;
        // A null id marks a new profile; a boxed id records which profile the form edits.
        this.editingProfileId = usbProfile != null ? Integer.valueOf(usbProfile.id) : null;
        this.nameInput = nameText;
        this.ipInput = ipText;
        this.hostnameInput = hostnameText;
        this.remoteHostInput = remoteHostText;
        create2.setOnDismissListener(new DialogDismissListener(this, 0));
        // The show listener receives the profile, the dialog and the four inputs directly.
        create2.setOnShowListener(new ProfileDialogShowListener(usbProfile, this, create2, nameText, ipText, hostnameText, remoteHostText));
        create2.show();
    }
}
