/*
 * Immutable pair of a cause code and an action code, kept without any range check.
 */
package app.syrivia;

/**
 * The trust cause of a network (1-based, see BackgroundPermissions.evaluate) and the action that
 * resolves it (1-based, see BackgroundPermissions.describe).
 */
public final class NetworkStatus {
    public final int cause;
    public final int action;

    public NetworkStatus(int cause, int action) {
        this.cause = cause;
        this.action = action;
    }
}
