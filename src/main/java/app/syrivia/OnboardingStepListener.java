/*
 * Forwards every selection change on a keep-alive step to updateHintVisibility; the selected index
 * itself is ignored.
 */
package app.syrivia;

import de.elvinex.syrivia.OnboardingActivity;

public final class OnboardingStepListener implements SelectionListener {

    public final OnboardingActivity activity;
    public final KeepAliveOnboardingStep step;

    public OnboardingStepListener(final KeepAliveOnboardingStep step, final OnboardingActivity activity) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void onSelect(final int selected) {
        this.step.updateHintVisibility(this.activity);
    }
}
