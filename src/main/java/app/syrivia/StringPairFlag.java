package app.syrivia;

/**
 * Immutable holder of a name, a label and an enabled flag.
 */
public final class StringPairFlag {
    public final String name;
    public final String label;
    public final boolean enabled;

    public StringPairFlag(String name, String label, boolean enabled) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
    }
}
