/*
 * Walks one set of USB profiles through the settings dialogs held by UsbProfileDialogs, then
 * checks the USB notification that SyriViaService posts. The steps build on each other: two
 * profiles are created, Home is selected, its address is edited and Office is deleted. The
 * selected profile or the button label is read back after each step. The helpers idle the main
 * looper before pressing dialog buttons. find is shared with SettingsTest as a depth-first view
 * search.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import app.syrivia.ActivityUtils;
import app.syrivia.UsbProfile;
import app.syrivia.UsbProfileDialogs;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** USB profiles in the settings (create, list, switch, edit, delete) and the USB notification. */
@RunWith(RobolectricTestRunner.class)
public final class UsbProfilesTest {
    @Test
    public void profilesAreManagedThroughTheDialogsAndNamedByTheUsbNotification() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UsbProfileDialogs dialogs = settings.usbProfileDialogs;

        // No profiles yet: the button opens the create dialog.
        settings.usbProfilesButton.performClick();
        // Home is saved with an address and Office below with an empty one, so the address is
        // optional.
        fillAndSave(dialogs, "Home", "192.168.1.5");
        // The switch list's "new" button opens the create dialog again.
        settings.usbProfilesButton.performClick();
        // The switch dialog's positive button opens the create dialog.
        dialogs.switchDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        fillAndSave(dialogs, "  Office ", "");
        // The name is stored trimmed, and the profile just created becomes the selected one, so
        // the label shows Office without its spaces.
        assertEquals("USB profiles: Office", settings.usbProfilesButton.getText().toString());

        // Both are listed; tapping Home's row selects it.
        View list = openSwitchList(settings);
        assertNotNull(find(list, v -> v instanceof TextView && "Office".equals(((TextView) v).getText().toString())));
        // Each profile's radio button has a content description that starts with its name.
        // Clicking it selects that profile at once.
        find(list, v -> v instanceof RadioButton && v.getContentDescription().toString().startsWith("Home")).performClick();
        assertEquals("USB profiles: Home", settings.usbProfilesButton.getText().toString());

        // Edit Home's address.
        find(openSwitchList(settings), v -> "Edit profile Home".equals(v.getContentDescription())).performClick();
        ShadowLooper.idleMainLooper();
        // Editing reuses the editor's inputs, filled with the stored address.
        assertEquals("192.168.1.5", dialogs.ipInput.getText().toString());
        dialogs.ipInput.setText("10.0.0.7");
        dialogs.editDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("10.0.0.7", ActivityUtils.loadSelectedUsbProfile(settings).ip);

        // Delete Office after confirming; Home stays selected.
        find(openSwitchList(settings), v -> "Delete profile Office".equals(v.getContentDescription())).performClick();
        // Deletion happens only through the confirm dialog's positive button.
        dialogs.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<UsbProfile> left = ActivityUtils.loadUsbProfiles(settings);
        assertEquals(1, left.size());
        assertEquals("Home", left.get(0).name);
        assertEquals("Home", ActivityUtils.loadSelectedUsbProfile(settings).name);

        // The USB notification on, the app starts the service, also with keep-alive off, and it
        // follows the USB state.
        settings.usbNotificationSwitch.performClick();
        // The switch asks for the service to start. Robolectric only queues the request, so the
        // test builds the service from that intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyriViaService.class.getName(), started.getComponent().getClassName());
        ServiceController<SyriViaService> service = Robolectric.buildService(SyriViaService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // A sticky broadcast with connected and adb set to true tells the running service that USB
        // debugging is on.
        app.sendStickyBroadcast(new Intent(SyriViaUsbReceiver.ACTION_USB_STATE)
                .putExtra("connected", true).putExtra("adb", true));
        ShadowLooper.idleMainLooper();
        String text = usbNotificationText(app);
        // The service is destroyed before the profile switch is toggled, yet the notification read
        // afterwards names the profile.
        service.destroy();
        assertTrue(text, text.contains("USB debugging is active.") && !text.contains("Profile"));
        // With the profile setting on, it names the selected profile.
        settings.usbProfileNotificationSwitch.performClick();
        text = usbNotificationText(app);
        assertTrue(text, text.contains("Profile: Home"));
    }

    private static String usbNotificationText(Application app) {
        // Notification 2 must be posted. Its text is returned for substring checks.
        Notification usb = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertNotNull(usb);
        return usb.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void fillAndSave(UsbProfileDialogs dialogs, String name, String ip) {
        // The save button gets its listener once the dialog shows.
        ShadowLooper.idleMainLooper();
        AlertDialog editor = dialogs.editDialog;
        dialogs.nameInput.setText(name);
        dialogs.ipInput.setText(ip);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A closed editor shows that the save was accepted.
        assertFalse(editor.isShowing());
    }

    private static View openSwitchList(SettingsActivity settings) {
        settings.usbProfilesButton.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog shown last must be the switch dialog, so the returned view belongs to it.
        AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.usbProfileDialogs.switchDialog, latest);
        return latest.getWindow().getDecorView();
    }

    /**
     * Searches depth-first in pre-order: the view itself, then each child in order. The first
     * match wins, and null means nothing in the tree matched.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
