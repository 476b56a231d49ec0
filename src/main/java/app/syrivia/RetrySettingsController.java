package app.syrivia;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

/**
 * Settings rows for webhook retries: the retry-timing profile and the retry count, each a selector row opening a
 * single-choice dialog.
 */
public final class RetrySettingsController {
    public final SettingsActivity activity;

    /** Single-choice dialog opened from a selector row. */
    public AlertDialog dialog;

    // Stored names of the retry-timing profiles.
    public static final String[] RETRY_PROFILES = {"fast", "standard", "gentle"};
    /** Plain-language labels for the retry-timing profiles (fast, standard, gentle — same order as
     *  {@link #RETRY_PROFILES}). */
    public static final int[] RETRY_TIMING_LABELS = {
        R.string.settings_webhook_retry_timing_fast,
        R.string.settings_webhook_retry_timing_standard,
        R.string.settings_webhook_retry_timing_gentle
    };
    public final TextView timingText;
    public final TextView countText;

    public RetrySettingsController(SettingsActivity activity) {
        this.activity = activity;

        // Both views are null if the activity's layout does not contain these ids, and
        // refreshSummary would then fail. The layout must be set before construction.
        this.timingText = activity.findViewById(R.id.settings_webhook_retry_timing_text);
        this.countText = activity.findViewById(R.id.settings_webhook_retry_count_text);

        // clang-format off
        activity.findViewById(R.id.settings_webhook_retry_timing_selector).setOnClickListener(new RetryDialogClickListener(this, 0));
        activity.findViewById(R.id.settings_webhook_retry_count_selector).setOnClickListener(new RetryDialogClickListener(this, 1));
        // clang-format on
    }

    /** Paint the two retry rows (timing + count) and their accessibility descriptions. */
    public void refreshSummary() {
        SettingsActivity activity = this.activity;
        int[] labels = RETRY_TIMING_LABELS;
        String profile = PrefsHelper.getRegisterWebhookRetryProfile(activity);
        // An unknown or missing profile shows index 1, the same default the timing dialog ticks.
        int idx = 1;
        for (int i = 0; i < RETRY_PROFILES.length; i++) {
            if (RETRY_PROFILES[i].equals(profile)) {
                idx = i;
                break;
            }
        }
        String timingVal = activity.getString(labels[idx]);
        timingText.setText(timingVal);
        // Describe the whole row for screen readers with its label and value.
        View timingRow = (View) timingText.getParent();
        timingRow.setContentDescription(
                activity.getString(R.string.settings_webhook_retry_timing_label) + ": " + timingVal);
        // Uses the same format string as the dialog items, so a count of 3 reads exactly like the
        // fourth dialog entry.
        String countVal = activity.getString(R.string.settings_webhook_retry_count_value,
                PrefsHelper.getRegisterWebhookRetryCount(activity));
        countText.setText(countVal);
        View countRow = (View) countText.getParent();
        countRow.setContentDescription(
                activity.getString(R.string.settings_webhook_retry_count_label) + ": " + countVal);
    }

}
