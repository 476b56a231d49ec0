/*
 * Holds one seen network, its BSSID, SSID and lastSeen value, all fixed at construction.
 */
package app.syrivia;

/**
 * Immutable network entry. IgnoreCaseMatcher kinds 0 and 1 match on bssid, ignoring case.
 */
public final class SeenNetworkRecord {
    public final String bssid;
    public final String ssid;
    public final long lastSeen;

    public SeenNetworkRecord(String bssid, String ssid, long lastSeen) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.lastSeen = lastSeen;
    }
}
