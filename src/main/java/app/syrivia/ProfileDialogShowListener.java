/*
 * Attaches the save logic to a profile edit dialog once it is shown, handing the same profile,
 * owner, dialog and four input fields to a ProfileSaveClickListener.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
    public final UsbProfileDialogs owner;
    public final AlertDialog dialog;
    public final EditText nameField;
    /**
     * Null means the dialog creates a new profile rather than editing one.
     */
    public final UsbProfile profile;
    public final EditText ipField;
    public final EditText hostField;
    public final EditText tailnetField;

    public ProfileDialogShowListener(UsbProfile profile, UsbProfileDialogs owner, AlertDialog dialog, EditText nameField, EditText ipField, EditText hostField, EditText tailnetField) {
        this.owner = owner;
        this.dialog = dialog;
        this.nameField = nameField;
        this.profile = profile;
        this.ipField = ipField;
        this.hostField = hostField;
        this.tailnetField = tailnetField;
    }

    /**
     * AlertDialog.getButton returns null until the dialog is shown, so the positive button can
     * only be rewired here.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replace the positive button's handler so invalid input keeps the dialog open
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ProfileSaveClickListener(this.profile, this.owner, this.dialog, this.nameField, this.ipField, this.hostField, this.tailnetField));
    }
}
