/*
 * Routes clicks from several buttons through one class, with the kind fixed at construction
 * deciding how the four untyped objects are cast. Kind 0 shares the issue report text as plain
 * text through a chooser, first stripping the diagnostics section when its checkbox is unticked.
 * Kind 1 mutes each warning whose checkbox is ticked, then closes the dialog, refreshes the
 * warnings and hands the feedback view to focusFeedback. Any other kind flips a settings section
 * between expanded and collapsed.
 */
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
public final class MultiTargetClickListener implements View.OnClickListener {

    /**
     * All fields are final, so a listener performs the same action with the same objects on every
     * click.
     */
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
    public MultiTargetClickListener(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The clicked view v is never read; everything the action needs comes from the fields.
     */
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                IssueReportDialog dialogRef = (IssueReportDialog) target;
                EditText editText = (EditText) first;
                CheckBox includeDiagnostics = (CheckBox) second;
                // The activity comes from the dialog and is used both for the strings and for
                // starting the chooser.
                final SettingsActivity activity = dialogRef.activity;
                String text = editText.getText().toString();
                // The title of the diagnostics section is taken from third and passed to
                // QueryUtils.removeSection.
                if (!includeDiagnostics.isChecked()) {
                    // Drop the diagnostics section from the text before sharing it.
                    text = QueryUtils.removeSection(text, (String) third);
                    // Writing the trimmed text back keeps the preview identical to what is shared.
                    editText.setText(text);
                }
                // The subject comes from issue_report_title, and the body is the text after any
                // trimming.
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.issue_report_title))
                        .putExtra(Intent.EXTRA_TEXT, text);
                // Wrapping the intent in a chooser shows the app picker on each share, with
                // settings_issue_report_share as the picker title.
                activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.settings_issue_report_share)));
                break;
            }
            case 1: {
                final MainActivity activity = (MainActivity) target;
                // Throws NullPointerException right away if the activity is null.
                activity.getClass();
                // These casts are unchecked, so a list with the wrong element type fails only when
                // an element is used inside the loop.
                ArrayList<MenuFeature> fixApps = (ArrayList<MenuFeature>) first;
                ArrayList<CheckBox> fixBoxes = (ArrayList<CheckBox>) second;
                // The two lists are index-aligned: checkbox i belongs to app i, and fixBoxes must
                // be at least as long as fixApps.
                for (int i = 0; i < fixApps.size(); i++) {
                    if (fixBoxes.get(i).isChecked()) {
                        // Unticked boxes are skipped. Example: with apps [NOTIFICATIONS_BLOCKED,
                        // BATTERY_RESTRICTED] and boxes [ticked, unticked], only
                        // NOTIFICATIONS_BLOCKED is muted.
                        activity.muteWarning(fixApps.get(i));
                    }
                }
                ((AlertDialog) third).dismiss();
                // The warnings refresh after all fixes are applied, so they show the result of
                // every ticked fix.
                activity.refreshWarnings();
                // The view is looked up only after refreshWarnings has run, and focusFeedback
                // receives whatever findViewById returns.
                View limitView = activity.findViewById(R.id.warning_feedback_text);
                MainActivity.focusFeedback(limitView);
                break;
            }
            default: {
                final SettingsActivity activity = (SettingsActivity) target;
                activity.getClass();
                View headerView = (View) first;
                View bodyView = (View) second;
                TextView chevronView = (TextView) third;
                // GONE and INVISIBLE both count as collapsed, so either state expands on click.
                final boolean willExpand = bodyView.getVisibility() != View.VISIBLE;
                // The target state goes in explicitly. Example: a VISIBLE body gives willExpand
                // false, so the section collapses.
                SettingsActivity.toggleSection(activity, headerView, bodyView, chevronView, willExpand);
                break;
            }
        }
    }
}
