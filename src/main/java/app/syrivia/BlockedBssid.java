/*
 * Carries one blocked access point: its BSSID, the network name it had when it was blocked, and
 * the custom name the user gave it.
 */
package app.syrivia;

/**
 * Immutable holder of three strings. None of them is checked for null.
 */
public final class BlockedBssid {
    public final String bssid;
    public final String ssid;
    public final String name;

    public BlockedBssid(String bssid, String ssid, String name) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.name = name;
    }
}
