/*
 * Handles clicks on the report actions according to type. Type 0 logs a diagnostics_export event
 * and opens a share chooser with the plain diagnostics text. Type 1 opens the issue report dialog
 * preset to "bug", and any other value opens it preset to "suggestion" with its last flag set.
 */
package app.syrivia;

import android.content.Intent;
import android.view.View;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

public final class ReportClickListener implements android.view.View.OnClickListener {

    public final int type;
    public final IssueReportDialog issueReportDialog;

    public ReportClickListener(IssueReportDialog issueReportDialog, int type) {
        this.type = type;
        this.issueReportDialog = issueReportDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                SettingsActivity settingsActivity = this.issueReportDialog.activity;
                Analytics.log(settingsActivity, "diagnostics_export", "settings", "requested", "share_sheet");
                // The chooser wraps a text/plain ACTION_SEND intent, and both the subject and the
                // chooser title come from string resources.
                settingsActivity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", settingsActivity.getString(R.string.settings_diagnostics_export_subject)).putExtra("android.intent.extra.TEXT", Analytics.getDiagnosticsText(settingsActivity)), settingsActivity.getString(R.string.settings_diagnostics_export)));
                return;
            case 1:
                this.issueReportDialog.show(null, false, "bug", false);
                return;
            default:
                this.issueReportDialog.show(null, false, "suggestion", true);
                return;
        }
    }
}
