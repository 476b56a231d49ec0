/*
 * Holds the state of one NSD scan for an ADB service: services found by discovery wait in a queue
 * and are resolved one at a time. resolveNext takes the next service, arms a 1.5 second timeout on
 * timers and hands NsdManager a ResolveCallback; that callback and EndpointProbeTask call
 * resolveNext again to move on. The shown callers hold this object's lock while they change its
 * fields. Every callback carries the generation and sequence it started under and drops its result
 * if either has since changed. reset ends the scan: it cancels the timers, empties the queue,
 * releases the multicast lock and stops discovery.
 */
package app.syrivia;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// Discovers the ADB endpoint over NSD and hands resolved services to port probes.
public final class EndpointDiscoverer {
	/**
	 * Set by the first probe that reaches an open port; once true, nothing advances the queue, and
	 * reset does not clear it.
	 */
	public final AtomicBoolean found;
	public DiscoveryListener discoveryListener;
	public static final ExecutorService resolveExecutor;
	public final DelayedRunner nsdHelper;
	/**
	 * Holds NsdServiceInfo objects; resolveNext removes them one at a time.
	 */
	public final ArrayDeque pendingServices;
	/**
	 * True while a resolve or its probe is in flight, so resolveNext never starts a second one.
	 */
	public boolean resolving;
	public ResolveNextRunnable resolveTimeout;
	public boolean probing;
	public EndpointWatchdogTask retryTimer;
	public static volatile long lastProbeTime;
	public long generation;
	public DiscoveryCallback pendingEndpoint;
	/**
	 * Raised by each resolve and by reset, so within one generation only the newest resolve's
	 * callbacks act.
	 */
	public long sequence;
	public boolean running;
	public EndpointWatchdogTask discoveryTimer;
	public final DelayedRunner timers;
	public final DelayedRunner lockHolder;
	public final Context appContext;
	
	static {
		// Four shared threads run the socket probes, so a probe never blocks the NSD callback.
		resolveExecutor = Executors.newFixedThreadPool(4, new NamedDaemonThreadFactory(1));
		lastProbeTime = -20000L;
	}
	
	public EndpointDiscoverer (Context context) {
		DelayedRunner helper = null;
		// NSD can be unavailable, in which case nsdHelper stays null.
		NsdManager nsdManager = (NsdManager) (context.getApplicationContext().getSystemService("servicediscovery"));
		
		if (nsdManager != null) {
			helper = new DelayedRunner(nsdManager, 1);
		}
		
		timers = new DelayedRunner();
		pendingServices = new ArrayDeque();
		found = new AtomicBoolean(false);
		appContext = context.getApplicationContext();
		nsdHelper = helper;
		WifiManager wifiManager = (WifiManager) (appContext.getSystemService("wifi"));
		
		if (wifiManager != null) {
			WifiManager.MulticastLock lock = wifiManager.createMulticastLock("example.syrivia.SyriViaEndpoint");
			// With reference counting off, the single release() in reset drops the lock however
			// often it was acquired.
			lock.setReferenceCounted(false);
			lockHolder = new DelayedRunner(lock, 0);
		} else {
			lockHolder = null;
		}
	}
	
	// Add the port and keep IPv6 colon-safe.
	public static String formatAddress (String address, int port) {
		// A null address still gives a port suffix, e.g. ":5555".
		if (address == null) {
			return ":" + port;
		} else if (address.contains(":") && !address.startsWith("[")) {
			return "[" + address + "]:" + port;
		} else {
			return address + ":" + port;
		}
	}
	
	/**
	 * Any connect failure, including the timeout in milliseconds, returns false;
	 * try-with-resources closes the socket either way.
	 */
	public static boolean canConnect (InetAddress address, int port, int timeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), timeout);
			return true;
		} catch (Exception error) {
			return false;
		}
	}
	
	// Cancels the per-service resolveService() timeout.
	public final void cancelResolveTimeout () {
		if (resolveTimeout != null) {
			timers.cancel(resolveTimeout);
			resolveTimeout = null;
		}
	}
	
	public final synchronized boolean isCurrentGeneration (long gen) {
		return (generation == gen);
	}
	
	public final void resolveNext (long gen) {
		NsdServiceInfo payload = null;
		
		if (resolving || pendingServices.isEmpty() || !(isCurrentGeneration(gen))
		|| found.get()) {
			return;
		} else {
			payload = (NsdServiceInfo) pendingServices.poll();
			if (payload == null) {
				return;
			}
		}
		
		// The callback and the timeout both capture this sequence value, so a reply that arrives
		// late for an earlier service is ignored.
		long seq = ++sequence;
		resolving = true;
		cancelResolveTimeout();
		// Time out the resolve if NsdManager never calls back.
		ResolveNextRunnable timeout = new ResolveNextRunnable(this, gen, seq);
		resolveTimeout = timeout;
		timers.postDelayed(timeout, 1500L);
		
		try {
			ResolveCallback callback = new ResolveCallback(this, gen, seq);
			((NsdManager) nsdHelper.target).resolveService(payload, callback);
		} catch (RuntimeException error) {
			cancelResolveTimeout();
			resolving = false;
			resolveNext(gen);
		}
	}
	
	public final synchronized void reset () {
		// Bumping the generation makes callbacks of the old scan stale.
		generation++;
		sequence++;
		running = false;
		pendingEndpoint = null;
		cancelResolveTimeout();
		pendingServices.clear();
		resolving = false;
		
		EndpointWatchdogTask discoveryTimer = this.discoveryTimer;
		if (discoveryTimer != null) {
			timers.cancel(discoveryTimer);
			this.discoveryTimer = null;
		}
		
		probing = false;
		
		EndpointWatchdogTask retryTimer = this.retryTimer;
		if (retryTimer != null) {
			timers.cancel(retryTimer);
			this.retryTimer = null;
		}
		
		// Clearing the field first means a second reset does not stop the same listener again.
		DiscoveryListener listener = discoveryListener;
		discoveryListener = null;
		
		if (lockHolder != null && ((WifiManager.MulticastLock) lockHolder.target).isHeld()) {
			try {
				((WifiManager.MulticastLock) lockHolder.target).release();
			} catch (RuntimeException ignored) {
			}
		}
		
		if (nsdHelper != null && listener != null) {
			try {
				((NsdManager) nsdHelper.target).stopServiceDiscovery(listener);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
