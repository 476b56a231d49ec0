/*
 * Captures the current Wi-Fi connection's SSID, BSSID and a grouped security type from
 * WifiManager, and offers cleaned-up views of them. fromContext falls back to an all-null instance
 * when the context, the manager or the connection info is missing, or when any exception is
 * thrown.
 */
package app.syrivia;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class WifiNetworkInfo {

    public final String ssid;
    public final String bssid;
    /**
     * Null when the API level is below 31 or the info was not read. Zero when the platform value
     * is unlisted or reading it failed.
     */
    public final Integer securityType;

    public WifiNetworkInfo(String ssid, String bssid, Integer securityType) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType;
    }

    public static WifiNetworkInfo fromContext(Context context) {
        if (context == null) {
            return new WifiNetworkInfo(null, null, null);
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo == null) {
                    return new WifiNetworkInfo(null, null, null);
                }
                String ssid = connectionInfo.getSSID();
                String bssid = connectionInfo.getBSSID();
                Integer securityType = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // Groups the platform security types into 1, 2 and 3; other values map to 0
                        securityType = switch (connectionInfo.getCurrentSecurityType()) {
                            case 2, 4, 7, 13 -> 2;
                            case 3, 5, 8, 9, 10, 11, 12 -> 3;
                            case 0, 1, 6 -> 1;
                            default -> 0;
                        };
                    } catch (RuntimeException ignored) {
                        securityType = 0;
                    }
                }
                return new WifiNetworkInfo(ssid, bssid, securityType);
            }
        } catch (Exception ignored) {
        }
        return new WifiNetworkInfo(null, null, null);
    }

    /**
     * Returns the SSID without surrounding quotes, or null if it is unknown.
     */
    public String getSsid() {
        // "<unknown ssid>" is the platform's placeholder when the SSID cannot be read, so it is
        // treated like null.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        // The platform wraps UTF-8 SSIDs in double quotes. A reported value of "Home" with its
        // quotes becomes Home, while an unquoted value is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Returns true if the BSSID is set and is not one of the placeholder addresses.
     */
    public boolean hasValidBssid() {
        return bssid != null && !bssid.isEmpty()
                && !"02:00:00:00:00:00".equalsIgnoreCase(bssid)
                && !"00:00:00:00:00:00".equalsIgnoreCase(bssid);
    }
}
