/*
 * Handles clicks on the three network settings switches of a NetworkSettingsPanel, with kind
 * choosing the switch: 0 is trust by name, 1 is untrusted shutdown, and any other value is the
 * security check. Each click reads the switch's checked state and stores it. It then logs an
 * analytics event marked enable or disable, and finally runs the shared SettingsRefreshTask so the
 * settings screen is redrawn.
 */
package app.syrivia;

import android.view.View;

import de.elvinex.syrivia.SettingsActivity;

public final class NetworkToggleListener implements View.OnClickListener {
    public final int kind;
    public final NetworkSettingsPanel panel;
    public final SettingsActivity activity;
    public final SettingsRefreshTask refreshTask;

    public NetworkToggleListener(NetworkSettingsPanel networkSettingsPanel, SettingsActivity activity, SettingsRefreshTask refreshTask, int kind) {
        this.kind = kind;
        this.panel = networkSettingsPanel;
        this.activity = activity;
        this.refreshTask = refreshTask;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                boolean trustByName = this.panel.trustByNameToggle.isChecked();
                // Trust by name is stored through ActivityUtils; the other two cases write
                // straight to the preference file.
                ActivityUtils.setTrustByName(activity, trustByName);
                String trustAction = "disable";
                if (trustByName) {
                    trustAction = "enable";
                }
                Analytics.log(activity, "user_action", "settings_network", trustAction, "trust_by_name");
                this.refreshTask.run();
                return;
            case 1:
                boolean shutdownCheck = this.panel.untrustedShutdownToggle.isChecked();
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the refresh below already sees the new value.
                activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("untrusted_shutdown_enabled", shutdownCheck).apply();
                String shutdownAction = "disable";
                if (shutdownCheck) {
                    shutdownAction = "enable";
                }
                Analytics.log(activity, "user_action", "settings_network", shutdownAction, "untrusted_shutdown");
                // Only switching on calls onUntrustedShutdown immediately; switching off just
                // stores the flag and logs.
                if (shutdownCheck) {
                    UntrustedShutdown.onUntrustedShutdown(activity, "settings_network");
                }
                this.refreshTask.run();
                return;
            default:
                boolean securityCheck = this.panel.securityCheckToggle.isChecked();
                activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("trusted_network_security_check", securityCheck).apply();
                String securityAction = "disable";
                if (securityCheck) {
                    securityAction = "enable";
                }
                Analytics.log(activity, "user_action", "settings_network", securityAction, "security_check");
                if (securityCheck) {
                    UntrustedShutdown.onUntrustedShutdown(activity, "settings_network");
                }
                this.refreshTask.run();
                return;
        }
    }
}
