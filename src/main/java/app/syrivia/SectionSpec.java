package app.syrivia;

import java.util.List;

/**
 * A labelled section with an enabled flag and its list of items.
 */
public final class SectionSpec {
    public final String label;
    public final boolean enabled;
    public final List items;

    /**
     * The given list itself is stored, so later changes to it show here.
     */
    public SectionSpec(String label, boolean enabled, List items) {
        this.label = label;
        this.enabled = enabled;
        this.items = items;
    }
}
