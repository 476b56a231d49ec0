/*
 * Runs a block or unblock step on an SSID name for the owner panel, chosen by kind. Kinds 0 and 2
 * hand off to the panel's unblock confirmation, while kind 1 and any other value block the name at
 * once.
 */
package app.syrivia;

import android.app.Activity;

public final class NetworkToggleTask implements Runnable {
    public final int kind;
    public final NetworkListPanel owner;
    public final String ssid;

    public NetworkToggleTask(NetworkListPanel listPanel, String ssid, int kind) {
        this.kind = kind;
        this.owner = listPanel;
        this.ssid = ssid;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.confirmUnblockName(ssid);
                return;

            case 1: {
                Activity ctx = owner.activity;
                int result = KeepAliveHelper.blockSsid(ctx, ssid);
                // A blockSsid result of 6 is reported as failure code 8; any other result is
                // reported as 6.
                int mapped = (result == 6) ? 8 : 6;
                owner.onDecisionResult(ssid, mapped);
                return;
            }
            case 2:
                owner.confirmUnblockName(ssid);
                return;

            default: {
                Activity ctx = owner.activity;
                int result = KeepAliveHelper.blockSsid(ctx, ssid);
                int mapped = (result == 6) ? 8 : 6;
                owner.onDecisionResult(ssid, mapped);
            }
        }
    }
}
