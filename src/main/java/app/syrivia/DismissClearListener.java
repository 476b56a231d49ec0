/*
 * Clears one owner's reference to its dialog when that dialog is dismissed, so the owner does not
 * keep pointing at a closed dialog. The int type fixed at construction decides which class target
 * is cast to. A target of the wrong class for its type throws ClassCastException on dismiss.
 */
package app.syrivia;

import android.content.DialogInterface;

import de.elvinex.syrivia.MainActivity;

/**
 * Clears the owner's dialog reference on dismiss. Types 0 to 4 select the owners shown; any other
 * type means NetworkListPanel.
 */
public final class DismissClearListener implements DialogInterface.OnDismissListener {

    /**
     * 0 means IssueReportDialog, 1 ForceModeDialog, 2 NetworkSettingsPanel, 3
     * RetrySettingsController and 4 MainActivity; every other value means NetworkListPanel.
     */
    public final int type;
    public final Object target;

    public DismissClearListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                IssueReportDialog issueReportDialog = (IssueReportDialog) this.target;
                // Only clears when the dismissed dialog is still the current one, so a late
                // dismiss of a replaced dialog leaves the newer dialog in place.
                if (issueReportDialog.dialog == dialogInterface) {
                    issueReportDialog.dialog = null;
                    // These views belong to the dismissed dialog and are dropped together with it.
                    issueReportDialog.previewText = null;
                    issueReportDialog.includeDiagnosticsBox = null;
                    issueReportDialog.typeSpinner = null;
                }
                return;
            case 1:
                ForceModeDialog forceModeDialog = (ForceModeDialog) this.target;
                // The same identity check as in case 0 applies, so the dismiss of a dialog that
                // has already been replaced leaves the newer one in place.
                if (forceModeDialog.dialog == dialogInterface) {
                    forceModeDialog.dialog = null;
                    return;
                }
                return;
            case 2:
                NetworkSettingsPanel networkSettingsPanel = (NetworkSettingsPanel) this.target;
                // For NetworkSettingsPanel only backgroundDialog is watched.
                if (networkSettingsPanel.backgroundDialog == dialogInterface) {
                    networkSettingsPanel.backgroundDialog = null;
                    return;
                }
                return;
            case 3:
                RetrySettingsController retrySettingsController = (RetrySettingsController) this.target;
                if (retrySettingsController.dialog == dialogInterface) {
                    retrySettingsController.dialog = null;
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity = (MainActivity) this.target;
                // MainActivity's activeDialog is cleared only when it is this very dialog.
                if (mainActivity.activeDialog == dialogInterface) {
                    mainActivity.activeDialog = null;
                    return;
                }
                return;
            default:
                // Unknown type values also land here, so they must come with a NetworkListPanel
                // target.
                NetworkListPanel networkListPanel = (NetworkListPanel) this.target;
                if (networkListPanel.dialog == dialogInterface) {
                    networkListPanel.dialog = null;
                    return;
                }
                return;
        }
    }
}
