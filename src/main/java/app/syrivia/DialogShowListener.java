/*
 * Attaches the issue report's button handlers once the dialog is shown: the positive button gets a
 * FeedbackSubmitListener and the neutral button a MultiTargetClickListener with type 0. Both
 * handlers receive the same checkbox, text field and section header, so they act on one shared
 * report draft.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {

    public final IssueReportDialog issueReportDialog;
    public final AlertDialog alertDialog;
    public final CheckBox checkBox;
    public final EditText editText;
    public final String sectionHeader;
    public final TextView statusView;

    public DialogShowListener(IssueReportDialog issueReportDialog, AlertDialog alertDialog, CheckBox checkBox, EditText editText, String sectionHeader, TextView statusView) {
        this.issueReportDialog = issueReportDialog;
        this.alertDialog = alertDialog;
        this.checkBox = checkBox;
        this.editText = editText;
        this.sectionHeader = sectionHeader;
        this.statusView = statusView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        IssueReportDialog issueReportDialog = this.issueReportDialog;
        AlertDialog alertDialog = this.alertDialog;
        // Listeners set directly on the button views do not dismiss the dialog, unlike the
        // builder's click handlers.
        View button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        CheckBox checkBox = this.checkBox;
        EditText editText = this.editText;
        TextView textView = this.statusView;
        String header = this.sectionHeader;
        button.setOnClickListener(new FeedbackSubmitListener(issueReportDialog, checkBox, editText, header, textView));
        // Unlike the positive button, this handler is not given the status view.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new MultiTargetClickListener(issueReportDialog, editText, checkBox, header, 0));
    }
}
