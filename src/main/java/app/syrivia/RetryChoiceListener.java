package app.syrivia;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Selection handler for the webhook-retry dialogs. {@code kind} picks which setting the chosen list item writes:
 * 0 the retry count, otherwise the retry-timing profile.
 */
public final class RetryChoiceListener implements DialogInterface.OnClickListener {

    public final RetrySettingsController owner;
    public final int kind;

    public RetryChoiceListener(RetrySettingsController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RetrySettingsController owner = this.owner;
        switch (kind) {
            case 0:
                dialog.dismiss();
                // Save the choice right away and repaint the summary rows.
                int selected = Math.max(0, Math.min(4, which));
                // apply() updates the in-memory preferences at once, so refreshSummary below
                // already reads the new value.
                owner.activity.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE).edit()
                        .putInt("register_webhook_retry_count", selected).apply();
                owner.refreshSummary();
                break;
            default:
                dialog.dismiss();
                // which indexes RETRY_PROFILES directly because the dialog items are built in that
                // order. An index past the end throws.
                String selectedProfile = RetrySettingsController.RETRY_PROFILES[which];
                owner.activity.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE).edit()
                        .putString("register_webhook_retry_profile", selectedProfile).apply();
                owner.refreshSummary();
                break;
        }
    }
}
