/*
 * Runs one UI step on a MainActivity, chosen by an integer code: it either refreshes the screen or
 * status, or starts onboarding or another screen.
 */
package app.syrivia;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.OnboardingActivity;

// Runs one of several MainActivity actions, selected by index.
public final class MainActivityAction implements Runnable {
	public final MainActivity activity;
	public final int action;
	
	public MainActivityAction (MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	
	@Override
	public final void run () {
		MainActivity activity = this.activity;
		switch (action) {
			case 0:
				// The pending task is cleared before updateUi runs, so the refresh can schedule a
				// new one.
				activity.pendingTask = null;
				activity.updateUi();
				break;
				
			case 1:
				activity.updateStatus();
				break;
				
			case 2:
				activity.startActivity(OnboardingActivity.createIntent(activity, 3)
				.putExtra("onboarding_focus_item", "system"));
				break;
				
			case 3:
				activity.startActivity(KeepAliveHelper.createIntent(activity,
				(MenuFeature) activity.shownSettings.filterByKind(MenuSection.LESS_SECURE).iterator().next()));
				break;
				
			case 4:
				activity.startActivity(ActivityIntents.create(activity));
				break;
				
			// Any code other than 0 to 4 opens the first LIMITED entry, which must exist.
			default:
				activity.startActivity(KeepAliveHelper.createIntent(activity,
				(MenuFeature) activity.shownSettings.filterByKind(MenuSection.LIMITED).iterator().next()));
		}
	}
}
