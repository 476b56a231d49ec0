package app.syrivia;

/**
 * Immutable record of a code, label, count and timestamp.
 */
public final class SpanRecord {
    public final int code;
    public final String label;
    public final int count;
    public final long timestamp;

    public SpanRecord(int code, String label, int count, long timestamp) {
        this.code = code;
        this.label = label;
        this.count = count;
        this.timestamp = timestamp;
    }
}
