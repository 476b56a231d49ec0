package app.syrivia;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.ReportHistoryActivity;
import de.elvinex.syrivia.SettingsActivity;
import de.elvinex.syrivia.WarningsActivity;

/**
 * Dispatches each click on the settings screen by a kind number fixed at construction. Some kinds
 * open other screens or SettingsActivity dialogs. Others store a switch's checked state in shared
 * preferences and then refresh notifications, endpoints or the views. Any kind outside 0 to 16
 * falls through to the default, which opens onboarding.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity this_activity, int i) {
        this.kind = i;
        this.activity = this_activity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity this_activity = this.activity;
        switch (this.kind) {
            case 0:
                this_activity.startActivity(new Intent(this_activity, (Class<?>) NetworkListActivity.class));
                return;
            case 1:
                // Passes 2 to createIntent, whereas the default case starts onboarding with a bare
                // intent.
                this_activity.startActivity(OnboardingActivity.createIntent(this_activity, 2));
                return;
            case 2:
                this_activity.showPermissionHelp();
                return;
            case 3:
                this_activity.finish();
                return;
            case 4:
                this_activity.startActivity(new Intent(this_activity, (Class<?>) ReportHistoryActivity.class));
                return;
            case 5:
                // While hiding is locked the click stores nothing; refreshViews still runs so the
                // screen is redrawn.
                if (PrefsHelper.isNotificationHidingLocked(this_activity)) {
                    this_activity.refreshViews();
                    return;
                }
                // The switch reads as visibility, so the stored flag is its inverse: an unchecked
                // switch stores hide_notification_enabled as true and shows the hidden toast.
                boolean hidden = !this_activity.hideNotificationSwitch.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("hide_notification_enabled", hidden).apply();
                // The write comes first, so the refreshes and redraw that follow run after the new
                // value is already in the in-memory preferences.
                EndpointCoordinator.refresh(this_activity);
                Toast.makeText(this_activity, hidden ? R.string.settings_notification_hidden_toast : R.string.settings_notification_visible_toast, Toast.LENGTH_SHORT).show();
                this_activity.refreshViews();
                return;
            case 6:
                // Unlike cases 7 and 8, this case refreshes three places after storing: the
                // KeepAliveHelper notification, the USB receiver notification and the endpoints.
                boolean detailsEnabled = this_activity.notificationDetailsSwitch.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("notification_details_enabled", detailsEnabled).apply();
                KeepAliveHelper.updateNotification(this_activity);
                SyriViaUsbReceiver.refreshNotification(this_activity);
                EndpointCoordinator.refresh(this_activity);
                return;
            case 7:
                // Cases 7 and 8 only store their flag; nothing is refreshed or redrawn, so the
                // value takes effect wherever it is next read.
                boolean keepDisplayOn = this_activity.keepDisplayOnSwitch.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("keep_display_on_enabled", keepDisplayOn).apply();
                return;
            case 8:
                boolean bannerVisible = this_activity.adviceBannerSwitch.isChecked();
                this_activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("advice_banner_visible", bannerVisible).apply();
                return;
            case 9:
                boolean usbNotificationEnabled = this_activity.usbNotificationSwitch.isChecked();
                // Cases 9 and 10 write through PrefsHelper.prefs and then refresh the
                // USB notification before redrawing.
                PrefsHelper.prefs(this_activity).edit().putBoolean("usb_notification_enabled", usbNotificationEnabled).apply();
                SyriViaService.refresh(this_activity);
                SyriViaUsbReceiver.refreshNotification(this_activity);
                this_activity.refreshViews();
                return;
            case 10:
                boolean profileNotificationEnabled = this_activity.usbProfileNotificationSwitch.isChecked();
                PrefsHelper.prefs(this_activity).edit().putBoolean("usb_profile_notification_enabled", profileNotificationEnabled).apply();
                SyriViaService.refresh(this_activity);
                SyriViaUsbReceiver.refreshNotification(this_activity);
                this_activity.refreshViews();
                return;
            case 11:
                this_activity.startActivity(new Intent(this_activity, (Class<?>) WarningsActivity.class).putExtra("warning_mutes", true));
                return;
            case 12:
                this_activity.openUrl("https://project.example");
                return;
            case 13:
                // With no saved profiles this asks for create mode, which showProfileDialog turns
                // into an empty edit form; otherwise switch mode lists the profiles.
                this_activity.usbProfileDialogs.showProfileDialog(ActivityUtils.loadUsbProfiles(this_activity).isEmpty() ? "create" : "switch");
                return;
            case 14:
                this_activity.showFeedbackOptions();
                return;
            case 15:
                this_activity.showHandoverModeDialog();
                return;
            case 16:
                this_activity.showResetDialog();
                return;
            default:
                // Reached for kind 17 and above and for negative kinds, so an unexpected kind
                // number opens onboarding rather than doing nothing.
                this_activity.startActivity(new Intent(this_activity, (Class<?>) OnboardingActivity.class));
                return;
        }
    }
}
