/*
 * Turns USB_STATE broadcasts into two effects: an automatic ADB handover and the USB notification
 * with id 2. onReceive and applyHandoverMode both run handOver first, so the notification text
 * then reads the flag that the handover just set. The notification is drawn only from stored
 * preferences and the sticky USB state, never from the broadcast's extras, so other components can
 * call refreshNotification at any time after ADB changes.
 */
package de.elvinex.syrivia;

import app.syrivia.ActivityUtils;
import app.syrivia.Analytics;
import app.syrivia.AppStateRefresher;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceCondition;
import app.syrivia.ServiceStateHelper;
import app.syrivia.UsbProfile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Follows the USB state: shows the USB notification (id 2), with the handover hint and the
 * selected USB profile, while the device is connected by USB with ADB, and hands ADB over to
 * Wi-Fi as the USB/Wi-Fi handover mode says. The service registers it at run time, because
 * USB_STATE is not delivered to receivers declared in the manifest.
 */
public class SyriViaUsbReceiver extends BroadcastReceiver {
    /**
     * The platform's USB state action, used both for the receiver filter and to read the sticky
     * value in SyriViaService.isUsbMode.
     */
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    public static final String CHANNEL_ID = "syrivia_usb";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so a stray intent sent to this receiver changes nothing.
        if (!ACTION_USB_STATE.equals(intent.getAction())) {
            return;
        }
        handOver(context.getApplicationContext());
        refreshNotification(context);
    }

    /** Applies the handover mode just chosen in the settings to the current USB state. */
    public static void applyHandoverMode(Context context) {
        Context appContext = context.getApplicationContext();
        // The mode itself is logged as the event value, so each change records the mode chosen.
        Analytics.log(appContext, "usb_handover", "settings", PrefsHelper.getUsbWlanHandoverMode(appContext), "mode_changed");
        handOver(appContext);
        refreshNotification(appContext);
        // The service registers this receiver only while a USB feature needs it.
        SyriViaService.refresh(appContext);
    }

    /**
     * In automatic mode, turns wireless debugging on while USB debugging is connected and the
     * network allows ADB, so that the session can go on over Wi-Fi once the cable is removed. A
     * user who turned wireless debugging off keeps it off.
     */
    private static void handOver(Context context) {
        // The handover is skipped unless ServiceCondition(1) is satisfied and the flag reads
        // exactly FALSE; an ADB that is already on or unknown is left alone. A user who turned it
        // off also wins.
        if (!new ServiceCondition(1).isSatisfied(context)
                || !Boolean.FALSE.equals(ServiceStateHelper.readAdbState(context, ServiceStateHelper.SOURCE_USB_HANDOVER))
                || ServiceStateHelper.isDisabledByUser(context)) {
            return;
        }
        ServiceStateHelper.setEnabled(context, true, ServiceStateHelper.SOURCE_USB_HANDOVER, null);
        AppStateRefresher.refreshAll(context);
        SyriViaTileService.refreshIfListening();
    }

    /**
     * Redraws or removes the USB notification from the stored switches, the USB state, the
     * selected profile, the privacy and details settings and the app language.
     */
    public static void refreshNotification(Context context) {
        // Every string below comes from the language-wrapped context, so the notification follows
        // the app language rather than the system language.
        Context localized = PrefsHelper.applyAppLanguageContext(context.getApplicationContext());
        NotificationManager manager = localized.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        SharedPreferences prefs = PrefsHelper.prefs(localized);
        boolean usbAdb = SyriViaService.isUsbMode(localized);
        boolean showState = usbAdb && prefs.getBoolean("usb_notification_enabled", false);
        // Both parts need USB with ADB. Example: state switch off and profile switch on give a
        // text with only the profile line.
        UsbProfile profile = usbAdb && prefs.getBoolean("usb_profile_notification_enabled", false)
                ? ActivityUtils.loadSelectedUsbProfile(localized) : null;
        if (!showState && profile == null) {
            // Also runs when the cable is removed, because usbAdb is then false and both parts
            // fall away.
            manager.cancel(2);
            return;
        }
        if (PrefsHelper.isNotificationPermissionMissing(localized)) {
            // A missing permission posts nothing and leaves any earlier notification as it is;
            // only the nothing-to-show case above cancels it.
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                localized.getString(R.string.usb_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(localized.getString(R.string.usb_channel_desc));
        // Creating the channel again only updates its name and description to the app language.
        manager.createNotificationChannel(channel);
        StringBuilder text = new StringBuilder();
        if (showState) {
            String mode = PrefsHelper.getUsbWlanHandoverMode(localized);
            // Automatic mode gets its own hint. Manual mode gets the manual hint while the flag is
            // FALSE or unknown. Any other mode, or manual mode with ADB already on, gets the plain
            // text.
            if ("automatic".equals(mode)) {
                text.append(localized.getString(R.string.usb_notification_text_automatic));
            } else if ("manual".equals(mode) && !Boolean.TRUE.equals(ServiceStateHelper.readAdbState(localized, "usb"))) {
                text.append(localized.getString(R.string.usb_notification_text_manual));
            } else {
                text.append(localized.getString(R.string.usb_notification_text));
            }
        }
        if (profile != null) {
            String description = profile.name;
            // Details off shows only the name. With privacy on, a copy with masked ip, host and
            // tailnet is described, and the stored profile is left unchanged.
            if (PrefsHelper.isNotificationDetailsEnabled(localized)) {
                description = PrefsHelper.isPrivacyModeEnabled(localized)
                        ? new UsbProfile(profile.id, profile.name, PrefsHelper.maskHost(profile.ip),
                                PrefsHelper.maskHost(profile.host), PrefsHelper.maskHost(profile.tailnet)).describe()
                        : profile.describe();
            }
            // The newline is added only when a state line is already there, so a profile-only text
            // has no empty first line.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(localized.getString(R.string.usb_notification_profile, description));
        }
        // The main screen holds the wireless-debugging switch that a manual handover uses.
        PendingIntent open = PendingIntent.getActivity(localized, 2, new Intent(localized, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(2, build(localized, localized.getString(R.string.usb_notification_title),
                text.toString(), open));
    }

    private static Notification build(Context context, String title, String text, PendingIntent contentIntent) {
        // Ongoing, so it cannot be swiped away while USB lasts; only-alert-once keeps redraws
        // silent; the big-text style shows both lines in full.
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_syrivia)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .build();
    }
}
