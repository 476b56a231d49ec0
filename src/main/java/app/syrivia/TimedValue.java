/*
 * Holds an immutable integer code together with a long timestamp.
 */
package app.syrivia;

public final class TimedValue {
    public final int code;
    public final long timestamp;

    public TimedValue(int code, long timestamp) {
        this.code = code;
        this.timestamp = timestamp;
    }
}
