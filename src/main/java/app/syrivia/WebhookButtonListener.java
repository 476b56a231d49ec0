/*
 * Runs the webhook section's toggle, save and clear actions, picked by type 0, 1 or any other
 * value, against the shared WebhookSettingsController views and preferences. Each path that
 * changes state finishes by running the controller's onChanged callback. A rejected URL on the
 * toggle path returns before reaching it.
 */
package app.syrivia;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import de.elvinex.syrivia.R;

public final class WebhookButtonListener implements android.view.View.OnClickListener {

    public final int type;
    public final WebhookSettingsController controller;

    public WebhookButtonListener(WebhookSettingsController controller, int type) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // toggle
                Switch toggle = controller.toggle;
                // Switch.isChecked already reflects the user's click here, so true means the user
                // is trying to turn the webhook on.
                if (toggle.isChecked()) {
                    // readUrl may rewrite the field with the normalized URL before validation.
                    String readUrl = controller.readUrl();
                    if (!PrefsHelper.isValidHttpUrl(readUrl)) {
                        // An invalid URL reverts the switch, shows the missing-URL error and
                        // focuses the field.
                        toggle.setChecked(false);
                        controller.errorView.setText(R.string.settings_webhook_error_missing_url);
                        controller.errorView.setVisibility(View.VISIBLE);
                        controller.urlField.requestFocus();
                        return;
                    } else {
                        controller.enableWebhook(readUrl);
                    }
                } else {
                    controller.errorView.setVisibility(View.GONE);
                    Activity activity = controller.activity;
                    // Pending persistence is committed before the enabled flag is cleared.
                    Persistence.commitPending(activity);
                    PrefsHelper.setRegisterWebhookEnabled(activity, false);
                    Toast.makeText(activity, R.string.settings_webhook_disabled_toast, Toast.LENGTH_SHORT).show();
                }
                controller.onChanged.run();
                break;

            case 1:
                // save
                this.controller.save();
                break;

            default:
                // clear
                controller.urlField.setText("");
                controller.errorView.setVisibility(View.GONE);
                Activity activity = controller.activity;
                // The webhook is only disabled if it is currently on, but the stored URL is
                // cleared either way.
                if (PrefsHelper.isRegisterWebhookEnabled(activity)) {
                    Persistence.commitPending(activity);
                    PrefsHelper.setRegisterWebhookEnabled(activity, false);
                }
                PrefsHelper.setRegisterWebhookUrl(activity, null);
                Toast.makeText(activity, R.string.settings_webhook_cleared_toast, Toast.LENGTH_SHORT).show();
                controller.onChanged.run();
                break;
        }
    }
}
