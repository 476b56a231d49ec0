/*
 * Routes ConnectivityManager callbacks into the shared maps of a NetworkMonitor, choosing the maps
 * by kind: 0 for Wi-Fi, 1 for the default network and 2 for VPN. Wi-Fi events set
 * monitor.addressesChanged and VPN events set monitor.transportsChanged. NetworkMonitor reads
 * these flags to decide whether it may fall back to direct platform queries. The default-network
 * callback records only link properties.
 */
package app.syrivia;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final NetworkMonitor monitor;

    public NetworkChangeCallback(NetworkMonitor monitor, int kind) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void onCapabilitiesChanged(
            Network network,
            NetworkCapabilities capabilities
    ) {
        switch (this.kind) {
            case 0:
                this.monitor.wifiCapabilities.put(network, capabilities);
                this.monitor.addressesChanged = true;
                break;
            case 2:
                this.monitor.vpnCapabilities.put(network, capabilities);
                this.monitor.transportsChanged = true;
                break;
            // Kind 1 stores no capabilities; its events go to the base class.
            default:
                super.onCapabilitiesChanged(network, capabilities);
                break;
        }
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        switch (this.kind) {
            case 0:
                this.monitor.wifiLinkProperties.put(network, lp);
                this.monitor.addressesChanged = true;
                break;
            case 1:
                this.monitor.defaultLinkProperties.put(network, lp);
                break;
            // Kind 2 lands here, so its link properties go into the VPN map.
            default:
                this.monitor.vpnLinkProperties.put(network, lp);
                this.monitor.transportsChanged = true;
                break;
        }
    }

    /**
     * Drops the lost network from both maps of its kind, so NetworkMonitor lookups no longer see
     * it.
     */
    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                this.monitor.wifiCapabilities.remove(network);
                this.monitor.wifiLinkProperties.remove(network);
                this.monitor.addressesChanged = true;
                break;
            case 1:
                this.monitor.defaultLinkProperties.remove(network);
                break;
            default:
                this.monitor.vpnCapabilities.remove(network);
                this.monitor.vpnLinkProperties.remove(network);
                this.monitor.transportsChanged = true;
                break;
        }
    }
}
