/*
 * Holds one journal entry: when it happened, its type and source, an optional action and detail,
 * and how many times in a row it occurred. getSection writes a null action or detail as an empty
 * field.
 */
package app.syrivia;

/**
 * One event of the diagnostics journal. A repeat of the newest event is kept as one entry with a
 * higher count.
 */
public final class DiagnosticEntry {
    public final long timestamp;
    public final String type;
    public final String source;
    public final String action;
    public final String detail;
    public final int count;

    public DiagnosticEntry(long timestamp, String type, String source, String action, String detail, int count) {
        this.timestamp = timestamp;
        this.type = type;
        this.source = source;
        this.action = action;
        this.detail = detail;
        this.count = count;
    }
}
