/*
 * Holds one stored connectivity record as five public final fields, which the constructor sets
 * once from its arguments and which cannot be reassigned afterwards.
 */
package app.syrivia;

/**
 * Immutable value holder. Nothing here checks host for null or port for range.
 */
public final class StoredConnectivityState {
    public final int id;
    public final String host;
    public final int port;
    public final long timestamp;
    public final boolean primary;

    public StoredConnectivityState(final int id, final String host, final int port, final long timestamp, final boolean primary) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.timestamp = timestamp;
        this.primary = primary;
    }
}
