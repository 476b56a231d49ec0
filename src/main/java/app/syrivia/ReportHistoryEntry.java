/*
 * One row of the report history: when it happened, its level (named by ReportCategory), the
 * endpoint, success, the outcome text, the retry index, and the delay to the next retry, which is
 * -1 when none is planned.
 */
package app.syrivia;

public final class ReportHistoryEntry {
    public final long time;
    public final int level;
    public final String endpoint;
    public final boolean success;
    public final String outcome;
    public final int retryIndex;
    public final int delaySeconds;

    public ReportHistoryEntry(long time, int level, String endpoint, boolean success, String outcome, int retryIndex, int delaySeconds) {
        this.time = time;
        this.level = level;
        // A null endpoint or outcome becomes an empty string, so these fields are never null.
        this.endpoint = endpoint != null ? endpoint : "";
        this.success = success;
        this.outcome = outcome != null ? outcome : "";
        this.retryIndex = retryIndex;
        this.delaySeconds = delaySeconds;
    }
}
