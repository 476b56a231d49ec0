/*
 * Immutable pair of booleans; DEFAULT is a shared instance with both false.
 */
package app.syrivia;

public final class FlagPair {
    public static final FlagPair DEFAULT = new FlagPair(false, false);
    public final boolean enabled;
    public final boolean attempted;

    public FlagPair(boolean enabled, boolean attempted) {
        this.enabled = enabled;
        this.attempted = attempted;
    }
}
