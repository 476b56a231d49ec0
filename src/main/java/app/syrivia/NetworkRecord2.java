package app.syrivia;

/**
 * Immutable network entry. IgnoreCaseMatcher kinds 0 and 1 match on ssid, ignoring case.
 */
public final class NetworkRecord2 {
    public final String ssid;
    public final String label;
    public final long lastSeen;

    public NetworkRecord2(String ssid, String label, long lastSeen) {
        this.ssid = ssid;
        this.label = label;
        this.lastSeen = lastSeen;
    }
}
