/*
 * Checks how KeepAliveHelper reads the JSON kept under "warning_state" in the app preferences.
 * Each test writes raw JSON with store, then calls loadWarningState, which both builds a
 * SettingsModel and writes pruned state back; reading KeepAliveHelper.load(prefs) afterwards shows
 * what was kept. Dismissals end with their warning, force dismissals are tied to the episode in
 * SettingsModel.learn, and the mute list keeps only names it accepts.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The warning-state store: what a dismissal or a mute hides, and for how long. */
@RunWith(RobolectricTestRunner.class)
public final class WarningStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.prefs(app);

    @Test
    public void dismissalIsDroppedOnceItsWarningEnds() {
        // No POST_NOTIFICATIONS grant yet, so NOTIFICATIONS_BLOCKED is active and the stored
        // dismissal hides it.
        store("{\"LIMITED_dismissed\":\"NOTIFICATIONS_BLOCKED\"}");
        assertTrue(((Set<?>) KeepAliveHelper.loadWarningState(app).hiddenFeatures).contains(MenuFeature.NOTIFICATIONS_BLOCKED));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This load sees the warning ended and removes the dismissal; optString gives "" for the
        // missing key.
        KeepAliveHelper.loadWarningState(app);
        assertEquals("", KeepAliveHelper.load(prefs).optString("LIMITED_dismissed"));
        // Notifications refused again: a new occurrence, shown again.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(KeepAliveHelper.loadWarningState(app).getVisibleItems().contains(MenuFeature.NOTIFICATIONS_BLOCKED));
    }

    @Test
    public void forceDismissalLastsOnlyForItsEpisode() {
        activateForce(1);
        SettingsModel first = KeepAliveHelper.loadWarningState(app);
        // The dismissal records the episode of the first activation, so it hides FORCE_MODE only
        // while learn still matches.
        store("{\"FORCE_dismissed\":\"FORCE_MODE\",\"force_dismissed_episode\":\"" + first.learn + "\"}");
        assertTrue(KeepAliveHelper.loadWarningState(app).filterByKind(MenuSection.FORCE).isEmpty());

        // A new activation while force runs is a new episode.
        activateForce(2);
        SettingsModel second = KeepAliveHelper.loadWarningState(app);
        assertFalse(first.learn.equals(second.learn));
        assertTrue(second.filterByKind(MenuSection.FORCE).contains(MenuFeature.FORCE_MODE));
        assertEquals("", KeepAliveHelper.load(prefs).optString("FORCE_dismissed"));
    }

    @Test
    public void onlyListedWarningsAreMutedAndMutedOnesStayActive() {
        // Without the secure-settings permission SYSTEM_PERMISSION is active; it cannot be muted.
        store("{\"muted\":\"NOTIFICATIONS_BLOCKED,SYSTEM_PERMISSION,NO_SUCH_WARNING\"}");
        KeepAliveHelper.setWarningMuted(app, MenuFeature.KEEP_ALIVE_PAUSED, true);
        SettingsModel model = KeepAliveHelper.loadWarningState(app);
        // A muted warning stays active in enabledFeatures but is left out of the visible items.
        assertTrue(((Set<?>) model.enabledFeatures).contains(MenuFeature.NOTIFICATIONS_BLOCKED));
        assertFalse(model.getVisibleItems().contains(MenuFeature.NOTIFICATIONS_BLOCKED));
        assertTrue(model.filterByKind(MenuSection.SYSTEM).contains(MenuFeature.SYSTEM_PERMISSION));
        // Of the four names, only NOTIFICATIONS_BLOCKED survives in the stored mute list.
        assertEquals("NOTIFICATIONS_BLOCKED", KeepAliveHelper.joinWarningNames((Set<MenuFeature>) model.menuItems));

        // An unreadable state counts as empty, so every warning shows again.
        store("{not json");
        // An unreadable state counts as empty, so the mute is gone and the warning shows again.
        assertTrue(KeepAliveHelper.loadWarningState(app).getVisibleItems().contains(MenuFeature.NOTIFICATIONS_BLOCKED));
    }

    private void store(String json) {
        prefs.edit().putString("warning_state", json).commit();
    }

    /** Starts an unlimited force the way the force dialog stores it. */
    private void activateForce(long start) {
        // The previous force_state is passed along with the new one so updateForceFingerprint can
        // compare them; commit is synchronous, so the next load sees the new state.
        String state = AppStateUtils.serialize(new ForceActivation(5, 0L, start, SystemClock.elapsedRealtime(), -1));
        KeepAliveHelper.updateForceFingerprint(prefs, prefs.edit(), prefs.getString("force_state", null), state, true)
                .putString("force_state", state).commit();
    }
}
