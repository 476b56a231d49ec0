/*
 * Holds one observed connectivity event: an int kind code, the host and port it concerns, and when
 * it happened. None of the values is validated.
 */
package app.syrivia;

/**
 * Immutable record of a connectivity event: its kind, host, port and timestamp.
 */
public final class ConnectivityEvent {
    public final int kind;
    public final String host;
    public final int port;
    public final long timestamp;

    public ConnectivityEvent(int kind, String host, int port, long timestamp) {
        this.kind = kind;
        this.host = host;
        this.port = port;
        this.timestamp = timestamp;
    }
}
