package app.syrivia;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

import java.util.ArrayList;

/**
 * Click listener shared by several buttons. {@link #kind} selects the action: 0 shares the issue report, 1 applies
 * the fixes whose checkboxes are ticked, otherwise a settings section is expanded or collapsed.
 */
public final class ActionClickListener3 implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * What the four objects must be depends on kind. For 0 they are the IssueReportDialog, the
     * EditText, the CheckBox and the diagnostics section title. For 1 they are the MainActivity,
     * the app list, the checkbox list and the AlertDialog. Otherwise they are the
     * SettingsActivity, the header, the body and the chevron TextView. A mismatch throws
     * ClassCastException on click.
     */
    public ActionClickListener3(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View v) {
        Object a = target;
        Object b = first;
        Object c = second;
        Object d = third;
        switch (kind) {
            case 0: {
                IssueReportDialog dialogRef = (IssueReportDialog) a;
                EditText editText = (EditText) b;
                CheckBox diag = (CheckBox) c;
                final SettingsActivity svc = dialogRef.activity;
                String text = editText.getText().toString();
                if (!diag.isChecked()) {
                    // Drop the diagnostics section from the text before sharing it.
                    text = QueryUtils.removeSection(text, (String) d);
                    // Writing the trimmed text back keeps the preview identical to what is shared.
                    editText.setText(text);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, svc.getString(R.string.issue_report_title))
                        .putExtra(Intent.EXTRA_TEXT, text);
                svc.startActivity(Intent.createChooser(shareIntent,
                        svc.getString(R.string.settings_issue_report_share)));
                break;
            }
            case 1: {
                final MainActivity svc = (MainActivity) a;
                // Throws NullPointerException right away if the activity is null.
                svc.getClass();
                ArrayList<MenuFeature> fixApps = (ArrayList<MenuFeature>) b;
                ArrayList<CheckBox> fixBoxes = (ArrayList<CheckBox>) c;
                // The two lists are index-aligned: checkbox i belongs to app i, and fixBoxes must
                // be at least as long as fixApps.
                for (int i = 0; i < fixApps.size(); i++) {
                    if (fixBoxes.get(i).isChecked()) {
                        svc.muteWarning(fixApps.get(i));
                    }
                }
                ((AlertDialog) d).dismiss();
                // The warnings refresh after all fixes are applied, so they show the result of
                // every ticked fix.
                svc.refreshWarnings();
                View limitView = svc.findViewById(R.id.warning_feedback_text);
                MainActivity.updateFeedbackWarning(limitView);
                break;
            }
            default: {
                final SettingsActivity svc = (SettingsActivity) a;
                svc.getClass();
                View headerView = (View) b;
                View bodyView = (View) c;
                TextView chevronView = (TextView) d;
                // GONE and INVISIBLE both count as collapsed, so either state expands on click.
                final boolean willExpand = bodyView.getVisibility() != View.VISIBLE;
                SettingsActivity.toggleSection(svc, headerView, bodyView, chevronView, willExpand);
                break;
            }
        }
    }
}
