/*
 * Opens a system settings screen when a view is clicked, with the target chosen by type: 0 for
 * battery-optimization screens and any other value for VPN and wireless screens. Each list goes to
 * ActivityUtils.openFirstAvailable in preference order and ends with the general settings screen.
 */
package app.syrivia;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

public final class BatterySettingsClickListener implements android.view.View.OnClickListener {

    public final int type;
    public final Activity activity;

    public BatterySettingsClickListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ActivityUtils.openFirstAvailable(this.activity, new String[]{Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS, Settings.ACTION_SETTINGS});
                return;
            default:
                ActivityUtils.openFirstAvailable(this.activity, new String[]{Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS});
                return;
        }
    }
}
