/*
 * Looks up the network area's views in SettingsActivity once, when the panel is built, and
 * attaches click handlers to them. A few shared listener classes serve several controls, each told
 * apart by an integer action code passed with the panel, activity or view model. The three network
 * switches all go through one toggle listener class with codes 0, 1 and 2. The panel also builds
 * the background location dialog on demand and keeps it in a field, so repeated requests reuse the
 * one that is showing instead of stacking dialogs.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

/**
 * Binds the network area of SettingsActivity: status lines, background location and the network
 * toggles.
 */
public final class NetworkSettingsPanel {
    public final SettingsActivity activity;
    public final SettingsRefreshTask viewModel;
    public ServiceNetworkCallback detector;
    /**
     * Holds the most recently built dialog. It stays set after dismissal, so the guard in
     * showBackgroundLocationDialog must check isShowing and not only null.
     */
    public AlertDialog backgroundDialog;

    public final TextView betaSubtitle;

    public final TextView statusLabel;
    public final TextView connectionLine;
    public final TextView statusCause;
    public final Button statusAction;
    public final TextView privacyHint;
    public final Button backgroundLocationButton;
    public final TextView backgroundLocationStatus;
    public final TextView detectionNow;
    public final TextView comfortNoEffect;
    public final TextView levelLine;
    public final TextView networksCount;
    public final Switch trustByNameToggle;
    public final Switch untrustedShutdownToggle;
    public final Switch securityCheckToggle;

    public String lastBssid;
    public String lastSsid;
    public int state = 1;

    /**
     * The activity must already have its content view set. Otherwise findViewById returns null and
     * the setOnClickListener calls below fail with a NullPointerException.
     */
    public NetworkSettingsPanel(SettingsActivity activity, SettingsRefreshTask viewModel) {
        this.activity = activity;
        this.viewModel = viewModel;
        betaSubtitle = activity.findViewById(R.id.settings_network_beta_subtitle);
        statusLabel = activity.findViewById(R.id.network_status_label);
        connectionLine = activity.findViewById(R.id.network_connection_line);
        statusCause = activity.findViewById(R.id.network_status_cause);
        statusAction = activity.findViewById(R.id.network_status_action);
        privacyHint = activity.findViewById(R.id.network_privacy_hint);
        backgroundLocationButton = activity.findViewById(R.id.settings_background_location_button);
        backgroundLocationStatus = activity.findViewById(R.id.settings_background_location_status);
        detectionNow = activity.findViewById(R.id.network_detection_now);
        comfortNoEffect = activity.findViewById(R.id.network_comfort_no_effect);
        levelLine = activity.findViewById(R.id.network_level_line);
        networksCount = activity.findViewById(R.id.network_networks_count);
        trustByNameToggle = activity.findViewById(R.id.settings_trust_by_name_toggle);
        untrustedShutdownToggle = activity.findViewById(R.id.settings_untrusted_shutdown_toggle);
        securityCheckToggle = activity.findViewById(R.id.settings_security_check_toggle);

        // Code 0 selects which behaviour this shared listener class runs for the status action
        // button.
        statusAction.setOnClickListener(new NetworkActionClickListener(this, 0));
        backgroundLocationButton.setOnClickListener(new MultiActionClickListener(this, activity, 0));
        activity.findViewById(R.id.network_networks_row)
                .setOnClickListener(new SettingsClickListener(activity, 0));

        // The same toggle listener class serves all three switches. The codes 0, 1 and 2 tell it
        // which switch was clicked, and each instance also gets the view model.
        trustByNameToggle.setOnClickListener(new NetworkToggleListener(this, activity, viewModel, 0));
        untrustedShutdownToggle.setOnClickListener(new NetworkToggleListener(this, activity, viewModel, 1));
        // The security check is only offered from API 31 on.
        if (Build.VERSION.SDK_INT < 31) {
            securityCheckToggle.setVisibility(View.GONE);
            activity.findViewById(R.id.settings_security_check_hint).setVisibility(View.GONE);
        }
        // The listener is attached even below API 31. The switch is then GONE, so the user cannot
        // click it there.
        securityCheckToggle.setOnClickListener(new NetworkToggleListener(this, activity, viewModel, 2));
    }

    /** Shows the background location dialog unless it is already showing. */
    public final void showBackgroundLocationDialog() {
        // Returns only while a dialog is actually visible. A dismissed one is replaced by a
        // freshly built dialog.
        if (backgroundDialog != null && backgroundDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.background_location_panel_title)
                .setMessage(R.string.background_location_panel_body)
                .setPositiveButton(R.string.location_permission_settings_button, new BackgroundLocationDialogListener(this, 0))
                .setNegativeButton(R.string.background_location_dialog_later, null);
        // The neutral button is added only when hasBackgroundLocation returns true, so the dialog
        // shows either two or three buttons.
        if (KeepAliveHelper.hasBackgroundLocation(activity)) {
            builder.setNeutralButton(R.string.location_permission_panel_protection_button,
                    new BackgroundLocationDialogListener(this, 1));
        }
        backgroundDialog = builder.create();
        // Set after create so it fires however the dialog closes: by any button, by Back, or by a
        // touch outside it.
        backgroundDialog.setOnDismissListener(new DismissClearListener(this, 2));
        backgroundDialog.show();
    }
}
