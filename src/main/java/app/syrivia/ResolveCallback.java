/*
 * Handles the NSD result for one queued service: it either moves the discoverer on to the next
 * service or sends a socket probe to the resolve executor. Each method locks the discoverer and
 * compares the generation and sequence first, so a stale result changes nothing.
 */
package app.syrivia;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;

// Converts a short-lived mDNS resolve result into an ADB port probe.
public final class ResolveCallback implements NsdManager.ResolveListener {
	public final EndpointDiscoverer owner;
	public final long generation;
	public final long sequence;
	
	public ResolveCallback (EndpointDiscoverer discoverer, long generation, long sequence) {
		owner = discoverer;
		this.generation = generation;
		this.sequence = sequence;
	}
	
	@Override
	public final void onResolveFailed (NsdServiceInfo serviceInfo, int errorCode) {
		synchronized (owner) {
			if (!owner.isCurrentGeneration(generation) || owner.sequence != sequence) {
				return;
			}
			
			// Cancelling the timeout stops it from also acting on this finished resolve.
			owner.cancelResolveTimeout();
			owner.resolving = false;
			
			if (owner.found.get()) {
				return;
			}
			
			owner.resolveNext(generation);
		}
	}
	
	@Override
	public final void onServiceResolved (NsdServiceInfo serviceInfo) {
		synchronized (owner) {
			if (!owner.isCurrentGeneration(generation) || owner.sequence != sequence || owner.found.get()) {
				return;
			}
			
			owner.cancelResolveTimeout();
			
			// A service with no host or a port of zero or less is skipped.
			if ((serviceInfo.getHost() == null) || (!(serviceInfo.getPort() > 0))) {
				owner.resolving = false;
				owner.resolveNext(generation);
				return;
			}
			
			InetAddress address = serviceInfo.getHost();
			Context context = owner.appContext;
			boolean ownAddress;
			// If the ownership check throws, the address is treated as foreign, so the service is
			// skipped.
			if (address != null && context != null) {
				try {
					ownAddress = NetworkMonitor.getInstance(context).isOwnAddress(address);
				} catch (Exception error) {
					ownAddress = false;
				}
			} else {
				ownAddress = false;
			}
			
			if (!ownAddress) {
				Log.w("SyriViaEndpoint", ("Ignoring mDNS ADB service that is not on our active Wi-Fi address: " +
				PrefsHelper.maskHost(address.getHostAddress())));
				owner.resolving = false;
				owner.resolveNext(generation);
				return;
			}
			
			String host = address.getHostAddress();
			if (host == null || host.isEmpty()) {
				owner.resolving = false;
				owner.resolveNext(generation);
				return;
			}
			
			// resolving stays true until the probe finishes, so no further resolve starts while
			// the probe runs.
			EndpointDiscoverer.resolveExecutor.execute(new EndpointProbeTask(this, address,
			serviceInfo.getPort(), generation, sequence, host));
		}
	}
}
