/*
 * Checks ServiceStateHelper's getState, shouldEnable and setEnabled against adb_wifi_enabled.
 * AdbFixture resets the shared statics before and after each test, and the setting starts at 0.
 * The state climbs from 1 as the secure-settings permission, keep-alive, adb on and a cached
 * endpoint are added one by one. setEnabled returns 1 when it writes at once, 2 when a toggle
 * right after another is deferred, and 3 when the permission is missing. A deferred toggle reports
 * to its callback when the main looper runs it.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The wireless-ADB controller's rules: the states 1 to 5, the missing permission and the deferral of rapid toggles. */
@RunWith(RobolectricTestRunner.class)
public final class ServiceStateHelperTest {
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
    public void statesOneToFiveAndTheDirectionOfATap() {
        // With nothing granted or enabled the state is 1; each following step adds one condition
        // and raises it by one.
        assertEquals(1, ServiceStateHelper.getState(app));
        shadowOf(app).grantPermissions(SECURE);
        assertEquals(2, ServiceStateHelper.getState(app));
        PrefsHelper.setKeepAliveEnabled(app, true);
        assertEquals(3, ServiceStateHelper.getState(app));
        // A tap turns adb on from state 3 and off from state 4.
        assertTrue(ServiceStateHelper.shouldEnable(3));

        AdbFixture.setAdb(1);
        assertEquals(4, ServiceStateHelper.getState(app));
        assertFalse(ServiceStateHelper.shouldEnable(4));
        // Writing the coordinator's cached endpoint directly moves the state from 4 to 5 without
        // any discovery.
        EndpointCoordinator.serviceName = "192.168.1.20";
        EndpointCoordinator.port = 37123;
        assertEquals(5, ServiceStateHelper.getState(app));

        // Turned off by a person, keep-alive no longer waits to turn it on again.
        assertEquals(1, ServiceStateHelper.setEnabled(app, false, "app", null));
        assertEquals(2, ServiceStateHelper.getState(app));
    }

    @Test
    public void rapidTogglesAreDeferredAndTheLastOneWins() {
        shadowOf(app).grantPermissions(SECURE);
        assertEquals(1, ServiceStateHelper.setEnabled(app, true, "app", null));
        assertEquals(1, AdbFixture.adb());

        ArrayList<Integer> off = new ArrayList<>();
        ArrayList<Integer> on = new ArrayList<>();
        // A toggle right after the last write is deferred: it returns 2 and leaves the setting at
        // 1 for now.
        assertEquals(2, ServiceStateHelper.setEnabled(app, false, "tile", off::add));
        assertEquals(1, AdbFixture.adb());
        assertTrue(ServiceStateHelper.hasNewerUserIntent(app));
        // The later on toggle supersedes the pending off. After one second the off callback has
        // received only 2, the on callback 2 and then 1, and the setting is still 1.
        assertEquals(2, ServiceStateHelper.setEnabled(app, true, "widget", on::add));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(2), off);
        assertEquals(Arrays.asList(2, 1), on);
        assertEquals(1, AdbFixture.adb());
        assertTrue(ServiceStateHelper.isPending());

        // The confirmation finds the setting on and ends the pending state.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(ServiceStateHelper.isPending());
    }

    @Test
    public void withoutThePermissionNothingIsWrittenAlsoForADeferredToggle() {
        // Without the permission, setEnabled returns 3 and writes nothing.
        assertEquals(3, ServiceStateHelper.setEnabled(app, true, "app", null));
        assertEquals(0, AdbFixture.adb());

        shadowOf(app).grantPermissions(SECURE);
        assertEquals(1, ServiceStateHelper.setEnabled(app, true, "app", null));
        ArrayList<Integer> off = new ArrayList<>();
        assertEquals(2, ServiceStateHelper.setEnabled(app, false, "app", off::add));
        // The permission is withdrawn after the toggle was deferred. When the toggle runs, its
        // callback gets 3 and the setting keeps its 1.
        shadowOf(app).denyPermissions(SECURE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(2, 3), off);
        assertEquals(1, AdbFixture.adb());
    }
}
