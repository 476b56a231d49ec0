package app.syrivia;

/**
 * Immutable holder of three strings. None of them is checked for null.
 */
public final class StringTriple {
    public final String primary;
    public final String secondary;
    public final String tertiary;

    public StringTriple(String primary, String secondary, String tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }
}
