/*
 * Base that the onboarding activity and OnboardingNavListener drive for each step. canAdvance
 * gates navigation: only when it returns true does the listener call commitChoice and move on.
 * kind identifies the page, and NotificationPage builds its saved-state key from it.
 */
package app.syrivia;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import de.elvinex.syrivia.OnboardingActivity;

/**
 * Base class for onboarding steps. buildViews builds the page's views and commitChoice commits
 * its choice. The other hooks do nothing by default.
 */
public abstract class OnboardingPage {

    public OnboardingPage(final int kind, final int titleRes, final int questionRes) {
        this.kind = kind;
        this.titleRes = titleRes;
        this.questionRes = questionRes;
    }

    public abstract void buildViews(final OnboardingActivity activity, final ViewGroup container);

    public abstract void commitChoice(final Context context);

    public abstract String getSummary(OnboardingActivity activity);

    public void restoreState(final Bundle savedInstanceState) {
    }

    public void saveState(final Bundle out) {
    }

    public void dismissDialogs() {
    }

    public void onPermissionResult() {
    }

    public void onResume(final OnboardingActivity listener) {
    }

    public void setFocusKey(final String value) {
    }

    /**
     * Default lets the user move on; override it to block both the commit and the step change.
     */
    public boolean canAdvance() {
        return true;
    }

    /**
     * True only for OnboardingNetworkPage instances, including its subclasses.
     */
    public boolean isSkippable() {
        return this instanceof OnboardingNetworkPage;
    }

    public boolean completed;

    public final int kind;
    public final int titleRes;
    public final int questionRes;
}
