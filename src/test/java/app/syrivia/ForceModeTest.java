/*
 * Drives force mode through the real SettingsActivity on an untrusted Wi-Fi, with
 * untrusted_shutdown_enabled on and adb_wifi_enabled starting at 1. start() opens the panel's
 * dialog, picks a span and confirms. It then builds SyriViaService from the intent the app queued
 * and runs its first command. The tests end force with the end button or by moving the shadow
 * clock past the span, and check that the setting drops to 0. A third test shows that without a
 * boot count only the acknowledged unlimited span starts force.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;
import de.elvinex.syrivia.SyriViaService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Force mode from the settings' force panel on an untrusted Wi-Fi: it keeps wireless debugging on
 * while it runs, and the untrusted-network shutdown takes over once it ends or runs out.
 */
@RunWith(RobolectricTestRunner.class)
public final class ForceModeTest {
    private Application app;
    private SettingsActivity settings;
    private ServiceController<SyriViaService> service;

    @Before
    public void setUp() {
        // Statics outlive the application of an earlier test in this JVM: its service and a toggle
        // that its main looper never ran.
        SyriViaService.instance = null;
        ServiceStateHelper.pendingToggle = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // A readable boot count; the third test writes -1 to take it away.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        // commit() writes synchronously, so the preference is in place before the activity reads
        // it.
        PrefsHelper.prefs(app).edit().putBoolean("untrusted_shutdown_enabled", true).commit();
        // Cafe is never added as a trusted network.
        NetworkFixture.connect("Cafe", "aa:bb:cc:dd:ee:09");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Destroys the service this test built, so it cannot act during the next test.
        if (service != null) service.destroy();
    }

    @Test
    public void endButtonEndsForceAndAdbGoesOff() {
        start(R.id.force_span_1h);
        assertEquals(View.VISIBLE, settings.force.endButton.getVisibility());

        settings.findViewById(R.id.settings_force_end).performClick();
        // Idling runs the work the click posted; with force over, the untrusted shutdown turns adb
        // off.
        ShadowLooper.idleMainLooper();
        assertFalse(AppStateUtils.isForceActive(app));
        assertEquals(settings.getString(R.string.force_status_off), settings.force.statusText.getText().toString());
        assertEquals(0, adb());
    }

    @Test
    public void timedSpanRunsOutAndAdbGoesOff() {
        start(R.id.force_span_24h);
        // At 23 hours into a 24-hour span force still runs and adb stays 1. Two more hours, 25 in
        // total, pass the end time and adb is turned off.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        ShadowLooper.idleMainLooper();
        assertTrue(AppStateUtils.isForceActive(app));
        assertEquals(1, adb());

        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        ShadowLooper.idleMainLooper();
        assertFalse(AppStateUtils.isForceActive(app));
        assertEquals(0, adb());
    }

    @Test
    public void onlyTheAcknowledgedUnlimitedSpanStartsWithoutBootCount() {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", -1);
        settings.findViewById(R.id.settings_force_activate).performClick();
        ForceModeDialog dialog = settings.force.dialogController;
        // Confirming with the default span is refused without a boot count: force stays off and
        // the toast says so.
        dialog.confirmButton.performClick();
        assertFalse(AppStateUtils.isForceActive(app));
        assertEquals(app.getString(R.string.force_not_started_toast), ShadowToast.getTextOfLatestToast());

        dialog.dialog.findViewById(R.id.force_span_unlimited).performClick();
        // Unlimited keeps confirm disabled until the acknowledgement box is ticked, so the click
        // that follows changes nothing.
        assertFalse(dialog.confirmButton.isEnabled());
        dialog.confirmButton.performClick();
        assertFalse(AppStateUtils.isForceActive(app));
        dialog.ackCheckBox.performClick();
        dialog.confirmButton.performClick();
        // 400 days, far beyond the longest timed span, still leave the unlimited force active.
        ShadowSystemClock.advanceBy(Duration.ofDays(400));
        assertTrue(ChoiceKeys.isUnlimited(AppStateUtils.getActiveForce(app).code));
    }

    /** Starts force with the span from the panel's dialog, then the service the app starts. */
    private void start(int spanButton) {
        settings.findViewById(R.id.settings_force_activate).performClick();
        ForceModeDialog dialog = settings.force.dialogController;
        dialog.dialog.findViewById(spanButton).performClick();
        dialog.confirmButton.performClick();
        assertTrue(AppStateUtils.isForceActive(app));
        assertTrue(PrefsHelper.isKeepAliveEnabled(app));
        assertTrue(ChoiceKeys.allowsAdb(ActivityUtils.networkDecision(app)));

        // The confirm click only queues a service start. The test builds the service from that
        // intent itself and runs onStartCommand with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyriViaService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SyriViaService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The service's check leaves wireless debugging on while force runs.
        assertEquals(1, adb());
    }

    private int adb() {
        // -1 marks a setting that was never written.
        return Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", -1);
    }
}
