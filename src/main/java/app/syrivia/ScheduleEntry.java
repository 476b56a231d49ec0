/*
 * Immutable triple of a level, its timeout in milliseconds and its start time.
 */
package app.syrivia;

public final class ScheduleEntry {
    public final int level;
    public final long timeoutMillis;
    public final long startedAt;

    public ScheduleEntry(int level, long timeoutMillis, long startedAt) {
        this.level = level;
        this.timeoutMillis = timeoutMillis;
        this.startedAt = startedAt;
    }
}
