/*
 * Serves as a dialog button listener whose action, fixed at construction, picks which screen to
 * open from the owning NetworkSettingsPanel's activity; the button index passed to onClick is
 * ignored.
 */
package app.syrivia;

import android.app.Activity;
import android.content.DialogInterface;

import de.elvinex.syrivia.OnboardingActivity;

/**
 * Action 0 opens the app's system settings page. Any other action starts OnboardingActivity with
 * argument 2.
 */
public final class BackgroundLocationDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final NetworkSettingsPanel owner;

    public BackgroundLocationDialogListener(NetworkSettingsPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any action other than 0, including negative values, takes the default branch.
        switch (this.action) {
            case 0:
                KeepAliveHelper.openAppSettings(this.owner.activity);
                return;
            default:
                Activity activity = this.owner.activity;
                activity.startActivity(OnboardingActivity.createIntent(activity, 2));
                return;
        }
    }
}
