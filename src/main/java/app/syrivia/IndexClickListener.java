/*
 * Dispatches a click on an indexed view by mode: mode 0 moves the onboarding activity to page
 * index, and any other mode selects index in a ChoiceGroup and notifies its listener.
 */
package app.syrivia;

import android.view.View;

import de.elvinex.syrivia.OnboardingActivity;

public final class IndexClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int index;

    public IndexClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        int index = this.index;
        Object target = this.target;
        switch (mode) {
            case 0 -> ((OnboardingActivity) target).goToPage(index);
            default -> {
                ChoiceGroup group = (ChoiceGroup) target;
                // Tapping the entry that is already selected does nothing, so the listener fires
                // only on a real change.
                if (index != group.selected) {
                    group.select(index);
                    if (group.listener != null) group.listener.onSelect(index);
                }
            }
        }
    }
}
