package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.syrivia.AdbFixture;
import app.syrivia.PrefsHelper;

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
    private static final String TRUSTED = "aa:bb:cc:dd:ee:01";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdbFixture.reset();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // Wireless debugging is off after every reboot.
        AdbFixture.setAdb(0);
        SyriViaReceiver.addTrustedNetwork(app, TRUSTED, "\"Home\"", "Home");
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
        assertNull(shadowOf(app).getNextStartedService());

        PrefsHelper.setKeepAliveEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyriViaService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SyriViaService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());
    }

    @Test
    public void serviceTurnsAdbOnWhenTheWifiChangesToATrustedOne() {
        PrefsHelper.setKeepAliveEnabled(app, true);
        Robolectric.buildService(SyriViaService.class).create().startCommand(0, 1);
        AdbFixture.connect("\"Cafe\"", "aa:bb:cc:dd:ee:02");
        ShadowLooper.idleMainLooper();
        assertEquals(0, AdbFixture.adb());

        AdbFixture.disconnect();
        ShadowLooper.idleMainLooper();
        AdbFixture.connect("\"Home\"", TRUSTED);
        ShadowLooper.idleMainLooper();
        assertEquals(1, AdbFixture.adb());
    }
}
