/*
 * Click handler with two actions chosen by mode. Mode 0 ends force mode through
 * AppStateUtils.endForce, showing a toast only when that returns true, then runs onDone. Any other
 * mode flips the stored privacy-mode flag, logs the new state, updates the privacy toggle, runs
 * onDone, and refreshes endpoints and the tile.
 */
package app.syrivia;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.elvinex.syrivia.SyriViaTileService;

public final class PrivacyActionListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Runnable onDone;

    public PrivacyActionListener(Activity activity, Runnable onDone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0 -> {
                Activity activity = this.activity;
                if (AppStateUtils.endForce(activity)) KeepAliveHelper.showForceEndedToast(activity);
                // onDone runs even when endForce returns false, so the caller re-renders in both
                // cases.
                onDone.run();
            }
            default -> {
                Activity activity = this.activity;
                boolean nowEnabled = !PrefsHelper.isPrivacyModeEnabled(activity);
                Analytics.log(activity, "user_action", "app", nowEnabled ? "enable" : "disable", "privacy_mode_toggle");
                activity.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("privacy_mode_enabled", nowEnabled).apply();
                PrefsHelper.updatePrivacyToggle(activity);
                // onDone runs after the preference write and the toggle update, so its callback
                // sees the new value.
                onDone.run();
                EndpointCoordinator.refresh(activity);
                SyriViaTileService.refreshIfListening();
            }
        }
    }
}
