/*
 * Immutable record of one saved access point. It holds its identity, its known and custom names,
 * its trust state with the block reason, its trusted-list record, and whether it is connected or
 * hidden.
 */
package app.syrivia;

/**
 * One access point of the saved-network list: a trusted or blocked BSSID with what is known about
 * it. Built only by BackgroundPermissions.loadNetworks.
 */
public final class NetworkEntry {
    /** Never null. */
    public final String bssid;
    /** The network name, or null when none is known. */
    public final String ssid;
    /** The user's custom name, or null. */
    public final String customName;
    /** 1 trusted, 2 trusted by name, 3 blocked, 4 unknown, 5 unreadable, 6 no Wi-Fi. */
    public final int state;
    /** Why a blocked entry is blocked: 1 its access point, 3 its name; 0 when not blocked. */
    public final int reason;
    /** The trusted-list record of this BSSID, or null. */
    public final TrustedNetwork nameTrust;
    /** True for the access point the device is connected to. */
    public final boolean connected;
    /** True when the SSID cannot be used as a name, as for a hidden network. */
    public final boolean hidden;

    /**
     * Values are stored without checks, so the non-null bssid and the valid state and reason codes
     * depend on the caller.
     */
    public NetworkEntry(String bssid, String ssid, String customName, int state, int reason,
            TrustedNetwork nameTrust, boolean connected, boolean hidden) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.customName = customName;
        this.state = state;
        this.reason = reason;
        this.nameTrust = nameTrust;
        this.connected = connected;
        this.hidden = hidden;
    }
}
