package app.syrivia;

/**
 * Immutable report item holding kind, count, title, body, a sensitive flag and an associated
 * NetworkEntry.
 */
public final class ReportEntry {
    public final int kind;
    public final int count;
    public final String title;
    public final String body;
    public final boolean sensitive;
    public final NetworkEntry entry;

    public ReportEntry(int kind, int count, String title, String body, boolean sensitive, NetworkEntry entry) {
        this.kind = kind;
        this.count = count;
        this.title = title;
        this.body = body;
        this.sensitive = sensitive;
        this.entry = entry;
    }
}
