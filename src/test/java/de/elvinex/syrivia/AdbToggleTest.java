/*
 * Switches wireless debugging on from three entry points and checks the shared AdbFixture value,
 * where 0 is off and 1 is on. setUp resets the fixture to 0, and each test grants
 * WRITE_SECURE_SETTINGS itself, so the main switch test can first show the refusal. The tile and
 * the widget are driven through their own entry calls, and the widget is read back after every
 * redraw.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import app.syrivia.AdbFixture;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Toggling wireless debugging from the main screen's switch, the quick-settings tile and the widget. */
@RunWith(RobolectricTestRunner.class)
public final class AdbToggleTest {
    private static final String SECURE = "android.permission.WRITE_SECURE_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdbFixture.reset();
        AdbFixture.setAdb(0);
    }

    /** The next test class finds no service or toggle of this one. */
    @After
    public void tearDown() {
        AdbFixture.reset();
    }

    @Test
    public void mainSwitchTogglesAdbOnlyWithThePermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without WRITE_SECURE_SETTINGS the click leaves the value at 0, flips the switch back to
        // unchecked and shows a toast naming the package.
        activity.appSwitch.performClick();
        assertEquals(0, AdbFixture.adb());
        assertFalse(activity.appSwitch.isChecked());
        assertEquals(app.getString(R.string.permission_error_toast, app.getPackageName()),
                ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(SECURE);
        activity.appSwitch.performClick();
        assertEquals(1, AdbFixture.adb());
        assertTrue(activity.appSwitch.isChecked());
    }

    @Test
    public void tileTapTurnsAdbOn() {
        shadowOf(app).grantPermissions(SECURE);
        SyriViaTileService tile = Robolectric.buildService(SyriViaTileService.class).create().get();
        // onStartListening draws the tile from the current value, 0 here, so the tile is inactive
        // before the tap.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(1, AdbFixture.adb());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void widgetTapTurnsAdbOn() {
        shadowOf(app).grantPermissions(SECURE);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is rendered from R.layout.widget_syrivia, and each update replaces its view,
        // so the label is looked up again after every change.
        int id = shadowOf(manager).createWidget(SyriViaWidget.class, R.layout.widget_syrivia);
        TextView label = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label);
        assertEquals(app.getString(R.string.widget_text_off), label.getText().toString());
        label.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());
        label = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label);
        // Right after the tap, the value is already 1 while the label still shows the pending
        // text.
        assertEquals(app.getString(R.string.widget_text_pending), label.getText().toString());
        // Once the enable is confirmed, the widget is drawn again without the pending text.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        label = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label);
        // No AdbFixture.connect call is made in this class, so the confirmed state shows the
        // disconnected text.
        assertEquals(app.getString(R.string.widget_text_disconnected), label.getText().toString());
    }
}
