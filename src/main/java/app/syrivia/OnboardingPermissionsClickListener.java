/*
 * Handles every button on the onboarding permissions page, with the code fixed at construction
 * picking the action. Code 0 requests notification permission or opens notification settings. Code
 * 1 requests location, 2 opens the app settings, and 3 asks for a battery exemption. Code 4
 * redraws the page and refreshes widgets and endpoints, and any other code toggles the
 * multi-device disclosure. Every action reads the activity from the host page, so that page must
 * hold its activity before the first click.
 */
package app.syrivia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.OnboardingActivity;

/**
 * Click listener for the {@link OnboardingPermissionsPage} buttons; {@code code} selects
 * the action (notifications, location, app settings, battery exemption, refresh,
 * disclosure toggle).
 */
public final class OnboardingPermissionsClickListener implements View.OnClickListener {
    public final int code;
    public final OnboardingPermissionsPage host;

    public OnboardingPermissionsClickListener(OnboardingPermissionsPage host, int code) {
        this.code = code;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0: {
                // Only state 2 is checked here; every other state leads to the runtime prompt.
                OnboardingActivity activity = host.activity;
                // Where runtime notification permission is not supported, code 0 does nothing.
                if (PrefsHelper.isPostNotificationsRequired()) {
                    // In state 2 the app's notification settings screen is opened instead of
                    // prompting again.
                    if (PrefsHelper.getNotificationPermissionState(activity) == 2) {
                        // The package extra opens the notification settings of this app rather
                        // than a general list.
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                            // No notification settings screen available.
                        }
                    } else {
                        // The flag is saved in the activity's private preferences however the
                        // prompt is answered.
                        activity.getPreferences(0).edit().putBoolean("notification_permission_requested", true).apply();
                        // 7671 is the request code, and the activity's result callback must use
                        // the same value.
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7671);
                    }
                }
                break;
            }
            case 1:
                // Requesting location is left to PrefsHelper, which receives the onboarding
                // activity.
                PrefsHelper.requestLocationPermission(host.activity);
                break;
            case 2:
                KeepAliveHelper.openAppSettings(host.activity);
                break;
            case 3: {
                OnboardingActivity activity = host.activity;
                // The package URI names this app, so the system dialog asks about exempting this
                // app.
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:" + activity.getPackageName()));
                // If the exemption request cannot be launched, the app details screen is tried. If
                // that also fails, the click has no effect.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    // Fall back to the app details screen.
                    Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(detailsIntent);
                    } catch (ActivityNotFoundException | SecurityException e2) {
                        // No settings screen available.
                    }
                }
                break;
            }
            case 4:
                // The page is redrawn before the widgets and the endpoint state refresh.
                host.rebuildPanels();
                SyriViaWidget.refreshAllWidgets(host.activity, true);
                EndpointCoordinator.refresh(host.activity);
                break;
            // Code 5 and any unrecognised code toggle the disclosure and redraw.
            default:
                // XOR with true flips the flag, for example false becomes true; the page is then
                // rebuilt so the disclosure shows its new state.
                host.multiDeviceExpanded ^= true;
                host.rebuildPanels();
                break;
        }
    }
}
