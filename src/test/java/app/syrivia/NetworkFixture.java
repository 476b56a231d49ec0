/*
 * Two kinds of test helpers. connect() makes the Wi-Fi and connectivity shadows report a
 * connection to a given ssid and bssid with a security type. texts() and press() walk a view tree
 * depth first, skipping every view that is not VISIBLE along with its children. texts() gathers
 * every TextView's text; press() clicks the first TextView whose text matches exactly.
 */
package app.syrivia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helper: puts the device on a Wi-Fi network and reads or presses views by their text. */
public final class NetworkFixture {

    /** Connects the device to a WPA2 access point, as the Wi-Fi and connectivity services report it. */
    public static void connect(String ssid, String bssid) {
        // PSK is the default; TrustRulesTest expects a network trusted over it to keep security
        // group 2.
        connect(ssid, bssid, WifiInfo.SECURITY_TYPE_PSK);
    }

    public static void connect(String ssid, String bssid, int securityType) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // The security type is set on the WifiInfo itself, while ssid and bssid go through the
        // shadow.
        info.setCurrentSecurityType(securityType);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only the Wi-Fi transport is added, with none of the capabilities AdbFixture.connect adds
        // for a Wi-Fi NetworkRequest.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Every visible text under the view. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, ArrayList<String> found) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are collected too; a view that is both a TextView
        // and a ViewGroup is added and then walked.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Presses the visible view that shows exactly this text; fails when there is none. */
    public static void press(View root, String text) {
        View view = find(root, text);
        // The failure message lists every visible text, so the log shows what was on screen.
        if (view == null) throw new AssertionError("No button '" + text + "' in " + texts(root));
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The first match in depth-first order wins; later views with the same text are never
        // clicked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View match = find(((ViewGroup) view).getChildAt(i), text);
                if (match != null) return match;
            }
        }
        return null;
    }
}
