/*
 * Posted after a resolve step ends. When it runs, it moves the EndpointDiscoverer on to the next
 * queued service only if the discoverer's state still matches what was captured at posting. A
 * stale post from an older scan or an earlier step therefore does nothing.
 */
package app.syrivia;

/** Continues resolving with the next endpoint once a resolve step has finished. */
public final class ResolveNextRunnable implements Runnable {
    public final EndpointDiscoverer owner;
    public final long token;
    public final long expected;

    /**
     * token is the discovery generation, and expected is the resolve sequence at the time this was
     * posted.
     */
    public ResolveNextRunnable(EndpointDiscoverer owner, long token, long expected) {
        this.owner = owner;
        this.token = token;
        this.expected = expected;
    }

    @Override
    public void run() {
        // Only continue if this is still the current generation and sequence and discovery has not been stopped.
        EndpointDiscoverer discoverer = owner;
        long token = this.token;
        long expectedSequence = this.expected;
        // The discoverer object itself is the lock, the same one ServiceDiscoveryListener takes.
        synchronized (discoverer) {
            if (discoverer.isCurrentGeneration(token)
                    && discoverer.resolving
                    && discoverer.sequence == expectedSequence
                    && !discoverer.found.get()) {
                // This runs under the same lock as the checks above, so no other thread can change
                // resolving or sequence between the test and the advance.
                discoverer.resolving = false;
                discoverer.resolveNext(token);
            }
        }
    }
}
