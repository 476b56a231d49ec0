/*
 * Builds and shows the preview dialog for issue reports and general feedback, and wires the three
 * settings buttons that lead to it. The constructor attaches a shared ReportClickListener to each
 * button, told apart by kind 0, 1 or 2. show() assembles the form (a type spinner, a diagnostics
 * checkbox and an editable preview), fills the preview with a report body built from package,
 * locale and device values, then creates the dialog. It stores the preview, checkbox, spinner and
 * dialog in fields before attaching the dismiss and show listeners, all of which receive this
 * instance.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

/**
 * Owns the issue/feedback report: the buttons that open it, the preview dialog, the report body it previews and the
 * diagnostics toggle.
 */
public final class IssueReportDialog {

    /**
     * The last four fields below are null until the first show() call, and each later call
     * replaces them with the new dialog's views.
     */
    public final SettingsActivity activity;
    public final SettingsConsumer settings;
    public AlertDialog dialog;
    public EditText previewText;
    public CheckBox includeDiagnosticsBox;

    // Stored codes of the feedback types, in the spinner's order.
    public static final String[] FEEDBACK_TYPES = {"bug", "translation", "suggestion", "other"};

    /**
     * Set near the end of show(), so it holds the spinner of the most recently built dialog.
     */
    public Spinner typeSpinner;

    public IssueReportDialog(SettingsActivity activity, SettingsConsumer settings) {
        this.activity = activity;
        this.settings = settings;

        // clang-format off
        activity.findViewById(R.id.settings_diagnostics_export).setOnClickListener(new ReportClickListener(this, 0));
        // All three buttons use one listener class and differ only by the kind number passed in.
        activity.findViewById(R.id.settings_issue_report).setOnClickListener(new ReportClickListener(this, 1));
        activity.findViewById(R.id.settings_general_feedback).setOnClickListener(new ReportClickListener(this, 2));
        // clang-format on
    }

