/*
 * Checks that SyriViaService brings wireless debugging back: after a boot broadcast, after a
 * change to a trusted Wi-Fi, and not after the user switched it off. setUp grants the
 * secure-settings permission, starts with the value at 0, registers "Home" with TRUSTED as a
 * trusted network and clears the recorded service starts. Services are never run on their own
 * here: each test builds one and calls startCommand, then idles the main looper so its posted
 * checks run.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.syrivia.AdbFixture;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceStateHelper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Keep-alive: wireless debugging comes back after a reboot and on a change to a trusted Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public final class KeepAliveTest {
    /**
     * The BSSID registered as trusted in setUp; aa:bb:cc:dd:ee:02 ("Cafe") is never registered, so
     * it counts as untrusted.
     */
    private static final String TRUSTED = "aa:bb:cc:dd:ee:01";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdbFixture.reset();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // Wireless debugging is off after every reboot.
        AdbFixture.setAdb(0);
        SyriViaReceiver.addTrustedNetwork(app, TRUSTED, "\"Home\"", "Home");
        // Clearing the recorded starts means getNextStartedService only returns starts caused by
        // the test.
        shadowOf(app).clearStartedServices();
    }

    /** The next test class finds no service or toggle of this one. */
    @After
    public void tearDown() {
        AdbFixture.reset();
    }

    @Test
    public void bootStartsTheServiceOnlyWithKeepAliveAndItTurnsAdbOn() {
        AdbFixture.connect("\"Home\"", TRUSTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Keep-alive is off by default, so the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        PrefsHelper.setKeepAliveEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyriViaService.class.getName(), started.getComponent().getClassName());
        // The start is only recorded, so the service is built from the captured intent and its
        // command run by hand.
        Robolectric.buildService(SyriViaService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());
    }

    @Test
    public void switchedOffByTheUserItStaysOffUnderTheServiceCard() {
        // Granted so the service can post the card read back with id 1 at the end.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        PrefsHelper.setKeepAliveEnabled(app, true);
        AdbFixture.connect("\"Home\"", TRUSTED);
        Robolectric.buildService(SyriViaService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());

        PrefsHelper.prefs(app).edit().putBoolean("onboarding_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.appSwitch.performClick();
        // Past the deferral of a second toggle and the service's next check.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0, AdbFixture.adb());
        assertEquals(2, ServiceStateHelper.getState(app));
        Notification card = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.widget_text_off), card.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceTurnsAdbOnWhenTheWifiChangesToATrustedOne() {
        PrefsHelper.setKeepAliveEnabled(app, true);
        Robolectric.buildService(SyriViaService.class).create().startCommand(0, 1);
        AdbFixture.connect("\"Cafe\"", "aa:bb:cc:dd:ee:02");
        ShadowLooper.idleMainLooper();
        // "Cafe" is not trusted, so the running service leaves the value at 0.
        assertEquals(0, AdbFixture.adb());

        // The disconnect makes "Home" a fresh connection, and the service turns the value to 1 on
        // that change.
        AdbFixture.disconnect();
        ShadowLooper.idleMainLooper();
        AdbFixture.connect("\"Home\"", TRUSTED);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());
    }
}
