/*
 * Immutable menu row data; divider rows use title 0 and are disabled in the adapter, and hasToggle
 * adds the privacy checkbox.
 */
package app.syrivia;

public final class SettingsMenuItem {
    public final int id;
    public final int titleRes;
    public final boolean divider;
    public final boolean hasToggle;

    public SettingsMenuItem(final int id, final int titleRes, final boolean divider, final boolean hasToggle) {
        this.id = id;
        this.titleRes = titleRes;
        this.divider = divider;
        this.hasToggle = hasToggle;
    }
}
