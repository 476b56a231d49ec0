package app.syrivia;

import android.view.View;

import de.elvinex.syrivia.SettingsActivity;

/**
 * Kind chooses the network toggle. Each case saves the new state, logs it to analytics and then
 * runs the refresh task.
 */
public final class NetworkToggleListener implements View.OnClickListener {
    public final int kind;
    public final NetworkSettingsPanel panel;
    public final SettingsActivity activity;
    public final SettingsRefreshTask refreshTask;

    public NetworkToggleListener(NetworkSettingsPanel networkSettingsPanel, SettingsActivity this_activity, SettingsRefreshTask refreshTask, int i) {
        this.kind = i;
        this.panel = networkSettingsPanel;
        this.activity = this_activity;
        this.refreshTask = refreshTask;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity this_activity = this.activity;
        switch (this.kind) {
            case 0:
                boolean isChecked = this.panel.trustByNameToggle.isChecked();
                // Trust-by-name is stored through ActivityUtils and never starts an evaluation.
                ActivityUtils.setTrustByName(this_activity, isChecked);
                String str = "disable";
                if (isChecked) {
                    str = "enable";
                }
                Analytics.log(this_activity, "user_action", "settings_network", str, "trust_by_name");
                this.refreshTask.run();
                return;
            case 1:
                boolean isChecked2 = this.panel.untrustedShutdownToggle.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("untrusted_shutdown_enabled", isChecked2).apply();
                String str2 = "disable";
                if (isChecked2) {
                    str2 = "enable";
                }
                Analytics.log(this_activity, "user_action", "settings_network", str2, "untrusted_shutdown");
                // Evaluation runs only when the check is turned on. Turning it off just saves.
                if (isChecked2) {
                    UntrustedShutdown.onUntrustedShutdown(this_activity, "settings_network");
                }
                this.refreshTask.run();
                return;
            default:
                boolean isChecked3 = this.panel.securityCheckToggle.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("trusted_network_security_check", isChecked3).apply();
                String str3 = "disable";
                if (isChecked3) {
                    str3 = "enable";
                }
                Analytics.log(this_activity, "user_action", "settings_network", str3, "security_check");
                if (isChecked3) {
                    UntrustedShutdown.onUntrustedShutdown(this_activity, "settings_network");
                }
                this.refreshTask.run();
                return;
        }
    }
}
