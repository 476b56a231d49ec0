package app.syrivia;

public final class ToggleState {
    public synchronized boolean matchesToken(final long token) {
        return token == this.token;
    }

    /**
     * Keeps active as the opposite of paused. Both change under the same lock.
     */
    public synchronized void setPaused(final boolean paused) {
        this.active = !paused;
        this.paused = paused;
    }

    public long generation;
    public long lastWriteAt;
    public long token;
    public boolean active;
    public boolean paused;
    /** The state the user last asked for, kept in memory beside the last_desired_on preference. */
    public boolean enabled;
}
