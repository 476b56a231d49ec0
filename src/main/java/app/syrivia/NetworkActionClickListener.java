/*
 * Runs the action behind a network settings button. Action 0 maps the panel's state to a step that
 * trusts the last seen access point, requests location permission, opens location or Wi-Fi
 * settings, or shows the background-location dialog. Action 1 runs a callback owner, and any other
 * action closes the network list screen.
 */
package app.syrivia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import de.elvinex.syrivia.SyriViaReceiver;
import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

/**
 * Action 0 runs the panel step from ChoiceKeys.ordinal. Action 1 runs the owner as a
 * Runnable, and any other action finishes NetworkListActivity.
 */
public final class NetworkActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;

    public NetworkActionClickListener(Object owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Object owner = this.owner;
        switch (this.action) {
            case 0:
                Intent settingsIntent;
                NetworkSettingsPanel panel = (NetworkSettingsPanel) owner;
                // Steps outside 1 to 5 fall to the default and do nothing.
                int step = ChoiceKeys.ordinal(panel.state);
                SettingsActivity activity = panel.activity;
                switch (step) {
                    // Step 1 trusts the network in lastBssid. Without a BSSID nothing happens.
                    case 1:
                        String bssid = panel.lastBssid;
                        if (bssid != null) {
                            String ssid = panel.lastSsid;
                            // A null result means nothing was saved; the toast then tells a block
                            // apart from any other failure.
                            TrustedNetwork saved = SyriViaReceiver.addTrustedNetwork(activity, bssid, ssid, null);
                            if (saved == null) {
                                // The block check uses both the raw BSSID and a key built from
                                // SSID and BSSID.
                                Toast.makeText(activity, KeepAliveHelper.isBlocked(activity, bssid, ActivityUtils.buildBlockKey(ssid, bssid)) ? R.string.network_decision_trust_refused_toast : R.string.settings_trusted_network_add_failed_toast, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.network_ap_allowed_toast, ActivityUtils.formatNetworkLabel(activity, saved.ssid, saved.bssid)), Toast.LENGTH_SHORT).show();
                            }

                            // Runs after success and failure alike so the panel shows the current
                            // trust state.
                            panel.viewModel.run();
                        }

                        return;
                    case 2:
                        // Either flag counts, the activity-private one or the shared asks file, so
                        // a request recorded in only one of them is still seen.
                        boolean asked = activity.getPreferences(0).getBoolean("location_permission_requested", false) || activity.getSharedPreferences("syrivia_permission_asks", 0).getBoolean("location_asked", false);
                        String permission = "android.permission.ACCESS_FINE_LOCATION";
                        // This is false both before the first request and after the user chose not
                        // to be asked again; the asked flag tells these apart.
                        boolean showRationale = activity.shouldShowRequestPermissionRationale(permission);
                        // Asked before and no rationale allowed: the system won't prompt again, so open the app details
                        if (asked && !showRationale) {
                            Intent detailsIntent = intentFor("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // The package URI points the details screen at this app.
                            Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
                            detailsIntent.setData(packageUri);
                            activity.startActivity(detailsIntent);
                            return;
                        }

                        // Both flags are set before the request so the next tap can detect a
                        // permanent denial.
                        activity.getPreferences(0).edit().putBoolean("location_permission_requested", true).apply();
                        activity.getSharedPreferences("syrivia_permission_asks", 0).edit().putBoolean("location_asked", true).apply();
                        // Fine and coarse location are requested together; 3002 is the request
                        // code delivered back to the activity's result callback.
                        activity.requestPermissions(new String[]{permission, "android.permission.ACCESS_COARSE_LOCATION"}, 3002);
                        return;
                    case 3:
                        settingsIntent = intentFor("android.settings.LOCATION_SOURCE_SETTINGS");
                        break;
                    case 4:
                        settingsIntent = intentFor("android.settings.WIFI_SETTINGS");
                        break;
                    case 5:
                        panel.showBackgroundLocationDialog();
                        return;
                    default:
                        return;
                }

                // Shared launch for steps 3 and 4; every other step has already returned.
                try {
                    activity.startActivity(settingsIntent);
                } catch (SecurityException | ActivityNotFoundException e) {
                    // No settings screen available; nothing else to do
                }

                return;
            case 1:
                ((Runnable) owner).run();
                return;
            default:
                ((NetworkListActivity) owner).finish();
                return;
        }
    }

    /**
     * Builds a bare intent for a system settings action string.
     */
    private static Intent intentFor(String action) {
        return new Intent(action);
    }
}
