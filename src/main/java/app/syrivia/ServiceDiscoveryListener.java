/*
 * Receives NsdManager discovery callbacks for one scan generation of an EndpointDiscoverer. A
 * found service is queued under the discoverer lock, and resolveNext is called so resolving
 * continues. A failed start resets the discoverer and reports the failure, while the other
 * callbacks only log. The found and failed handlers first check the generation, so callbacks from
 * a replaced scan change nothing.
 */
package app.syrivia;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

// Queues each ADB service that the mDNS scan reports, so the discoverer resolves them one at a time.
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
	public final EndpointDiscoverer owner;
	/**
	 * The discoverer generation this listener was created for, checked with isCurrentGeneration
	 * before acting.
	 */
	public final long generation;
	
	public ServiceDiscoveryListener (EndpointDiscoverer discoverer, long generation) {
		owner = discoverer;
		this.generation = generation;
	}
	
	@Override
	public final void onDiscoveryStarted (String serviceType) {
		Log.d("SyriViaEndpoint", "gen=" + generation + " discovery started for " + serviceType);
	}
	
	@Override
	public final void onServiceFound (NsdServiceInfo serviceInfo) {
		// Services of an older scan, or found after the endpoint was found, are ignored.
		synchronized (owner) {
			if (!owner.isCurrentGeneration(generation) || owner.found.get()) {
				return;
			}
			
			owner.pendingServices.add(serviceInfo);
			owner.resolveNext(generation);
		}
	}
	
	@Override
	public final void onServiceLost (NsdServiceInfo serviceInfo) {
		Log.d("SyriViaEndpoint", "gen=" + generation + " service lost");
	}
	
	@Override
	public final void onDiscoveryStopped (String serviceType) {
		Log.d("SyriViaEndpoint", "gen=" + generation + " discovery stopped for " + serviceType);
	}
	
	/**
	 * A scan that could not start ends at once instead of at the overall timeout. The callback is
	 * taken and reset() runs under the discoverer lock, and the callback is told after it.
	 */
	@Override
	public final void onStartDiscoveryFailed (String serviceType, int errorCode) {
		DiscoveryCallback callback;
		synchronized (owner) {
			if (!owner.isCurrentGeneration(generation)) {
				return;
			}
			
			Log.w("SyriViaEndpoint", "gen=" + generation + " discovery failed to start, error " + errorCode);
			callback = owner.pendingEndpoint;
			owner.reset();
		}
		
		// Called outside the lock; it is skipped when no caller was waiting for an endpoint.
		if (callback != null) {
			callback.onDiscoveryFailed();
		}
	}
	
	@Override
	public final void onStopDiscoveryFailed (String serviceType, int errorCode) {
		Log.w("SyriViaEndpoint", "gen=" + generation + " discovery failed to stop, error " + errorCode);
	}
}
