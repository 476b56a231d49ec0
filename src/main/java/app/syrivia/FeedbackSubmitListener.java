/*
 * Handles the report dialog's submit button by finalizing the draft text, copying it to the
 * clipboard, and then building a feedback URL that is passed to the dialog's settings consumer. If
 * the clipboard copy fails, a failure toast is shown and no URL is built, so the URL step depends
 * on the copy succeeding.
 */
package app.syrivia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.elvinex.syrivia.R;

public final class FeedbackSubmitListener implements android.view.View.OnClickListener {

    public final IssueReportDialog issueReportDialog;
    public final CheckBox includeDiagnosticsBox;
    public final EditText reportText;
    public final String diagnosticsHeader;
    public final TextView statusView;

    public FeedbackSubmitListener(IssueReportDialog issueReportDialog, CheckBox includeDiagnosticsBox, EditText reportText, String diagnosticsHeader, TextView statusView) {
        this.issueReportDialog = issueReportDialog;
        this.includeDiagnosticsBox = includeDiagnosticsBox;
        this.reportText = reportText;
        this.diagnosticsHeader = diagnosticsHeader;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        IssueReportDialog issueReportDialog = this.issueReportDialog;
        Context context = issueReportDialog.activity;
        boolean checked = this.includeDiagnosticsBox.isChecked();
        EditText reportText = this.reportText;
        // With diagnostics unchecked, the section under diagnosticsHeader is stripped from the
        // field itself, so neither the copied text nor the visible draft contains it.
        if (!checked) {
            reportText.setText(QueryUtils.removeSection(reportText.getText().toString(), this.diagnosticsHeader));
        }
        String text = reportText.getText().toString();
        try {
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                throw new IllegalStateException("Clipboard unavailable");
            }
            ClipData clip = ClipData.newPlainText(context.getString(R.string.issue_report_title), text);
            // Mark the copied report as sensitive content
            PersistableBundle extras = new PersistableBundle();
            // This extra flags the clip as sensitive, so newer Android versions can hide its
            // content in clipboard previews.
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
            clipboard.setPrimaryClip(clip);
            // Android 13 and later show their own clipboard confirmation, so the toast is only
            // shown up to API 32.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Toast.makeText(context, R.string.feedback_draft_copied, Toast.LENGTH_LONG).show();
            }
        } catch (RuntimeException e) {
            Toast.makeText(context, R.string.feedback_copy_failed, Toast.LENGTH_LONG).show();
            return;
        }
        this.statusView.setText(R.string.feedback_draft_copied);
        AdapterView<?> typeSpinner = issueReportDialog.typeSpinner;
        int position;
        if (typeSpinner == null) {
            position = 0;
        } else {
            position = typeSpinner.getSelectedItemPosition();
        }
        String selectedType;
        // Positions 0 to 3 index FEEDBACK_TYPES. A missing spinner counts as position 0, and -1
        // (nothing selected) or any larger position becomes "other".
        if (position >= 0 && position < 4) {
            selectedType = IssueReportDialog.FEEDBACK_TYPES[position];
        } else {
            selectedType = "other";
        }
        String appVersion = "";
        // If the package lookup fails, appVersion stays empty.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        String deviceInfo = Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        // Only bug, translation and suggestion pass through; any other type name is sent as
        // "other".
        String issueType = "bug".equals(selectedType) || "translation".equals(selectedType) || "suggestion".equals(selectedType) ? selectedType : "other";
        Uri.Builder builder = Uri.parse("https://feedback.example/feedback").buildUpon()
                .appendQueryParameter("issueType", issueType);
        // Both values go through QueryUtils.appendFilteredParam, with 100 and 200 as the limit
        // arguments.
        QueryUtils.appendFilteredParam(builder, "appVersion", appVersion, 100);
        QueryUtils.appendFilteredParam(builder, "deviceInfo", deviceInfo, 200);
        String url = builder.build().toString();
        issueReportDialog.settings.accept(url);
    }
}
