/*
 * Adds or removes a redacted diagnostics section in the issue-report text when its checkbox
 * changes. On check, the section is built once, stored in element 0 of the shared cache array, and
 * inserted into the EditText. On uncheck, QueryUtils.removeSection strips the section by its
 * header.
 */
package app.syrivia;

import android.widget.CompoundButton;
import android.widget.EditText;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

public final class DiagnosticsCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    public final IssueReportDialog issueReportDialog;
    public final EditText editText;
    public final String sectionHeader;
    /**
     * One-element array used as a mutable slot, so the built section survives across toggles and
     * is only built on the first check.
     */
    public final String[] sectionCache;

    public DiagnosticsCheckListener(IssueReportDialog issueReportDialog, EditText editText, String sectionHeader, String[] sectionCache) {
        this.issueReportDialog = issueReportDialog;
        this.editText = editText;
        this.sectionHeader = sectionHeader;
        this.sectionCache = sectionCache;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        IssueReportDialog issueReportDialog = this.issueReportDialog;
        EditText editText = this.editText;
        String text = editText.getText().toString();
        String header = this.sectionHeader;
        if (isChecked) {
            // The header framed by blank lines marks the section as already present. In that case
            // nothing is inserted, and because isChecked is true the removal branch below is
            // skipped as well.
            if (!text.contains("\n\n" + header + "\n\n")) {
                String[] cache = this.sectionCache;
                if (cache[0] == null) {
                    SettingsActivity settingsActivity = issueReportDialog.activity;
                    String heading = settingsActivity.getString(R.string.issue_report_diagnostics_section);
                    DiagnosticInfo info = Analytics.getDiagnosticInfo(settingsActivity);
                    String diagnostics;
                    if (info == null) {
                        diagnostics = Analytics.getDiagnosticsText(settingsActivity);
                    } else {
                        // Structured info is preferred: section 128 is decoded and formatted, and
                        // the plain diagnostics text is used only when no DiagnosticInfo is
                        // returned.
                        diagnostics = Analytics.formatLines(Analytics.decode(info.getSection(128)));
                    }
                    // Redact network identifiers line by line
                    String redacted;
                    if (diagnostics != null && !diagnostics.isEmpty()) {
                        StringBuilder builder = new StringBuilder(diagnostics.length());
                        // The -1 limit keeps trailing empty strings, so joining the items with one
                        // newline between them rebuilds the same line layout; "a\n\nb" splits into
                        // three items and rejoins unchanged apart from redaction.
                        String[] lines = diagnostics.split("\\n", -1);
                        for (int i = 0; i < lines.length; i++) {
                            if (i > 0) {
                                builder.append('\n');
                            }
                            String line = lines[i];
                            // Empty lines are copied as they are. Non-empty lines go through
                            // Analytics.redact and then each of the four QueryUtils patterns in
                            // turn.
                            if (!line.isEmpty()) {
                                line = Analytics.redact(line);
                                line = QueryUtils.hostPattern.matcher(line).replaceAll("host=[REDACTED]");
                                line = QueryUtils.portPattern.matcher(line).replaceAll("port=[REDACTED]");
                                line = QueryUtils.bssidPattern.matcher(line).replaceAll("bssid=[REDACTED]");
                                line = QueryUtils.ssidPattern.matcher(line).replaceAll("ssid=[REDACTED]");
                            }
                            builder.append(line);
                        }
                        redacted = builder.toString();
                    } else {
                        redacted = Analytics.redact(diagnostics);
                    }
                    cache[0] = heading + "\n\n" + redacted;
                }
                CharSequence charSequence = cache[0];
                // The section goes before the last "## " heading that follows a blank line, or at
                // the end when there is none; "Text\n\n## Steps" becomes "Text\n\n<section>\n\n##
                // Steps".
                int lastIndexOf = text.lastIndexOf("\n\n## ");
                if (lastIndexOf < 0) {
                    text = text + "\n\n" + charSequence;
                } else {
                    text = text.substring(0, lastIndexOf) + "\n\n" + charSequence + text.substring(lastIndexOf);
                }
                editText.setText(text);
                return;
            }
        }
        if (!isChecked) {
            String removeSection = QueryUtils.removeSection(text, header);
            // The field is only reset when removal actually changed the text.
            if (!removeSection.equals(text)) {
                editText.setText(removeSection);
            }
        }
    }
}
