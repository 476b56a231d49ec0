/*
 * Tests endpoint discovery end to end. setUp binds a real ServerSocket, which plays adbd, on the
 * machine's first non-loopback IPv4 address and reports that address to the network monitor as a
 * Wi-Fi link. Each test then feeds NSD discovery and resolve callbacks through the shadow
 * NsdManager. A resolved host and port is probed off the main thread, and a reachable one is shown
 * in notification 1 and in the tile's subtitle. EndpointCoordinator's statics are shared, so setUp
 * and tearDown both clear them under the class lock. await() bridges the background probe and the
 * main looper by polling.
 */
package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import de.elvinex.syrivia.SyriViaTileService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

/** Finding the wireless-debugging endpoint by NSD and showing it in notification 1 and the tile. */
@RunWith(RobolectricTestRunner.class)
public final class EndpointDiscoveryTest {
    /**
     * The discovery listener is registered and looked up under this exact string, trailing dot
     * included.
     */
    private static final String TYPE = "_adb-tls-connect._tcp.";
    private Application app;
    private NetworkChangeCallback wifi;
    /**
     * One network with a fixed id serves both the Wi-Fi callbacks in setUp and the onLost in
     * tearDown, so they refer to the same network.
     */
    private final Network network = ShadowNetwork.newInstance(4711);
    private ServerSocket adbd;
    private SyriViaTileService tile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first as well, because an earlier test in this JVM may have left an endpoint,
        // listener or retry behind.
        resetCoordinator();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS", "android.permission.POST_NOTIFICATIONS");
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        PrefsHelper.prefs(app).edit().putBoolean("notification_details_enabled", true).apply();
        // adbd listens on this machine's own Wi-Fi address, which the system reports to the monitor.
        adbd = new ServerSocket();
        // Port 0 lets the system pick a free port; the tests read it back from getLocalPort().
        adbd.bind(new InetSocketAddress(ownAddress(), 0));
        // The callback wraps the monitor directly, so the test calls onCapabilitiesChanged and
        // onLinkPropertiesChanged itself instead of going through ConnectivityManager.
        wifi = new NetworkChangeCallback(NetworkMonitor.getInstance(app), 0);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // A /24 link address holding the socket's own address, so the monitor sees wlan0 own the
        // address adbd is bound to.
        link.addLinkAddress(new LinkAddress(adbd.getInetAddress(), 24));
        wifi.onCapabilitiesChanged(network, capabilities);
        wifi.onLinkPropertiesChanged(network, link);
    }

    @After
    public void tearDown() throws Exception {
        // The tile stops listening before the network is lost and the coordinator is cleared.
        if (tile != null) tile.onStopListening();
        wifi.onLost(network);
        resetCoordinator();
        adbd.close();
    }

    @Test
    public void resolvedEndpointShowsInNotificationAndTile() throws Exception {
        tile = Robolectric.buildService(SyriViaTileService.class).create().get();
        tile.onStartListening();
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(TYPE);
        // Starting to listen on the tile leads to exactly one discovery registration for the adb
        // type.
        assertEquals(1, listeners.size());
        NsdServiceInfo found = service();
        listeners.get(0).onServiceFound(found);
        NsdServiceInfo resolved = service();
        resolved.setHost(adbd.getInetAddress());
        resolved.setPort(adbd.getLocalPort());
        // The shadow keys resolve listeners by the found info object; the resolved info points at
        // the local socket, so the probe can connect.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        String host = adbd.getInetAddress().getHostAddress();
        String endpoint = host + ":" + adbd.getLocalPort();
        Tile qsTile = tile.getQsTile();
        // The probe runs on the resolve pool; it refreshes the tile through the main looper.
        await(() -> endpoint.equals(String.valueOf(qsTile.getSubtitle())));
        assertEquals(app.getString(de.elvinex.syrivia.R.string.tile_label), qsTile.getLabel());
        assertEquals(endpoint, notificationText());
        // The winning probe stops the scan.
        assertNull(nsd.getDiscoveryListenerServiceType(listeners.get(0)));

        // Privacy mode, switched on as the menu does it, masks both places.
        PrefsHelper.prefs(app).edit().putBoolean("privacy_mode_enabled", true).apply();
        // refresh rebuilds the notification and refreshIfListening rebuilds the tile; await then
        // waits until verifying is false, meaning the check started by the refresh has finished.
        EndpointCoordinator.refresh(app);
        SyriViaTileService.refreshIfListening();
        await(() -> !EndpointCoordinator.verifying);
        String masked = PrefsHelper.maskHost(host) + ":" + adbd.getLocalPort();
        assertEquals(masked, notificationText());
        assertEquals(masked, qsTile.getSubtitle());
        // Fails if the mask still contains the full host.
        assertFalse(masked.contains(host));
    }

    @Test
    public void foreignServiceIsSkippedAndTimeoutSchedulesRetry() throws Exception {
        tile = Robolectric.buildService(SyriViaTileService.class).create().get();
        tile.onStartListening();
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        NsdManager.DiscoveryListener first = nsd.getDiscoveryListeners(TYPE).get(0);
        NsdServiceInfo found = service();
        first.onServiceFound(found);
        // Another device's adbd (a documentation address, never reached) is not this device's endpoint.
        NsdServiceInfo resolved = service();
        resolved.setHost(InetAddress.getByAddress(new byte[]{(byte) 198, 51, 100, 7}));
        resolved.setPort(5555);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // No probe was started for it: a running probe keeps the discoverer resolving.
        assertFalse(EndpointCoordinator.endpoint.resolving);

        // After 8 s without an endpoint the scan stops, and the first retry follows 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(nsd.getDiscoveryListenerServiceType(first));
        // One timeout counts as one attempt.
        assertEquals(1, EndpointCoordinator.attempts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<NsdManager.DiscoveryListener> retried = nsd.getDiscoveryListeners(TYPE);
        assertEquals(1, retried.size());
        // The retry registers a new listener object rather than reusing the stopped one.
        assertNotSame(first, retried.get(0));
    }

    @Test
    public void unreachableCachedEndpointIsDroppedAndSearchedAgain() throws Exception {
        // Seeds a cached endpoint under the coordinator's lock, as an earlier discovery would have
        // left it.
        synchronized (EndpointCoordinator.class) {
            EndpointCoordinator.serviceName = adbd.getInetAddress().getHostAddress();
            EndpointCoordinator.port = adbd.getLocalPort();
        }
        String endpoint = EndpointDiscoverer.formatAddress(EndpointCoordinator.serviceName, EndpointCoordinator.port);
        // Closing the socket makes the cached endpoint unreachable before refresh verifies it.
        adbd.close();
        EndpointCoordinator.refresh(app);
        await(() -> !EndpointCoordinator.verifying);
        // The failed check drops the cached endpoint and starts a fresh NSD scan with a single
        // discovery listener.
        assertFalse(EndpointCoordinator.currentEndpoint().isValid());
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        // The report history records the lost endpoint.
        ReportHistoryEntry lost = (ReportHistoryEntry) PrefsHelper.loadReportHistory(app).get(0);
        assertEquals(2, lost.level);
        assertEquals(endpoint, lost.endpoint);
    }

    @Test
    public void maskingKeepsOnlyFirstPartAndPort() {
        // IPv4 keeps the first octet and stars the other three. A bracketed IPv6 keeps the text up
        // to its first colon plus the port. An unbracketed IPv6 such as 2001:db8::1 is taken
        // without a port. A hostname, or an IPv4 with octet 300, stays unchanged.
        assertEquals("192.*.*.*:5555", PrefsHelper.maskHostAndPort("192.168.1.20:5555"));
        assertEquals("[fe80:***]:37011", PrefsHelper.maskHostAndPort("[fe80::1c2f%wlan0]:37011"));
        assertEquals("2001:***", PrefsHelper.maskHostAndPort("2001:db8::1"));
        assertEquals("pixel.local:5555", PrefsHelper.maskHostAndPort("pixel.local:5555"));
        assertEquals("300.1.2.3", PrefsHelper.maskHost("300.1.2.3"));
        assertEquals("[2001:db8::1]:5555", EndpointDiscoverer.formatAddress("2001:db8::1", 5555));
    }

    private static NsdServiceInfo service() {
        NsdServiceInfo info = new NsdServiceInfo();
        // The found and resolved infos carry the same name and type, as NSD reports one service.
        info.setServiceName("adb-R5CT12345-AbCdEf");
        info.setServiceType(TYPE);
        return info;
    }

    private String notificationText() {
        // Reads notification id 1; the assertion fails if it is not the endpoint card.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(notification.extras.getBoolean("de.elvinex.syrivia.EXTRA_ENDPOINT_CARD"));
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Calls endpoint.reset() and cancelRetry() so that a running discoverer and a scheduled retry
     * are stopped, not just forgotten, and also clears verifying and attempts.
     */
    private static void resetCoordinator() {
        synchronized (EndpointCoordinator.class) {
            if (EndpointCoordinator.endpoint != null) EndpointCoordinator.endpoint.reset();
            EndpointCoordinator.endpoint = null;
            EndpointCoordinator.cancelRetry();
            EndpointCoordinator.listener = null;
            EndpointCoordinator.owner = null;
            EndpointCoordinator.serviceName = null;
            EndpointCoordinator.port = 0;
            EndpointCoordinator.verifying = false;
            EndpointCoordinator.attempts = 0;
        }
    }

    /**
     * Takes the first IPv4 address of the first interface that is up and not loopback; the test
     * fails early on a machine without one.
     */
    private static InetAddress ownAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address) return address;
            }
        }
        throw new AssertionError("No non-loopback IPv4 address on this machine");
    }

    /**
     * Polls up to 400 times with a 10 ms sleep, about 4 s in all, idling the main looper each turn
     * so that work posted from background threads runs. A final idle and assertion fail the test
     * if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }
}
