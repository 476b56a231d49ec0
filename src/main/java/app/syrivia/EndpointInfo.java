/*
 * Immutable snapshot of an endpoint's address, port and generation. It is valid only with a
 * non-null address and a positive port.
 */
package app.syrivia;

public final class EndpointInfo {
    public final String address;
    public final int port;
    public final long generation;

    public EndpointInfo(int port, long generation, String address) {
        this.address = address;
        this.port = port;
        this.generation = generation;
    }

    public boolean isValid() {
        return address != null && port > 0;
    }
}
