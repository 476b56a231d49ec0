package app.syrivia;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

import java.util.ArrayList;

/**
 * Builds the USB profile switch and edit dialogs. It keeps the open dialogs, the edited profile id
 * and the input fields in public fields so the listeners it creates can reach them.
 */
public final class UsbProfileDialogs {
    public final SettingsActivity activity;
    public final SettingsRefreshTask refreshTask;
    public AlertDialog editDialog;
    public AlertDialog switchDialog;
    public AlertDialog confirmDialog;
    public Integer editingProfileId;
    public EditText nameInput;
    public EditText ipInput;
    public EditText hostnameInput;
    public EditText remoteHostInput;

    public UsbProfileDialogs(SettingsActivity settingsActivity, SettingsRefreshTask settingsRefreshTask) {
        this.activity = settingsActivity;
        this.refreshTask = settingsRefreshTask;
    }

    public final EditText createInput(int i) {
        EditText editText = new EditText(this.activity);
        editText.setHint(i);
        editText.setSingleLine(true);
        return editText;
    }

    /**
     * Only "switch" with at least one profile shows the list. Any other value, and "switch" with
     * no profiles, opens a blank create dialog.
     */
    public final void showProfileDialog(String str) {
        final SettingsActivity settingsActivity = this.activity;
        ArrayList profiles = ActivityUtils.loadUsbProfiles(settingsActivity);
        if ("switch".equals(str) && !profiles.isEmpty()) {
            UsbProfile activeProfile = ActivityUtils.loadSelectedUsbProfile(settingsActivity);
            LinearLayout linearLayout2 = new LinearLayout(settingsActivity);
            linearLayout2.setOrientation(1);
            // Converts dp to pixels, truncating. For example, density 2.0 gives 40 px.
            int padding = (int) (settingsActivity.getResources().getDisplayMetrics().density * 20.0f);
            linearLayout2.setPadding(padding, 0, padding, 0);
            // The listeners built in the loop need the dialog, which exists only after the loop.
            // This one-slot array is filled once the dialog is created.
            final AlertDialog[] alertDialogArr = new AlertDialog[1];
            final int round = (int) (settingsActivity.getResources().getDisplayMetrics().density * 8.0f);
            for (int i = 0; i < profiles.size(); i++) {
                final UsbProfile usbProfile = (UsbProfile) profiles.get(i);
                // A 48 dp minimum keeps the radio button, row and buttons large enough to tap.
                int round2 = (int) (settingsActivity.getResources().getDisplayMetrics().density * 48.0f);
                LinearLayout linearLayout3 = new LinearLayout(settingsActivity);
                linearLayout3.setOrientation(1);
                TextView textView = new TextView(settingsActivity);
                textView.setText(usbProfile.name);
                linearLayout3.addView(textView);
                StringBuilder sb = new StringBuilder();
                UsbProfile.appendPart(sb, usbProfile.ip);
                UsbProfile.appendPart(sb, usbProfile.host);
                UsbProfile.appendPart(sb, usbProfile.tailnet);
                // Removes the first three characters only when the text is longer than three. The
                // line below appears only when something remains.
                String sb2 = sb.length() > 3 ? sb.substring(3) : sb.toString();
                if (!sb2.isEmpty()) {
                    TextView textView2 = new TextView(settingsActivity);
                    textView2.setText(sb2);
                    linearLayout3.addView(textView2);
                }
                // Width 0 with weight 1 lets the text column take the row width left beside the
                // radio button. -2 is WRAP_CONTENT.
                linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                RadioButton radioButton = new RadioButton(settingsActivity);
                radioButton.setContentDescription(usbProfile.describe());
                // Checked only when ids match. With no active profile, no button is checked.
                radioButton.setChecked(activeProfile != null && activeProfile.id == usbProfile.id);
                radioButton.setMinHeight(round2);
                radioButton.setMinWidth(round2);
                LinearLayout linearLayout4 = new LinearLayout(settingsActivity);
                // 16 is Gravity.CENTER_VERTICAL.
                linearLayout4.setGravity(16);
                linearLayout4.setMinimumHeight(round2);
                // The same listener sits on the row and on the radio button, so tapping either
                // does the same thing.
                ProfileActionClickListener profileActionClickListener = new ProfileActionClickListener(this, usbProfile, alertDialogArr);
                linearLayout4.setOnClickListener(profileActionClickListener);
                radioButton.setOnClickListener(profileActionClickListener);
                linearLayout4.addView(radioButton);
                linearLayout4.addView(linearLayout3);
                LinearLayout linearLayout5 = new LinearLayout(settingsActivity);
                // 8388613 is Gravity.END, which puts the edit and delete buttons at the trailing
                // edge.
                linearLayout5.setGravity(8388613);
                Button button = new Button(settingsActivity, null, 0, R.style.Widget_SyriVia_Button_Secondary);
                button.setText(R.string.usb_profile_edit_button);
                button.setContentDescription(settingsActivity.getString(R.string.usb_profile_edit_action_accessibility, new Object[]{usbProfile.name}));
                button.setMinHeight(round2);
                button.setOnClickListener(new ProfileActionClickListener(this, alertDialogArr, usbProfile, 1));
                Button button2 = new Button(settingsActivity, null, 0, R.style.Widget_SyriVia_Button_Secondary);
                button2.setText(R.string.usb_profile_delete_button);
                button2.setContentDescription(settingsActivity.getString(R.string.usb_profile_delete_action_accessibility, new Object[]{usbProfile.name}));
                button2.setMinHeight(round2);
                button2.setOnClickListener(new ProfileActionClickListener(this, alertDialogArr, usbProfile, 2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                // This margin uses Math.round while the paddings truncate. At density 1.33, for
                // example, 8 dp gives 11 px here but 10 px there.
                layoutParams.setMarginEnd(Math.round(settingsActivity.getResources().getDisplayMetrics().density * 8.0f));
                linearLayout5.addView(button, layoutParams);
                linearLayout5.addView(button2);
                LinearLayout linearLayout6 = new LinearLayout(settingsActivity);
                linearLayout6.setOrientation(1);
                linearLayout6.setPadding(0, round, 0, round);
                linearLayout6.addView(linearLayout4);
                linearLayout6.addView(linearLayout5);
                linearLayout2.addView(linearLayout6);
            }
            ScrollView scrollView = new ScrollView(settingsActivity);
            scrollView.addView(linearLayout2);
            AlertDialog create = new AlertDialog.Builder(settingsActivity).setTitle(R.string.usb_profile_switch_title).setView(scrollView).setPositiveButton(R.string.usb_profile_new_button, new DialogClickListener(this, 1)).setNegativeButton(android.R.string.cancel, null).create();
            // Fills the slot the row listeners read. This must happen before show, so no click can
            // find it empty.
            alertDialogArr[0] = create;
            this.switchDialog = create;
            create.setOnDismissListener(new DialogDismissListener(this, 1));
            create.show();
            return;
        }
        showEditDialog(null, null, null, null, null);
    }

    /**
     * A null profile means create. Each non-null string overrides the profile's value for its
     * field, so a reopened dialog can keep what was typed.
     */
    public final void showEditDialog(UsbProfile usbProfile, String name, String ip, String hostname, String remoteHost) {
        SettingsActivity settingsActivity = this.activity;
        ScrollView scrollView2 = new ScrollView(settingsActivity);
        LinearLayout linearLayout7 = new LinearLayout(settingsActivity);
        linearLayout7.setOrientation(1);
        int round3 = (int) (settingsActivity.getResources().getDisplayMetrics().density * 20.0f);
        linearLayout7.setPadding(round3, 0, round3, 0);
        EditText nameText = createInput(R.string.usb_profile_name_hint);
        EditText ipText = createInput(R.string.usb_profile_ip_hint);
        EditText hostnameText = createInput(R.string.usb_profile_hostname_hint);
        EditText remoteHostText = createInput(R.string.usb_profile_remote_host_hint);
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
        linearLayout7.addView(nameText);
        linearLayout7.addView(ipText);
        linearLayout7.addView(hostnameText);
        linearLayout7.addView(remoteHostText);
        scrollView2.addView(linearLayout7);
        // Save gets no listener here. The dialog and its fields go to ProfileDialogShowListener
        // when the dialog is shown.
        AlertDialog create2 = new AlertDialog.Builder(settingsActivity).setTitle(usbProfile == null ? R.string.usb_profile_create_title : R.string.usb_profile_edit_title).setView(scrollView2).setPositiveButton(R.string.usb_profile_save_button, null).setNegativeButton(android.R.string.cancel, null).create();
        this.editDialog = create2;
        // A null id marks a new profile, and a set id marks an edit of that profile.
        this.editingProfileId = usbProfile != null ? Integer.valueOf(usbProfile.id) : null;
        this.nameInput = nameText;
        this.ipInput = ipText;
        this.hostnameInput = hostnameText;
        this.remoteHostInput = remoteHostText;
        create2.setOnDismissListener(new DialogDismissListener(this, 0));
        create2.setOnShowListener(new ProfileDialogShowListener(usbProfile, this, create2, nameText, ipText, hostnameText, remoteHostText));
        create2.show();
    }
}
