/*
 * Runs one onboarding navigation action, chosen by index, against the activity's step state. Step
 * 0 is the first screen, steps 1 to pages.size() show pages.get(step - 1), and pages.size() + 1 is
 * the last screen. While openPage is set, indexes 1 and 2 never change the step.
 */
package app.syrivia;

import android.view.View;

import de.elvinex.syrivia.OnboardingActivity;

public final class OnboardingNavListener implements View.OnClickListener {

    public final OnboardingActivity activity;
    public final int index;

    public OnboardingNavListener(final OnboardingActivity activity, final int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final OnboardingActivity activity = this.activity;
        switch (this.index) {
            case 0:
                activity.finishOnboarding();
                break;
            case 1:
                // Moves back one step, never below 0.
                if (activity.openPage == null) {
                    final int step = activity.step;
                    if (step != 0) activity.showStep(step - 1);
                }
                break;
            case 2: {
                final int step = activity.step;
                if (step == 0) {
                    activity.finishOnboarding();
                } else if (activity.openPage == null && step <= activity.pages.size()) {
                    activity.showStep(activity.step + 1);
                }
                break;
            }
            // Commits and closes an open page, or commits the current page and advances;
            // canAdvance gates both. With 3 pages, for example, step 4 finishes onboarding.
            default: {
                final OnboardingPage openPage = activity.openPage;
                if (openPage != null) {
                    if (openPage.canAdvance()) {
                        activity.openPage.commitChoice(activity);
                        activity.closeOpenPage();
                    }
                } else {
                    final int step = activity.step;
                    if (step == 0) {
                        activity.showStep(1);
                    } else if (step == activity.pages.size() + 1) {
                        activity.finishOnboarding();
                    } else if (activity.pages.get(activity.step - 1).canAdvance()) {
                        activity.pages.get(activity.step - 1).commitChoice(activity);
                        activity.showStep(activity.step + 1);
                    }
                }
                break;
            }
        }
    }
}
