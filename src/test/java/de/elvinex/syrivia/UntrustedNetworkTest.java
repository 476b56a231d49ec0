/*
 * Checks how SyriViaService reacts to Wi-Fi changes made through AdbFixture. On an untrusted
 * network with shutdown enabled, it turns wireless debugging off and posts a notification. On a
 * network that hides its name and access point, it posts a trust prompt only after a delay. setUp
 * resets the fixture, grants the secure settings and notification permissions, turns keep-alive on
 * and starts the service, so a running service sees each network change.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import app.syrivia.AdbFixture;
import app.syrivia.PrefsHelper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Wireless debugging goes off on an untrusted Wi-Fi, and a Wi-Fi that cannot be identified brings the trust prompt. */
@RunWith(RobolectricTestRunner.class)
public final class UntrustedNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdbFixture.reset();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS",
                "android.permission.POST_NOTIFICATIONS");
        PrefsHelper.setKeepAliveEnabled(app, true);
        // The service must already run when AdbFixture.connect is called, because the service is
        // what reacts to the change.
        Robolectric.buildService(SyriViaService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The next test class finds no service or toggle of this one. */
    @After
    public void tearDown() {
        AdbFixture.reset();
    }

    @Test
    public void serviceTurnsAdbOffOnAnUntrustedWifi() {
        PrefsHelper.prefs(app).edit().putBoolean("untrusted_shutdown_enabled", true).commit();
        AdbFixture.setAdb(1);
        AdbFixture.connect("\"Cafe\"", "aa:bb:cc:dd:ee:02");
        ShadowLooper.idleMainLooper();
        // The service has switched debugging off, so AdbFixture.adb reads 0.
        assertEquals(0, AdbFixture.adb());
        assertEquals(app.getString(R.string.untrusted_shutdown_off_title),
                notification(6).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void wifiWithoutIdentityBringsTheTrustPromptAndTrustTurnsAdbOn() {
        AdbFixture.setAdb(0);
        // In the background, without background location, the platform hides the access point.
        AdbFixture.connect("<unknown ssid>", "02:00:00:00:00:00");
        ShadowLooper.idleMainLooper();
        // After 5 seconds there is still no prompt. Only after another 15 seconds, 20 in total on
        // the main looper's clock, is notification 3 posted with the identity-unavailable title.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(notification(3));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Notification prompt = notification(3);
        assertEquals(app.getString(R.string.network_prompt_identity_unavailable_title),
                prompt.extras.getString(Notification.EXTRA_TITLE));

        // Opened in the foreground, the app reads the access point and the user trusts it.
        AdbFixture.connect("\"Home\"", "aa:bb:cc:dd:ee:01");
        // The prompt's content intent is the one that opens the decision screen, so its saved
        // intent is used to build that activity directly.
        Intent open = shadowOf(prompt.contentIntent).getSavedIntent();
        NetworkDecisionActivity decision = Robolectric.buildActivity(NetworkDecisionActivity.class, open).setup().get();
        decision.findViewById(R.id.decision_trust).performClick();
        // Trusting on the decision screen turns debugging on at once, so AdbFixture.adb reads 1.
        assertEquals(1, AdbFixture.adb());
        assertTrue(decision.isFinishing());
    }

    /**
     * Returns the active notification with this id, or null when none is posted.
     */
    private Notification notification(int id) {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }
}
