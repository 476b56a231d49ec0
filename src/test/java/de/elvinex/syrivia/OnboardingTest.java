/*
 * Runs the setup guide from MainActivity's first start and checks paging, the progress and title
 * texts, the stored keep-alive choice and the finish. step starts at zero. Steps one to
 * pages.size() show the entries of pages, pages.size()+1 shows the overview, and one more next
 * closes the guide. The second test starts with choices already stored and checks that paging
 * through without touching anything keeps them.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.syrivia.KeepAliveOnboardingStep;
import app.syrivia.NetworkFixture;
import app.syrivia.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup guide as the first start opens it: every page forward and back, a choice, and the end. */
@RunWith(RobolectricTestRunner.class)
public final class OnboardingTest {

    @Test
    public void firstStartRunsTheGuideForwardAndBack() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent;
        // MainActivity may start other activities first, so intents are discarded until the
        // guide's appears. If the queue runs empty, intent is null and the test fails there.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!OnboardingActivity.class.getName().equals(intent.getComponent().getClassName()));
        // The flag is already stored when the guide is started, before the guide is built.
        assertTrue(PrefsHelper.prefs(app).getBoolean("onboarding_shown", false));
        OnboardingActivity guide = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        assertEquals(0, guide.step);
        int pages = guide.pages.size();

        // The first next moves from step zero to page one, the keep-alive page, where the choice
        // at index 1 is picked. The check below reads that choice back as keep-alive on.
        guide.nextButton.performClick();
        ((KeepAliveOnboardingStep) guide.currentPage()).selectionGroup.choices.get(1).view.performClick();
        // Each page shows its progress as step of pages and the title of pages entry step-1. With
        // 4 pages the progress runs from 1 of 4 to 4 of 4, and the last next reaches step 5, the
        // overview.
        for (int step = 1; step <= pages; step++) {
            assertEquals(guide.getString(R.string.onboarding_progress, step, pages), guide.progressView.getText().toString());
            assertEquals(guide.getString(guide.pages.get(step - 1).titleRes), guide.titleView.getText().toString());
            guide.nextButton.performClick();
        }
        // The keep-alive page stored its choice where the app reads it, and the overview shows it.
        assertTrue(PrefsHelper.isKeepAliveEnabled(app));
        assertEquals(pages + 1, guide.step);
        assertTrue(NetworkFixture.texts(guide.content).contains(guide.getString(R.string.onboarding_value_on)));

        // Back walks down from the overview to step 1, one step per press. The keep-alive page
        // still holds the choice at index 1 afterwards.
        for (int step = pages; step >= 1; step--) {
            guide.backButton.performClick();
            assertEquals(step, guide.step);
        }
        assertEquals(1, ((KeepAliveOnboardingStep) guide.currentPage()).selectionGroup.selected);

        // Pages forward again to the overview, where the guide is still open until one more next
        // finishes it.
        for (int step = 1; step <= pages; step++) {
            guide.nextButton.performClick();
        }
        assertFalse(guide.isFinishing());
        guide.nextButton.performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideKeepsTheStoredChoicesOnItsFirstBuild() {
        Application app = RuntimeEnvironment.getApplication();
        // Both flags are stored before the guide is built. The guide must start from them, or
        // paging through its defaults would overwrite them.
        PrefsHelper.prefs(app).edit().putBoolean("keep_alive_enabled", true)
                .putBoolean("notification_details_enabled", true).commit();
        OnboardingActivity guide = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // pages.size()+1 presses go from step 0 to the overview without touching any choice.
        for (int step = 0; step <= guide.pages.size(); step++) {
            guide.nextButton.performClick();
        }
        assertEquals(guide.pages.size() + 1, guide.step);
        assertTrue(PrefsHelper.isKeepAliveEnabled(app));
        assertTrue(PrefsHelper.isNotificationDetailsEnabled(app));
    }
}
