/*
 * A Runnable that redraws the settings screen and can be handed to other components. Kind 0 only
 * calls refreshViews; any other kind first refreshes the USB receiver notification, then calls
 * refreshViews.
 */
package app.syrivia;

import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SettingsActivity;

public final class SettingsRefreshTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsRefreshTask(SettingsActivity this_activity, int i) {
        this.kind = i;
        this.activity = this_activity;
    }

    @Override
    public final void run() {
        SettingsActivity this_activity = this.activity;
        switch (this.kind) {
            case 0:
                this_activity.refreshViews();
                return;
            default:
                SyriViaUsbReceiver.refreshNotification(this_activity);
                this_activity.refreshViews();
                return;
        }
    }
}
