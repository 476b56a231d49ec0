package app.syrivia;

/**
 * Immutable report item holding kind, count, title, body, a sensitive flag and an associated
 * ProfileEntry.
 */
public final class ReportEntry {
    public final int kind;
    public final int count;
    public final String title;
    public final String body;
    public final boolean sensitive;
    public final ProfileEntry entry;

    public ReportEntry(int kind, int count, String title, String body, boolean sensitive, ProfileEntry entry) {
        this.kind = kind;
        this.count = count;
        this.title = title;
        this.body = body;
        this.sensitive = sensitive;
        this.entry = entry;
    }
}
