package de.elvinex.syrivia;

import app.syrivia.ChoiceKeys;
import app.syrivia.KeepAliveHelper;
import app.syrivia.ReportHistoryEntry;
import app.syrivia.PrefsHelper;
import app.syrivia.ReportHistoryButtonListener;
import app.syrivia.SwitchRunnable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportHistoryActivity extends Activity {

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_history);
        KeepAliveHelper.applyWindowInsets(
                getWindow(),
                findViewById(R.id.header_bar),
                findViewById(R.id.report_history_scroll));

        findViewById(R.id.btn_back).setOnClickListener(new ReportHistoryButtonListener(this, 0));
        findViewById(R.id.report_history_clear).setOnClickListener(new ReportHistoryButtonListener(this, 1));
        PrefsHelper.bindPrivacyToggle(this, new SwitchRunnable(this, 8));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both run on every resume, so changes made while away, such as privacy mode or new
        // reports, show up.
        PrefsHelper.updatePrivacyToggle(this);
        renderHistory();
    }

    public final void renderHistory() {
        List<ReportHistoryEntry> entries;
        // Load and reverse share the lock on PrefsHelper.class, so other code synchronized on that
        // class cannot interleave with them.
        synchronized (PrefsHelper.class) {
            entries = PrefsHelper.loadReportHistory(this);
            Collections.reverse(entries);
        }
        LinearLayout rows = findViewById(R.id.report_history_rows);
        // Rows are rebuilt from scratch on each resume. Without clearing, every entry would be
        // appended again.
        rows.removeAllViews();
        // Empty history shows the placeholder and hides the clear button. Otherwise the reverse
        // applies.
        findViewById(R.id.report_history_empty).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.report_history_clear).setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);

        boolean privacyMode = PrefsHelper.isPrivacyModeEnabled(this);
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        // The skeleton follows the device 12/24-hour setting. getBestDateTimePattern then orders
        // its fields for the locale.
        String skeleton = DateFormat.is24HourFormat(this)
                ? "EEEHHmmss" : "EEEhhmmssa";
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale);
        // This is 10 dp in pixels, truncated, so density 2.75 gives 27.
        int rowPadding = (int) (10 * getResources().getDisplayMetrics().density);

        for (ReportHistoryEntry entry : entries) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, rowPadding, 0, rowPadding);

            TextView headline = new TextView(this);
            String event;
            // 0: endpoint found, 1: endpoint lost, 3: unregister, anything else: report
            switch (ChoiceKeys.ordinal(entry.level)) {
                case 0:
                    event = getString(R.string.report_history_event_endpoint_found);
                    break;
                case 1:
                    event = getString(R.string.report_history_event_endpoint_lost);
                    break;
                case 3:
                    event = getString(entry.success
                            ? R.string.report_history_event_unregister_ok
                            : R.string.report_history_event_unregister_failed);
                    break;
                default:
                    event = getString(entry.success
                            ? R.string.report_history_event_report_ok
                            : R.string.report_history_event_report_failed);
                    break;
            }
            headline.setText(format.format(new Date(entry.time)) + " · " + event);
            // Successful entries are yellow and failed ones red.
            headline.setTextColor(getColor(entry.success ? R.color.text_yellow : R.color.link_red));
            headline.setTextSize(15);
            headline.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            row.addView(headline);

            List<String> parts = new ArrayList<>();
            if (!entry.endpoint.isEmpty()) {
                String hostPort = entry.endpoint;
                // Only the displayed string is masked; entry.endpoint keeps its stored value.
                if (privacyMode) {
                    hostPort = PrefsHelper.maskHostAndPort(hostPort);
                }
                parts.add(hostPort);
            }
            String payload = entry.outcome;
            String outcome = "";
            // Empty or "unknown" payloads add no outcome, and neither does any payload without an
            // "http=" or "error=" prefix.
            if (!payload.isEmpty() && !"unknown".equals(payload)) {
                if (payload.startsWith("http=")) {
                    // This strips the five-character prefix, so "http=503" shows as "HTTP 503".
                    outcome = "HTTP " + payload.substring(5);
                } else if (payload.startsWith("error=")) {
                    String error = payload.substring(6);
                    switch (error) {
                        case "UnknownHostException":
                            outcome = getString(R.string.report_history_outcome_unknown_host);
                            break;
                        case "ConnectException":
                            outcome = getString(R.string.report_history_outcome_refused);
                            break;
                        case "SocketTimeoutException":
                            outcome = getString(R.string.report_history_outcome_timeout);
                            break;
                        // Unlisted exception names are shown verbatim through the generic error
                        // string.
                        default:
                            outcome = getString(R.string.report_history_outcome_error, error);
                            break;
                    }
                }
            }
            if (!outcome.isEmpty()) {
                parts.add(outcome);
            }
            // Retry text appears only for a positive retry index. A positive delay selects the form
            // that also shows it.
            if (entry.retryIndex > 0) {
                parts.add(entry.delaySeconds > 0
                        ? getString(R.string.report_history_retry, entry.retryIndex, entry.delaySeconds)
                        : getString(R.string.report_history_retry_open, entry.retryIndex));
            }

            String detail = TextUtils.join(" · ", parts);
            // A row with no details keeps only its headline.
            if (!detail.isEmpty()) {
                TextView line = new TextView(this);
                line.setText(detail);
                line.setTextColor(getColor(R.color.night_muted));
                line.setTextSize(13);
                row.addView(line);
            }
            rows.addView(row);
        }
    }
}
