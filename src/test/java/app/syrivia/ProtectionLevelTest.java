/*
 * Opens the setup guide directly on its protection page (page 2 of createIntent), clicks the card
 * of a level and presses next. The effect is read back through BackgroundPermissions.evaluate for
 * a second access point named like the trusted Home network. Balanced stores trust_by_name and
 * changes that result from 6 to 10; maximum security changes it back. A second test checks that
 * choosing a level while force mode runs ends force and shows a toast.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SyriViaReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Choosing the protection level on the setup guide's page, and what it changes in the trust check. */
@RunWith(RobolectricTestRunner.class)
public final class ProtectionLevelTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A readable boot count, which ForceModeTest shows is needed to start force with its
        // default span.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        // Home is trusted through access point :01 only; sameNameCause asks about :02.
        SyriViaReceiver.addTrustedNetwork(app, "aa:bb:cc:dd:ee:01", "Home", "Home");
    }

    @Test
    public void balancedIsStoredAndTrustsTheSameName() {
        assertEquals(6, sameNameCause());
        OnboardingActivity activity = openPage();
        ProtectionStep step = (ProtectionStep) activity.openPage;
        pick(step, SecurityMode.BALANCED);
        activity.nextButton.performClick();

        // Next on this page finishes the guide.
        assertTrue(activity.isFinishing());
        assertTrue(PrefsHelper.prefs(app).getBoolean("trust_by_name", false));
        assertEquals(SecurityMode.BALANCED, ActivityUtils.currentSecurityMode(app));
        assertEquals(10, sameNameCause());

        // Maximum takes the name trust back.
        activity = openPage();
        pick((ProtectionStep) activity.openPage, SecurityMode.MAXIMUM_SECURITY);
        activity.nextButton.performClick();
        assertEquals(6, sameNameCause());
    }

    @Test
    public void choosingALevelEndsForceMode() {
        OnboardingActivity activity = openPage();
        ProtectionStep step = (ProtectionStep) activity.openPage;
        // The force card opens the span dialog; confirming its default span starts force mode.
        step.forceRow.view.performClick();
        step.customizer.dialogController.confirmButton.performClick();
        assertTrue(AppStateUtils.isForceActive(app));
        // Starting force selects the force card in the level selector.
        assertEquals(step.forceCardIndex, step.levelSelector.selected);

        pick(step, SecurityMode.BALANCED);
        activity.nextButton.performClick();
        // Idling runs the posted end of force and its toast.
        ShadowLooper.idleMainLooper();
        assertFalse(AppStateUtils.isForceActive(app));
        assertEquals(app.getString(R.string.force_ended_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(SecurityMode.BALANCED, ActivityUtils.currentSecurityMode(app));
    }

    private OnboardingActivity openPage() {
        return Robolectric.buildActivity(OnboardingActivity.class, OnboardingActivity.createIntent(app, 2))
                .setup().get();
    }

    private static void pick(ProtectionStep step, SecurityMode level) {
        // levels and the selector's choices share their indexes, so a level's position in levels
        // selects its card.
        step.levelSelector.choices.get(step.levels.indexOf(level)).view.performClick();
    }

    /** Another access point of the trusted network's name. */
    private int sameNameCause() {
        // The SSID is quoted, security is null and all four facts are true, so none of the
        // missing-fact causes 1 to 4 can apply and only the trust rules decide.
        return BackgroundPermissions.evaluate(app, new WifiNetworkInfo("\"Home\"", "aa:bb:cc:dd:ee:02", null),
                true, true, true, true);
    }
}
