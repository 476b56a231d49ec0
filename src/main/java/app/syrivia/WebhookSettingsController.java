package app.syrivia;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.elvinex.syrivia.R;

import java.util.Locale;

/**
 * Wires up the webhook section of the settings screen.
 */
public final class WebhookSettingsController {

    public final Activity activity;
    public final Runnable onChanged;

    public final Switch toggle;
    public final EditText urlField;
    public final TextView errorView;
    public final TextView cleartextWarning;
    public final View vpnHint;

    public boolean draftRestored;

    /**
     * Looks up views in panel and installs every listener; panel must contain all the ids used
     * here.
     */
    public WebhookSettingsController(Activity activity, View panel, Runnable onChanged) {
        this.activity = activity;
        this.onChanged = onChanged;

        // Webhook settings
        this.toggle = panel.findViewById(R.id.settings_webhook_toggle);
        this.urlField = panel.findViewById(R.id.settings_webhook_url);
        this.errorView = panel.findViewById(R.id.settings_webhook_error);
        this.cleartextWarning = panel.findViewById(R.id.settings_webhook_cleartext_warning);
        Button save = panel.findViewById(R.id.settings_webhook_save);
        Button clear = panel.findViewById(R.id.settings_webhook_clear);

        // Links to the battery-optimization and VPN system settings
        this.vpnHint = panel.findViewById(R.id.settings_webhook_vpn_hint);
        panel.findViewById(R.id.settings_webhook_vpn_battery).setOnClickListener(new BatterySettingsClickListener(activity, 0));
        panel.findViewById(R.id.settings_webhook_vpn_settings).setOnClickListener(new BatterySettingsClickListener(activity, 1));

        // Single-line URL input with "Done" as the IME action
        this.urlField.setFilters(new InputFilter[]{new SingleLineInputFilter()});
        this.urlField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        this.urlField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Warn when a cleartext http:// webhook URL is entered
        this.urlField.addTextChangedListener(new HttpWarningWatcher(this.cleartextWarning));

        // A click listener, not a checked-change listener, so the setChecked calls in this class
        // never re-enter the toggle handler.
        this.toggle.setOnClickListener(new WebhookButtonListener(this, 0));

        save.setOnClickListener(new WebhookButtonListener(this, 1));

        clear.setOnClickListener(new WebhookButtonListener(this, 2));
    }

    // Stores the URL, enables the webhook, shows the VPN hint, refreshes and shows a toast.
    public void enableWebhook(String url) {
        this.errorView.setVisibility(View.GONE);
        Activity activity = this.activity;
        // The URL is stored before the enabled flag, and the endpoint refresh runs after both are
        // written.
        PrefsHelper.setRegisterWebhookUrl(activity, url);
        PrefsHelper.setRegisterWebhookEnabled(activity, true);

        this.toggle.setChecked(true);
        this.vpnHint.setVisibility(View.VISIBLE);

        EndpointCoordinator.refresh(activity);
        Toast.makeText(activity, R.string.settings_webhook_enabled_toast, Toast.LENGTH_SHORT).show();
    }

    public String readUrl() {
        // Returns the normalized URL when it differs from the trimmed text. Otherwise, including
        // when normalizeUrl gives null, returns the trimmed text. Never returns null.
        String raw = this.urlField.getText() != null ? this.urlField.getText().toString().trim() : "";
        // Normalize the entered URL and write the normalized form back into the field.
        String normalized = PrefsHelper.normalizeUrl(raw);
        if (normalized != null && !normalized.equals(raw)) {
            // Writing back re-runs the text watcher, so the cleartext warning follows the
            // normalized URL.
            this.urlField.setText(normalized);
            return normalized;
        }
        return raw;
    }

    // Re-reads the webhook state and updates the views.
    public void refreshState() {
        Activity activity = this.activity;
        boolean enabled = PrefsHelper.isRegisterWebhookEnabled(activity);
        this.toggle.setChecked(enabled);
        this.vpnHint.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // Show the HTTP warning for the current field text, or the stored URL if there is none.
        String currentUrl = this.urlField != null && this.urlField.getText() != null
                && !this.urlField.getText().toString().trim().isEmpty()
                ? this.urlField.getText().toString().trim()
                : PrefsHelper.getRegisterWebhookUrl(activity);
        boolean isHttp = currentUrl != null && currentUrl.toLowerCase(Locale.ROOT).startsWith("http://");
        this.cleartextWarning.setVisibility(isHttp ? View.VISIBLE : View.GONE);
    }

    // Restores an in-flight URL edit from the saved instance state.
    public void restoreDraft(Bundle state) {
        // Acts only when the key is present; a null draft becomes an empty field. draftRestored is
        // set even for an empty draft.
        if (state != null && state.containsKey("settings_webhook_draft_url")) {
            String draft = state.getString("settings_webhook_draft_url");
            this.urlField.setText(draft != null ? draft : "");
            this.draftRestored = true;
        }
    }

    // Shared save logic; returns true if the action completed without validation error.
    public boolean save() {
        // An empty URL is rejected while enabled and clears the stored URL otherwise. An invalid
        // URL shows an error. A valid URL enables the webhook if off, or is stored and refreshed
        // if on.
        String url = readUrl();
        Runnable onChanged = this.onChanged;
        TextView errorView = this.errorView;
        Activity activity = this.activity;
        if (url.isEmpty()) {
            // Allow saving an empty URL only if the webhook is not enabled
            if (PrefsHelper.isRegisterWebhookEnabled(activity)) {
                errorView.setText(R.string.settings_webhook_error_missing_url);
                errorView.setVisibility(View.VISIBLE);
                return false;
            }
            PrefsHelper.setRegisterWebhookUrl(activity, null);
            errorView.setVisibility(View.GONE);
            Toast.makeText(activity, R.string.settings_webhook_saved_toast, Toast.LENGTH_SHORT).show();
            onChanged.run();
            return true;
        }
        if (!PrefsHelper.isValidHttpUrl(url)) {
            errorView.setText(R.string.settings_webhook_error_invalid_url);
            errorView.setVisibility(View.VISIBLE);
            urlField.requestFocus();
            return false;
        }

        if (!PrefsHelper.isRegisterWebhookEnabled(activity)) {
            // Not enabled yet: saving a valid URL enables the webhook.
            enableWebhook(url);
            onChanged.run();
            return true;
        }

        errorView.setVisibility(View.GONE);
        PrefsHelper.setRegisterWebhookUrl(activity, url);
        // Already enabled: store the new URL and refresh.
        EndpointCoordinator.refresh(activity);
        // persistChanges runs only on this already-enabled path, after the refresh.
        Persistence.persistChanges(activity);
        Toast.makeText(activity, R.string.settings_webhook_saved_toast, Toast.LENGTH_SHORT).show();
        onChanged.run();
        return true;
    }
}
