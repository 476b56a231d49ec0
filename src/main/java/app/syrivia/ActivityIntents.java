/*
 * Builds the intent for the paused keep-alive warning card by passing the activity and the
 * paused-card feature to KeepAliveHelper.createIntent, which creates the intent itself.
 */
package app.syrivia;

import android.app.Activity;
import android.content.Intent;

/** Intents of the main screen's warning cards that no single warning feature decides. */
public final class ActivityIntents {
    /**
     * The paused keep-alive card. Only a toggle made in the app ends the pause, so it leads to
     * the main screen with its wireless-debugging switch.
     */
    public static Intent create(Activity activity) {
        return KeepAliveHelper.createIntent(activity, MenuFeature.KEEP_ALIVE_PAUSED);
    }
}
