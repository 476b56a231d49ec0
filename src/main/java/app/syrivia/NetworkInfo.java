package app.syrivia;

public final class NetworkInfo {
    public final long time;
    public final int level;
    public final String ssid;
    public final boolean secured;
    public final String bssid;
    public final int frequency;
    public final int signal;

    public NetworkInfo(long time, int level, String ssid, boolean secured, String bssid, int frequency, int signal) {
        this.time = time;
        this.level = level;
        // Null SSID and BSSID become empty strings, so these fields are never null.
        this.ssid = ssid != null ? ssid : "";
        this.secured = secured;
        this.bssid = bssid != null ? bssid : "";
        this.frequency = frequency;
        this.signal = signal;
    }
}
