/*
 * Snapshot of how the current network was judged: an int state and block reason, the SSID and
 * BSSID that were read, whether legacy security applies, and the matching saved NetworkEntry.
 * Every field is set once and none is validated.
 */
package app.syrivia;

/**
 * Immutable state of the current network: its state, block reason, SSID, BSSID, a legacy
 * security flag and its saved NetworkEntry.
 */
public final class CurrentNetwork {
    public final int state;
    public final int reason;
    public final String ssid;
    public final String bssid;
    public final boolean legacy;
    public final NetworkEntry entry;

    public CurrentNetwork(int state, int reason, String ssid, String bssid, boolean legacy, NetworkEntry entry) {
        this.state = state;
        this.reason = reason;
        this.ssid = ssid;
        this.bssid = bssid;
        this.legacy = legacy;
        this.entry = entry;
    }
}
