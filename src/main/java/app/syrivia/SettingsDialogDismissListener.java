/*
 * Keeps SettingsActivity's dialog fields in step with dismissals, so checks such as isShowing see
 * null after that dialog closes.
 */
package app.syrivia;

import android.content.DialogInterface;

import de.elvinex.syrivia.SettingsActivity;

/**
 * Action 0 tracks permissionHelpDialog, 1 choiceDialog and others languageDialog. A field is cleared
 * only while it holds the dismissed dialog, so a replacement survives.
 */
public final class SettingsDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final SettingsActivity owner;

    public SettingsDialogDismissListener(SettingsActivity owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                if (this.owner.permissionHelpDialog == dialog) {
                    this.owner.permissionHelpDialog = null;
                }

                return;
            case 1:
                if (this.owner.choiceDialog == dialog) {
                    this.owner.choiceDialog = null;
                }

                return;
            default:
                // LanguageMenuItemListener attaches action 2, which lands in this branch.
                if (this.owner.languageDialog == dialog) {
                    this.owner.languageDialog = null;
                }

                return;
        }
    }
}
