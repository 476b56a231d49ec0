/*
 * Applies a text result, cast to String, as a name. Action code 0 labels a trusted network by its
 * SSID; any other code renames a blocked BSSID.
 */
package app.syrivia;

import android.app.Activity;

import java.util.function.Consumer;

public final class ActionConsumer implements Consumer {
    /**
     * Picks the branch in accept and sets what payload must hold: a TrustedNetwork for 0 and a
     * BSSID String otherwise, or its cast fails.
     */
    public final int actionCode;
    public final Activity activity;
    public final Object payload;

    public ActionConsumer(Activity activity, Object payload, int actionCode) {
        this.actionCode = actionCode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void accept(Object result) {
        String name = (String) result;
        switch (actionCode) {
            case 0:
                ActivityUtils.setTrustedNetworkLabel(((TrustedNetwork) payload).ssid, activity, name);
                break;
            default:
                KeepAliveHelper.renameBlockedBssid(activity, (String) payload, name);
                break;
        }
    }
}
