/*
 * Opens a rename dialog for one network row; KeepAliveHelper.buildRenameDialog builds it and the
 * owner panel shows it. Kind 0 renames the row's trusted entry, starting from its label. Any other
 * kind renames a blocked access point by BSSID, starting from its custom name. Both pass the
 * panel's onChanged callback to the dialog.
 */
package app.syrivia;

import android.app.Activity;

import de.elvinex.syrivia.R;

public final class NetworkRenameTask implements Runnable {
    public final int kind; // 0 -> rename a known access point, 1 -> rename a blocked access point
    public final NetworkListPanel owner;
    public final NetworkEntry target;

    public NetworkRenameTask(NetworkListPanel listPanel, NetworkEntry entry, int kind) {
        this.kind = kind;
        this.owner = listPanel;
        this.target = entry;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Needs entry.nameTrust to be non-null; the title shows the item's SSID and the
            // dialog starts from its current label.
            case 0: {
                NetworkListPanel listPanel = owner;

                NetworkEntry entry = target;
                TrustedNetwork item = entry.nameTrust;
                Object[] formatArgs = new Object[] { item.ssid };
                Activity ctx = listPanel.activity;
                String title = ctx.getString(R.string.network_ap_rename_title, formatArgs);
                // The consumer gets the trusted item itself, with kind 0.
                ActionConsumer consumer = new ActionConsumer(ctx, item, 0);
                Runnable onChanged = listPanel.onChanged;
                listPanel.showDialog(KeepAliveHelper.buildRenameDialog(ctx, title, item.label, consumer, onChanged));
                return;
            }
            default: {
                NetworkListPanel listPanel = owner;

                NetworkEntry entry = target;
                String bssidStr = entry.bssid;
                Activity ctx = listPanel.activity;
                String title = ctx.getString(R.string.network_ap_rename_title_blocked);
                // Here the consumer is keyed by the BSSID string with kind 1, and the title has no
                // SSID argument.
                ActionConsumer consumer = new ActionConsumer(ctx, bssidStr, 1);
                String currentLabel = entry.customName;
                Runnable onChanged = listPanel.onChanged;
                listPanel.showDialog(KeepAliveHelper.buildRenameDialog(ctx, title, currentLabel, consumer, onChanged));
                return;
            }
        }
    }
}
