/*
 * Gives tests a known starting point for the wireless-ADB code. reset() puts every static field
 * shared by the controller, the shutdown job, the endpoint coordinator and the service singletons
 * back to zero or null. setAdb() and adb() write and read the adb_wifi_enabled global setting.
 * connect() and disconnect() change the Wi-Fi and connectivity shadows so the active network is
 * either Wi-Fi or mobile data. Tests call reset() both before and after a case, so no pending
 * toggle, job or instance leaks from one test into the next.
 */
package app.syrivia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaTileService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Test helper: a fresh process for the wireless-ADB jobs (Robolectric keeps the app's static
 * fields from test to test, while each test starts with a new clock), the adb_wifi_enabled
 * setting and a Wi-Fi connection reported as the platform reports it.
 */
public final class AdbFixture {

    /** The static state a new process starts with. */
    public static void reset() {
        // Zeroed so that no token, generation or write time carried over from an earlier test is
        // compared against this test's restarted clock.
        ServiceStateHelper.intentTracker.token = 0L;
        ServiceStateHelper.intentTracker.generation = 0L;
        ServiceStateHelper.intentTracker.lastWriteAt = 0L;
        ServiceStateHelper.intentTracker.setPaused(false);
        ServiceStateHelper.cache.reset();
        // No toggle, user-intent flag or task queued by an earlier test may still fire in this
        // one.
        ServiceStateHelper.pendingToggle = null;
        ServiceStateHelper.manualIntentPending = false;
        ServiceStateHelper.pendingTask = null;
        UntrustedShutdown.pendingJob = null;
        // A new DelayedRunner replaces the shared scheduler, so jobs handed to the old one are no
        // longer reachable from here.
        UntrustedShutdown.scheduler = new DelayedRunner();
        DeveloperIntents.pendingRunnable = null;
        NetworkMonitor.instance = null;
        SyriViaService.instance = null;
        SyriViaTileService.instance = null;
        // A leftover serviceName and port would make ServiceStateHelper.getState report 5 where a
        // test expects 4.
        EndpointCoordinator.owner = null;
        EndpointCoordinator.endpoint = null;
        EndpointCoordinator.listener = null;
        EndpointCoordinator.retryTask = null;
        EndpointCoordinator.serviceName = null;
        EndpointCoordinator.port = 0;
        EndpointCoordinator.generation = 0L;
    }

    public static void setAdb(int value) {
        // The tests use 1 for on and 0 for off.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "adb_wifi_enabled", value);
    }

    public static int adb() {
        // Returns -1 when the setting was never written, so a test can tell an absent value from
        // 0.
        return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "adb_wifi_enabled", -1);
    }

    /**
     * Puts the device on Wi-Fi with location on; an unreadable bssid (02:00:00:00:00:00) is what
     * the platform reports when the identity is unavailable. The registered network callbacks are
     * told on the main looper.
     */
    public static void connect(String ssid, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // What a plain Wi-Fi carries, so that a NetworkRequest for Wi-Fi matches it.
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        // The capabilities are attached to the network that is already active, so that network
        // changes its transport rather than a second network appearing.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Leaves the Wi-Fi: the active network is mobile data again. */
    public static void disconnect() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the connection info drops the ssid and bssid that connect() set.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Only the cellular transport is set and no capabilities, so a Wi-Fi NetworkRequest no
        // longer matches the active network.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
