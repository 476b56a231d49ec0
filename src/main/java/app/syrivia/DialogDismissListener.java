/*
 * Clears UsbProfileDialogs references when its dialogs close, so the owner sees null for any
 * dialog that is no longer open.
 */
package app.syrivia;

import android.content.DialogInterface;

/**
 * Action 0 clears all profile-editor state when the editor closes. Action 1 clears switchDialog,
 * and any other action clears confirmDialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final UsbProfileDialogs owner;

    public DialogDismissListener(UsbProfileDialogs owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                // Unlike the other cases this clears without an identity check, so the editor
                // fields are dropped whatever dialog triggered it.
                this.owner.editDialog = null;
                this.owner.editingProfileId = null;
                this.owner.nameInput = null;
                this.owner.ipInput = null;
                this.owner.hostnameInput = null;
                this.owner.remoteHostInput = null;
                return;
            case 1:
                // Identity check: if switchDialog was already set to a newer dialog before this
                // dismiss arrived, that dialog is kept.
                if (this.owner.switchDialog == dialog) {
                    this.owner.switchDialog = null;
                }

                return;
            default:
                // Same guard for confirmDialog, which ProfileActionClickListener sets for the
                // delete confirmation.
                if (this.owner.confirmDialog == dialog) {
                    this.owner.confirmDialog = null;
                }

                return;
        }
    }
}
