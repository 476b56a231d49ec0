/*
 * Keeps a process-wide view of the device's Wi-Fi, default and VPN networks, fed by three
 * ConnectivityManager callbacks that fill the concurrent maps below. getLocalAddress picks a Wi-Fi
 * IPv4 address, isOwnAddress tests whether an address belongs to this device's Wi-Fi links, and
 * getVpnProperties lists VPN link properties. Each reader prefers callback data. Depending on the
 * method, it queries WifiManager or ConnectivityManager directly when that data is missing and the
 * callbacks have not yet reported a change, as recorded in addressesChanged and transportsChanged.
 * getInstance creates the single shared instance on first use.
 */
package app.syrivia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkMonitor {
    /**
     * Lazily created by getInstance; volatile so other threads see the published instance.
     */
    public static volatile NetworkMonitor instance = null;
    public final Context context;
    public final ConnectivityManager connectivityManager;
    /**
     * Filled by NetworkChangeCallback and read by the methods below, possibly on other threads,
     * which is why all five maps are concurrent.
     */
    public final ConcurrentHashMap<Network, NetworkCapabilities> vpnCapabilities = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Network, LinkProperties> vpnLinkProperties = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Network, NetworkCapabilities> wifiCapabilities = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Network, LinkProperties> wifiLinkProperties =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Network, LinkProperties> defaultLinkProperties =
            new ConcurrentHashMap<>();

    public final NetworkChangeCallback defaultCallback;
    public final NetworkChangeCallback vpnCallback;

    /**
     * Set only when the Wi-Fi callback registration succeeds; together with addressesChanged it
     * decides whether Wi-Fi lookups may fall back to WifiManager.
     */
    public volatile boolean wifiRegistered;
    /**
     * Set by the VPN callback on any event; once true, getVpnProperties skips its active-network
     * fallback.
     */
    public volatile boolean transportsChanged;
    public volatile boolean addressesChanged;

    public NetworkMonitor(Context context) {
        // Uses the application context so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.connectivityManager =
                this.context.getSystemService(ConnectivityManager.class);
        NetworkChangeCallback wifiCallback = new NetworkChangeCallback(this, 0);
        this.defaultCallback = new NetworkChangeCallback(this, 1);
        this.vpnCallback = new NetworkChangeCallback(this, 2);
        // Each registration is tried separately, so one failure leaves the others in place; a
        // failed registration just leaves its maps empty.
        if (this.connectivityManager != null) {
            try {
                this.connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build(),
                        wifiCallback
                );
                this.wifiRegistered = true;
            } catch (RuntimeException ignored) {
                // Remain unregistered.
            }
            try {
                this.connectivityManager.registerDefaultNetworkCallback(this.defaultCallback);
            } catch (RuntimeException ignored) {
                // Remain unregistered.
            }
            try {
                // Network requests carry NET_CAPABILITY_NOT_VPN by default, so it must be removed
                // for this request to match VPN networks.
                this.connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                .build(),
                        this.vpnCallback
                );
            } catch (RuntimeException ignored) {
                // Remain unregistered.
            }
        }
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * their argument.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    /**
     * A network counts as Wi-Fi only with the Wi-Fi transport and without the VPN transport, so a
     * VPN running over Wi-Fi is excluded.
     */
    public static boolean isWifi(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Resolves the interface for an address. A preferred name that exists wins. Otherwise every
     * interface is scanned, and the single up, non-loopback interface that holds the address is
     * returned. Returns null when no such interface holds the address, when more than one does, or
     * when enumeration fails.
     */
    public static NetworkInterface findInterface(String preferredName, InetAddress address) {
        try {
            if (preferredName != null) {
                NetworkInterface selected = NetworkInterface.getByName(preferredName);
                if (selected != null) {
                    return selected;
                }
            }
        } catch (Exception ignored) {
            // Fall through to address matching.
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            ArrayList<InterfaceInfo> infos = new ArrayList<>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface item = interfaces.nextElement();
                boolean active;
                try {
                    // An interface whose state cannot be read is treated as down and skipped
                    // during matching.
                    active = item.isUp() && !item.isLoopback();
                } catch (Exception ignored) {
                    active = false;
                }
                ArrayList<byte[]> addresses = new ArrayList<>();
                Enumeration<InetAddress> addressEnumeration = item.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    addresses.add(addressEnumeration.nextElement().getAddress());
                }
                infos.add(new InterfaceInfo(item, active, addresses));
            }
            // Addresses are compared as raw bytes, so an IPv6 scope plays no part here.
            byte[] requested = address.getAddress();
            NetworkInterface match = null;
            for (InterfaceInfo info : infos) {
                if (!info.active) {
                    continue;
                }
                for (byte[] candidateAddress : info.addresses) {
                    if (Arrays.equals(candidateAddress, requested)) {
                        // Ambiguous: the address is on more than one interface.
                        if (match != null) {
                            return null;
                        }
                        match = info.networkInterface;
                        // The break leaves only this interface's address list; the outer loop
                        // keeps scanning so a second holder of the same address is detected.
                        break;
                    }
                }
            }
            return match;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns, as text, the first non-loopback, non-link-local IPv4 address of a Wi-Fi network,
     * falling back to WifiManager when allowed; otherwise null.
     */
    public final String getLocalAddress() {
        ArrayList<Map.Entry<Network, NetworkCapabilities>> wifiEntries = new ArrayList<>();
        for (Map.Entry<Network, NetworkCapabilities> entry : wifiCapabilities.entrySet()) {
            if (isWifi(entry.getValue())) {
                wifiEntries.add(entry);
            }
        }
        // Sorting by the key from NetworkHandleFunction makes the pick independent of map
        // iteration order when several Wi-Fi networks exist.
        wifiEntries.sort(Comparator.comparingLong(new NetworkHandleFunction()));
        for (Map.Entry<Network, NetworkCapabilities> entry : wifiEntries) {
            LinkProperties linkProperties = wifiLinkProperties.get(entry.getKey());
            if (linkProperties == null) {
                continue;
            }
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (address instanceof Inet4Address
                        && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Once the Wi-Fi callback is registered and has reported a change, its data is taken as
        // complete, so a miss yields null instead of a WifiManager query.
        if (wifiRegistered && addressesChanged) {
            return null;
        }
        InetAddress wifiAddress = getWifiAddress();
        if (wifiAddress != null) {
            return wifiAddress.getHostAddress();
        }
        return null;
    }

    public final boolean isOwnAddress(InetAddress candidate) {
        ArrayList<InetAddress> addresses = new ArrayList<>();
        for (Map.Entry<Network, NetworkCapabilities> entry : wifiCapabilities.entrySet()) {
            if (!isWifi(entry.getValue())) {
                continue;
            }
            LinkProperties linkProperties = wifiLinkProperties.get(entry.getKey());
            if (linkProperties == null) {
                continue;
            }
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (address == null) {
                    continue;
                }
                String interfaceName = linkProperties.getInterfaceName();
                // A link-local IPv6 address needs a scope to be compared, so the interface index
                // is attached for the scope check at the end.
                if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
                    try {
                        NetworkInterface networkInterface =
                                findInterface(interfaceName, address);
                        if (networkInterface != null) {
                            // getByAddress with a null host rebuilds the same address bytes with
                            // the interface index as scope id.
                            address = Inet6Address.getByAddress(
                                    null,
                                    address.getAddress(),
                                    networkInterface.getIndex()
                            );
                        }
                    } catch (Exception ignored) {
                        // Keep the address without scope.
                    }
                }
                addresses.add(address);
            }
        }
        // Platform queries are added while the Wi-Fi callback is missing or has not reported a
        // change: the WifiManager IPv4 address if present, else the first global IPv6 address of
        // the active network when that network is Wi-Fi.
        if (!wifiRegistered || !addressesChanged) {
            ArrayList<InetAddress> activeAddresses = new ArrayList<>();
            InetAddress wifiAddress = getWifiAddress();
            if (wifiAddress != null) {
                activeAddresses.add(wifiAddress);
            } else {
                InetAddress ipv6Address = null;
                if (connectivityManager != null) {
                    try {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null && isWifi(connectivityManager.getNetworkCapabilities(activeNetwork))) {
                            LinkProperties active =
                                    connectivityManager.getLinkProperties(activeNetwork);
                            if (active != null) {
                                for (LinkAddress linkAddress : active.getLinkAddresses()) {
                                    InetAddress address = linkAddress.getAddress();
                                    if (address instanceof Inet6Address
                                            && !address.isLoopbackAddress()
                                            && !address.isLinkLocalAddress()) {
                                        ipv6Address = address;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Ignore failed active-network queries.
                    }
                }
                if (ipv6Address != null) {
                    activeAddresses.add(ipv6Address);
                }
            }
            addresses.addAll(activeAddresses);
        }
        // Loopback, wildcard and multicast candidates never count as own addresses.
        if (candidate.isLoopbackAddress()
                || candidate.isAnyLocalAddress()
                || candidate.isMulticastAddress()) {
            return false;
        }
        for (InetAddress local : addresses) {
            if (!candidate.equals(local)) {
                continue;
            }
            // Example: candidate fe80::1 with scope 3 against a local fe80::1 with scope 5 is
            // skipped; if either scope is 0, the match is accepted and logged as scope_fallback.
            if (candidate instanceof Inet6Address
                    && local instanceof Inet6Address
                    && candidate.isLinkLocalAddress()) {
                int candidateScope = ((Inet6Address) candidate).getScopeId();
                int localScope = ((Inet6Address) local).getScopeId();
                if (candidateScope != 0 && localScope != 0 && candidateScope != localScope) {
                    continue;
                }
                if (candidateScope == 0 || localScope == 0) {
                    Analytics.log(context, "scope_fallback", "network", "unresolved", "candidateScope=" + candidateScope + " activeScope=" + localScope);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the current IPv4 address from WifiManager; any failure gives null.
     */
    public final InetAddress getWifiAddress() {
        try {
            WifiManager wifiManager =
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }
            int ip = wifiInfo.getIpAddress();
            if (ip == 0) {
                return null;
            }
            // The IPv4 address is stored little-endian.
            return InetAddress.getByAddress(new byte[]{
                    (byte) ip,
                    (byte) (ip >> 8),
                    (byte) (ip >> 16),
                    (byte) (ip >> 24)
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects link properties of VPN networks whose stored capabilities include the VPN
     * transport; an entry with no capabilities stored yet is left out.
     */
    public final ArrayList<LinkProperties> getVpnProperties() {
        ArrayList<LinkProperties> result = new ArrayList<>();
        for (Map.Entry<Network, LinkProperties> entry : vpnLinkProperties.entrySet()) {
            NetworkCapabilities capabilities = vpnCapabilities.get(entry.getKey());
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                result.add(entry.getValue());
            }
        }
        // The active-network fallback runs only when nothing was found, the VPN callback has
        // reported nothing, and a ConnectivityManager exists.
        if (!result.isEmpty() || transportsChanged || connectivityManager == null) {
            return result;
        }
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork != null
                    ? connectivityManager.getNetworkCapabilities(activeNetwork)
                    : null;
            LinkProperties active = activeNetwork != null
                    ? connectivityManager.getLinkProperties(activeNetwork)
                    : null;
            if (active != null && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                result.add(active);
            }
        } catch (RuntimeException ignored) {
            // Ignore transient platform failures.
        }
        return result;
    }
}
