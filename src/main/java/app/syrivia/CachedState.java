/*
 * Mutable count, flag and timestamp; reset clears all three under the instance lock.
 */
package app.syrivia;

public final class CachedState {
    public int count;
    public boolean active;
    public long timestamp;

    public final synchronized void reset() {
        this.active = false;
        this.count = 0;
        this.timestamp = 0L;
    }
}
