/*
 * Holds one trusted-network record as final fields that the constructor copies unchanged. The id
 * joins the record's preference keys, and the optional parts (name, label, security) stay null
 * when absent.
 */
package app.syrivia;

/**
 * One record of the trusted-network list, stored in syrivia_prefs under
 * "trusted_network_<id>_bssid", "_ssid", "_name", "_label" (strings) and "_security" (an int,
 * absent when unknown), with the ids listed in "trusted_network_ids".
 */
public final class TrustedNetwork {
    /**
     * The number inside every key of this record, as in trusted_network_<id>_bssid.
     */
    public final int id;
    /** Never null: records without a BSSID are not loaded. */
    public final String bssid;
    /** The SSID given when trusting, or the address standing in for a hidden network. */
    public final String ssid;
    /** The network name kept for name matching, or null. */
    public final String name;
    /** The user's custom name, or null. */
    public final String label;
    /** The security group of WifiNetworkInfo.securityType when trusted, or null when unknown. */
    public final Integer security;

    /**
     * Stores the arguments as given; the non-null BSSID rule is kept by the loading code, not
     * here.
     */
    public TrustedNetwork(int id, String bssid, String ssid, String name, String label, Integer security) {
        this.id = id;
        this.bssid = bssid;
        this.ssid = ssid;
        this.name = name;
        this.label = label;
        this.security = security;
    }
}