    /**
     * Shows the preview dialog for an issue report, or for general feedback when {@code isFeedback} is set.
     */
    public void show(String preloadText, boolean includeDiagnostics, String feedbackType, boolean isFeedback) {
        SettingsActivity a = activity;
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Twenty density-independent pixels in physical pixels, truncated; at density 2.0 this is
        // 40 px, reused for the side padding and the preview's inner padding.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, 0);

        TextView desc = new TextView(a);
        desc.setText(R.string.settings_issue_report_dialog_message);
        desc.setTextSize(13);
        layout.addView(desc);

        TextView typeLabel = new TextView(a);
        typeLabel.setText(R.string.feedback_type);
        layout.addView(typeLabel);
        Spinner typeSpinner = new Spinner(a);
        typeSpinner.setContentDescription(a.getString(R.string.feedback_type));
        String[] typeNames = {
            a.getString(R.string.feedback_type_bug), a.getString(R.string.feedback_type_translation),
            a.getString(R.string.feedback_type_suggestion), a.getString(R.string.feedback_type_other)
        };
        ArrayAdapter<String> typeAdapter =
                new ArrayAdapter<>(a, android.R.layout.simple_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // No break is needed because the codes are distinct, so at most one index matches; a null
        // or unknown feedbackType matches none and leaves the spinner on its first entry, "bug".
        for (int i = 0; i < FEEDBACK_TYPES.length; i++) {
            if (FEEDBACK_TYPES[i].equals(feedbackType)) {
                typeSpinner.setSelection(i);
            }
        }
        layout.addView(typeSpinner);

        CheckBox includeDiag = new CheckBox(a);
        includeDiag.setText(R.string.settings_issue_report_include_diagnostics);
        includeDiag.setContentDescription(
                a.getString(R.string.settings_issue_report_include_diagnostics));
        layout.addView(includeDiag);

        // The preview body is an EditText inside a bounded ScrollView, so a long report is scanned by
        // scrolling inside a fixed block.
        ScrollView body = new ScrollView(a);
        body.setFillViewport(true);
        body.setScrollbarFadingEnabled(false);
        // The body is a fixed 280 dp tall (560 px at density 2.0) with an 8 dp top margin,
        // whatever the length of the report.
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (280 * a.getResources().getDisplayMetrics().density));
        bodyLp.topMargin = (int) (8 * a.getResources().getDisplayMetrics().density);
        body.setLayoutParams(bodyLp);
        EditText preview = new EditText(a);
        preview.setGravity(Gravity.TOP | Gravity.START);
        preview.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        preview.setTextSize(13);
        preview.setBackgroundResource(R.drawable.bg_input);
        preview.setPadding(pad, pad, pad, pad);
        preview.setHint(R.string.settings_issue_report_preview_hint);
        preview.setContentDescription(a.getString(R.string.settings_issue_report_preview));
        body.addView(preview);
        layout.addView(body);

        String report;
        String unavailable = a.getString(R.string.issue_report_unavailable);
        String version = unavailable;
        String versionCode = unavailable;
        // If getPackageInfo throws, both version and versionCode stay as the unavailable text; an
        // empty versionName alone keeps only version at that text while versionCode is still
        // filled.
        try {
            PackageInfo packageInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                version = packageInfo.versionName;
            }
            versionCode = Long.toString(packageInfo.getLongVersionCode());
        } catch (Exception ignore) {
            // Keep generic fallback text on failure.
        }
        // Only the first locale of the configuration is reported, as a language tag such as
        // "en-US"; an empty locale list falls back to the unavailable text.
        String locale = a.getResources().getConfiguration().getLocales().isEmpty()
                ? unavailable
                : a.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        String androidRelease = Build.VERSION.RELEASE;
        if (androidRelease == null || androidRelease.isEmpty()) {
            androidRelease = unavailable;
        }
        String deviceModel = Build.MODEL;
        if (deviceModel == null || deviceModel.isEmpty()) {
            deviceModel = unavailable;
        }
        if (isFeedback) {
            // General feedback: a shorter form that reuses the same version/device values.
            report = a.getString(R.string.feedback_report_body,
                    version,
                    versionCode,
                    androidRelease,
                    Integer.toString(Build.VERSION.SDK_INT),
                    deviceModel);
        } else {
            // The issue body takes thirteen format arguments in a fixed order, so the placeholders
            // in the issue_report_body string must keep that order.
            report = a.getString(
                    R.string.issue_report_body,
                    a.getString(R.string.issue_report_placeholder_problem_type),
                    locale,
                    a.getString(R.string.issue_report_placeholder_expected),
                    a.getString(R.string.issue_report_placeholder_actual),
                    a.getString(R.string.issue_report_placeholder_steps),
                    version,
                    versionCode,
                    androidRelease,
                    Integer.toString(Build.VERSION.SDK_INT),
                    deviceModel,
                    a.getString(R.string.issue_report_placeholder_logs),
                    a.getString(R.string.issue_report_placeholder_screenshots),
                    a.getString(R.string.issue_report_placeholder_notes));
            // Pull each "##" header back to the start of its own line so the report stays well-formed.
            report = report.replaceAll("\\s+##\\s+", "\n## ");
        }
        // A one-element array gives the checkbox listener a mutable slot for the diagnostics
        // section, starting as null.
        final String[] diagSectionHolder = new String[1];
        final String diagSectionHolderTitle = a.getString(R.string.issue_report_diagnostics_section);
        preview.setText(report);
        // Non-null preloaded text replaces the generated report entirely, so the generated version
        // and device values are lost in that case.
        if (preloadText != null) {
            preview.setText(preloadText);
        }
        if (includeDiagnostics) {
            // This runs before the change listener is attached, so checking the box here does not
            // fire DiagnosticsCheckListener.
            includeDiag.setChecked(true);
        }
        // Toggling the checkbox updates the diagnostics section of the preview.
        includeDiag.setOnCheckedChangeListener(
                new DiagnosticsCheckListener(this, preview, diagSectionHolderTitle, diagSectionHolder));

        // The positive and neutral buttons get null listeners, so the builder gives them no action
        // beyond the dialog's default dismiss on click.
        dialog = new AlertDialog.Builder(a)
                .setTitle(R.string.settings_issue_report_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.settings_issue_report_open_feedback, null)
                .setNeutralButton(R.string.settings_issue_report_share, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The fields are assigned before the dismiss and show listeners are attached and before
        // show(), so listeners that read this instance see the new views.
        previewText = preview;
        includeDiagnosticsBox = includeDiag;
        this.typeSpinner = typeSpinner;
        dialog.setOnDismissListener(new DismissClearListener(this, 0));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, includeDiag, preview,
                diagSectionHolderTitle, desc));
        dialog.show();
    }
}
