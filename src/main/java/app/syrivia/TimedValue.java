package app.syrivia;

/**
 * Immutable pair of an int code and a timestamp.
 */
public final class TimedValue {
    public final int code;
    public final long timestamp;

    public TimedValue(int type, long time) {
        this.code = type;
        this.timestamp = time;
    }
}
