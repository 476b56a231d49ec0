package app.syrivia;

/**
 * Immutable value holder. Nothing here checks name for null or type for range.
 */
public final class NetworkRecord {
    public final int id;
    public final String name;
    public final int type;
    public final long timestamp;
    public final boolean flag;

    public NetworkRecord(final int id, final String name, final int type, final long timestamp, final boolean flag) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
