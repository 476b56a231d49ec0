/*
 * Immutable holder for an integer mode plus enabled and visible flags.
 */
package app.syrivia;

public final class StateFlags {
    public final int mode;
    public final boolean enabled;
    public final boolean visible;
    public StateFlags(int mode, boolean enabled, boolean visible) {
        this.mode = mode;
        this.enabled = enabled;
        this.visible = visible;
    }
}
