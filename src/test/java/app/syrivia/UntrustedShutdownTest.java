/*
 * Drives UntrustedShutdown.onUntrustedShutdown against a created SyriViaService and reads the
 * result from AdbFixture.adb() and the title of the notification with id 6. setUp always starts
 * from the same place: the shared fixture reset, both permissions granted, keep-alive on, the
 * value at 1 and a connection to "Cafe" with BSSID aa:bb:cc:dd:ee:02. The first test removes one
 * blocker at a time, so each step passes only while the blockers after it still hold; the second
 * covers a network whose identity cannot be read.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SyriViaService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The branches of the untrusted shutdown: what keeps wireless debugging on, its failure and the rechecks. */
@RunWith(RobolectricTestRunner.class)
public final class UntrustedShutdownTest {
    private static final String SECURE = "android.permission.WRITE_SECURE_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();
    private SyriViaService service;

    @Before
    public void setUp() {
        AdbFixture.reset();
        shadowOf(app).grantPermissions(SECURE, "android.permission.POST_NOTIFICATIONS");
        PrefsHelper.setKeepAliveEnabled(app, true);
        AdbFixture.setAdb(1);
        AdbFixture.connect("\"Cafe\"", "aa:bb:cc:dd:ee:02");
        service = Robolectric.buildService(SyriViaService.class).create().get();
        // Runs the work the service posted while being created, so each test starts from a settled
        // service.
        ShadowLooper.idleMainLooper();
    }

    /** The next test class finds no service or toggle of this one. */
    @After
    public void tearDown() {
        AdbFixture.reset();
    }

    @Test
    public void onlyAnUntrustedNetworkWithoutExemptionTurnsAdbOff() {
        // untrusted_shutdown_enabled has not been written yet, so this call changes nothing.
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertEquals(1, AdbFixture.adb());

        PrefsHelper.prefs(app).edit().putBoolean("untrusted_shutdown_enabled", true).commit();
        // A person's toggle that still waits is not overtaken.
        ServiceStateHelper.setEnabled(app, true, "app", null);
        // Two calls in a row leave the second toggle waiting, and that wait alone keeps the value
        // at 1 below.
        ServiceStateHelper.setEnabled(app, true, "app", null);
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertEquals(1, AdbFixture.adb());
        // Idling one second lets the waiting toggle finish, so the next steps meet only the manual
        // override.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        UntrustedShutdown.recordManualOverride(app, true);
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertEquals(1, AdbFixture.adb());
        assertNull(notification());

        // An override for another access point is dropped; without the permission the user is told.
        PrefsHelper.prefs(app).edit().putString("untrusted_shutdown_manual_bssid", "aa:bb:cc:dd:ee:09").commit();
        shadowOf(app).denyPermissions(SECURE);
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertEquals(1, AdbFixture.adb());
        assertEquals(app.getString(R.string.untrusted_shutdown_failed_title), notification());

        // Once the permission is back, the value drops to 0 and the same id 6 carries the off
        // title instead of the failure.
        shadowOf(app).grantPermissions(SECURE);
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertEquals(0, AdbFixture.adb());
        assertEquals(app.getString(R.string.untrusted_shutdown_off_title), notification());
    }

    @Test
    public void unidentifiedNetworkIsRecheckedTwiceBeforeAdbGoesOff() {
        PrefsHelper.prefs(app).edit().putBoolean("untrusted_shutdown_enabled", true).commit();
        // These are the values Android reports when the Wi-Fi identity is hidden, so the network
        // cannot be judged at once and a PromptRunnable is queued instead.
        AdbFixture.connect("<unknown ssid>", "02:00:00:00:00:00");
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        PromptRunnable job = UntrustedShutdown.pendingJob;
        assertNotNull(job);
        // A second call while the job waits reuses it rather than queuing another one.
        UntrustedShutdown.onUntrustedShutdown(service, "test");
        assertSame(job, UntrustedShutdown.pendingJob);

        // At 5 s the rechecks are not finished and the value is still 1; by 20 s in total they
        // are, and it is 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, AdbFixture.adb());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(0, AdbFixture.adb());
    }

    /**
     * Returns the title of the active notification with id 6, or null when none is posted.
     */
    private String notification() {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == 6) {
                return posted.getNotification().extras.getString(Notification.EXTRA_TITLE);
            }
        }
        return null;
    }
}
