/*
 * Opens one of the two webhook-retry selection dialogs when its settings row is tapped. Kind 0
 * opens the timing-profile list, paired with RetryChoiceListener kind 1. Any other kind opens the
 * retry-count list, paired with RetryChoiceListener kind 0. Both dialogs are stored in the
 * controller's one shared dialog field, and each gets a DismissClearListener of kind 3.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.view.View;

import de.elvinex.syrivia.R;

/**
 * Click handler for the two webhook-retry selector rows. {@code kind} picks which control dialog the controller
 * opens — the retry-timing profile or the retry count — the listeners that apply a choice live in
 * {@link RetryChoiceListener}; this only opens the dialog.
 */
public final class RetryDialogClickListener implements View.OnClickListener {

    public final RetrySettingsController owner;
    public final int kind;

    public RetryDialogClickListener(RetrySettingsController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        RetrySettingsController c = owner;
        switch (kind) {
            case 0:
                // Both rows share c.dialog, so while either dialog is showing, a tap on either row
                // does nothing instead of stacking a second dialog.
                if (c.dialog != null && c.dialog.isShowing()) return;
                // Label each profile by its plain-language name.
                String[] items = new String[RetrySettingsController.RETRY_PROFILES.length];
                for (int i = 0; i < RetrySettingsController.RETRY_PROFILES.length; i++) {
                    // Labels are looked up by the same index as RETRY_PROFILES, which relies on
                    // RETRY_TIMING_LABELS having the same length and order.
                    items[i] = c.activity.getString(RetrySettingsController.RETRY_TIMING_LABELS[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(c.activity)
                        .setTitle(R.string.settings_webhook_retry_timing_dialog_title);
                String currentProfile = PrefsHelper.getRegisterWebhookRetryProfile(c.activity);
                // If the stored profile matches none of the names, index 1 ("standard") is
                // pre-selected, the same fallback refreshSummary uses.
                int checked = 1;
                for (int i = 0; i < RetrySettingsController.RETRY_PROFILES.length; i++) {
                    if (RetrySettingsController.RETRY_PROFILES[i].equals(currentProfile)) { checked = i; break; }
                }
                builder.setSingleChoiceItems(items, checked, new RetryChoiceListener(c, 1))
                        .setNegativeButton(android.R.string.cancel, null);
                c.dialog = builder.create();
                c.dialog.setOnDismissListener(new DismissClearListener(c, 3));
                c.dialog.show();
                break;
            default:
                if (c.dialog != null && c.dialog.isShowing()) return;
                // Five entries cover the counts 0 through 4, and the stored count is used directly
                // as the pre-checked index; RetryChoiceListener clamps the chosen index to the
                // same range.
                String[] countItems = new String[5];
                for (int i = 0; i < 5; i++) {
                    countItems[i] = c.activity.getString(R.string.settings_webhook_retry_count_value, i);
                }
                c.dialog = new AlertDialog.Builder(c.activity)
                        .setTitle(R.string.settings_webhook_retry_count_dialog_title)
                        .setSingleChoiceItems(countItems, PrefsHelper.getRegisterWebhookRetryCount(c.activity),
                                new RetryChoiceListener(c, 0))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                c.dialog.setOnDismissListener(new DismissClearListener(c, 3));
                c.dialog.show();
                break;
        }
    }
}
