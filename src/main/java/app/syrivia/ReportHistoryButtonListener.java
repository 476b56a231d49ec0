/*
 * Handles the two report history buttons: action 0 closes the screen, and any other action deletes
 * the stored entries, shows a toast and redraws the list.
 */
package app.syrivia;

import android.view.View;
import android.widget.Toast;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.ReportHistoryActivity;

public final class ReportHistoryButtonListener implements View.OnClickListener {
    public final int action;
    public final ReportHistoryActivity activity;

    public ReportHistoryButtonListener(ReportHistoryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            default:
                ReportHistoryActivity activity = this.activity;
                // Report history is guarded by the PrefsHelper class lock
                synchronized (PrefsHelper.class) {
                    // The application context always reaches the same preferences file; apply
                    // writes to disk later, but in-memory reads see the removal at once, so
                    // renderHistory shows the empty list.
                    activity.getApplicationContext().getSharedPreferences("syrivia_report_history", 0).edit().remove("entries").apply();
                }

                Toast.makeText(activity, R.string.report_history_cleared_toast, Toast.LENGTH_SHORT).show();
                activity.renderHistory();
                return;
        }
    }
}
