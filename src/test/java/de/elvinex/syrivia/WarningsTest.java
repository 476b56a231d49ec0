/*
 * Robolectric tests drive MainActivity, SettingsActivity and WarningsActivity against permissions
 * granted or denied on the shadow application, then click the dismiss, undo, mute and unmute-all
 * views and check visibility and switch states. Each test builds fresh activity instances to show
 * that dismissals and mutes outlive the instance that made them. The tests read activity fields
 * such as limitedWarningCard, warningFeedback, warningActions and switches directly, so those must
 * stay reachable from this package.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.syrivia.MenuFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Warning cards on the main screen and the mutes on the warnings screen. */
@RunWith(RobolectricTestRunner.class)
public final class WarningsTest {
    private Application app;

    @Before
    public void setUp() {
        // Only "notifications not allowed" is active: the other permissions are there, keep-alive is off.
        app = RuntimeEnvironment.getApplication();
        // The notification permission is deliberately left out of this grant, and the second test
        // later denies fine location to raise another warning.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS", Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void mainScreenCardIsDismissedUndoneAndMuted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = main.limitedWarningCard;
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card must hold a TextView whose text equals the notifications-blocked string, so the
        // card shows that warning and not some other one.
        assertNotNull(UsbProfilesTest.find(card, v -> v instanceof TextView
                && app.getString(R.string.warning_notifications_blocked).equals(((TextView) v).getText().toString())));

        // Dismissing hides the card and shows the feedback row; undo must reverse both, or a
        // dismissal could not be taken back.
        card.findViewById(R.id.main_warning_dismiss).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, main.warningFeedback.getVisibility());
        main.findViewById(R.id.main_warning_undo).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, main.warningFeedback.getVisibility());

        // The only active warning is muted at once, and stays muted on a new main screen.
        main.findViewById(R.id.main_warnings_mute).performClick();
        assertEquals(View.GONE, card.getVisibility());
        // A second MainActivity is built so that the mute must survive beyond the instance that
        // set it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.limitedWarningCard.getVisibility());
        // With the only warning muted, the warning actions row hides as well.
        assertEquals(View.GONE, again.warningActions.getVisibility());
    }

    @Test
    public void dismissingANewWarningKeepsTheEarlierDismissalOfItsSection() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.limitedWarningCard.findViewById(R.id.main_warning_dismiss).performClick();
        // A second warning of the same section appears; its card shows only the new one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the same instance check the warnings again, and the new
        // location warning brings the dismissed card back.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.limitedWarningCard.getVisibility());
        main.limitedWarningCard.findViewById(R.id.main_warning_dismiss).performClick();
        assertEquals(View.GONE, main.limitedWarningCard.getVisibility());
        // A further resume keeps the card hidden, which shows the second dismissal did not drop
        // the first one.
        controller.pause().resume();
        assertEquals(View.GONE, main.limitedWarningCard.getVisibility());
    }

    @Test
    public void warningsScreenMutesUnmutesAndUnmutesAll() {
        // The settings' "warning mutes" row opens the screen in its managing mode.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_warning_mutes).performClick();
        // Reusing the intent that the settings row started opens WarningsActivity in the same mode
        // that row asked for.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        WarningsActivity warnings = Robolectric.buildActivity(WarningsActivity.class, intent).setup().get();
        View unmuteAll = warnings.findViewById(R.id.warnings_unmute_all);
        // Unmute-all stays hidden while nothing is muted.
        assertEquals(View.GONE, unmuteAll.getVisibility());

        warnings.switches.get(MenuFeature.NOTIFICATIONS_BLOCKED).performClick();
        warnings.switches.get(MenuFeature.BATTERY_RESTRICTED).performClick();
        // Battery is toggled twice and so ends unmuted, which leaves exactly one mute to keep
        // unmute-all visible.
        warnings.switches.get(MenuFeature.BATTERY_RESTRICTED).performClick();
        assertEquals(View.VISIBLE, unmuteAll.getVisibility());

        // Reopened, the screen shows the same mutes.
        warnings.finish();
        warnings = Robolectric.buildActivity(WarningsActivity.class, intent).setup().get();
        assertTrue(warnings.switches.get(MenuFeature.NOTIFICATIONS_BLOCKED).isChecked());
        assertFalse(warnings.switches.get(MenuFeature.BATTERY_RESTRICTED).isChecked());

        warnings.findViewById(R.id.warnings_unmute_all).performClick();
        warnings = Robolectric.buildActivity(WarningsActivity.class, intent).setup().get();
        // After unmute-all, a fresh screen must show every switch off.
        for (Switch mute : warnings.switches.values()) {
            assertFalse(mute.isChecked());
        }
        assertEquals(View.GONE, warnings.findViewById(R.id.warnings_unmute_all).getVisibility());
    }
}
