package app.syrivia;

import android.content.Context;

import java.net.InetAddress;

// Probes resolved ADB services on the network executor.
public final class EndpointProbeTask implements Runnable {
	public final ResolveCallback callback;
	public final InetAddress address;
	public final int port;
	public final long generation;
	public final long sequence;
	public final String host;
	
	public EndpointProbeTask (ResolveCallback owner, InetAddress address, int port, long generation,
	long sequence, String host) {
		callback = owner;
		this.address = address;
		this.port = port;
		this.generation = generation;
		this.sequence = sequence;
		this.host = host;
	}
	
	@Override
	public final void run () {
		// Connects only to the resolved address, with a short timeout.
		boolean alive = EndpointDiscoverer.canConnect(address, port, 400);
		// The blocking connect above runs outside the owner lock, so resolve callbacks are not
		// held up for its up to 400 ms.
		DiscoveryCallback endpoint = null;
		
		synchronized (callback.owner) {
			if (!callback.owner.isCurrentGeneration(generation) || callback.owner.sequence != sequence) {
				// A newer scan or resolve started while this probe ran.
				return;
			}
			
			if (alive && callback.owner.found.compareAndSet(false, true)) {
				// First reachable endpoint wins; stop discovery.
				callback.owner.pendingServices.clear();
				// Read the pending endpoint before reset(), which sets it to null.
				endpoint = callback.owner.pendingEndpoint;
				// reset() bumps the generation, so every other probe still running returns at the
				// check above.
				callback.owner.reset();
			} else {
				// The port is not open or an endpoint was already found.
				// Move on to the next queued service.
				callback.owner.resolving = false;
				if (callback.owner.isCurrentGeneration(generation) && !callback.owner.found.get()) {
					callback.owner.resolveNext(generation);
				}
				
				return;
			}
		}
		
		// Null when this probe lost, or when no endpoint was pending.
		if (endpoint == null) {
			return;
		}
		
		// The generation check and the state update share one class lock, so no other discovery
		// can interleave between them.
		synchronized (EndpointCoordinator.class) {
			// Skip if the coordinator moved on since this discovery started.
			if (endpoint.key != EndpointCoordinator.callbackGeneration) {
				return;
			}
			
			EndpointCoordinator.epoch++;
			EndpointCoordinator.serviceName = host;
			EndpointCoordinator.port = port;
			EndpointCoordinator.generation = System.currentTimeMillis();
			EndpointCoordinator.clearPaused();
			EndpointCoordinator.owner = null;
			EndpointCoordinator.attempts = 0;
			EndpointCoordinator.cancelRetry();
			KeepAliveHelper.refreshKeepAliveNotification(port, endpoint.context, host);
			
			Context context = endpoint.context;
			String endpointAddress = EndpointDiscoverer.formatAddress(host, port);
			PrefsHelper.appendReportEntry(context, new ReportHistoryEntry(System.currentTimeMillis(), 1, endpointAddress, true, "", 0, -1));
			Persistence.onEndpointChanged(port, endpoint.context, host);
			DiscoveryCallback listener = EndpointCoordinator.listener;
			
			if (listener != null) {
				listener.postMessage(host, port);
			}
		}
		
		// Logging and the refresh run after the class lock is released.
		Analytics.log(endpoint.context, "endpoint_discovered", "nsd_or_probe", "success",
				("host=" + host) + " port=" + port);
		EndpointCoordinator.postRefresh(endpoint.context);
	}
}
