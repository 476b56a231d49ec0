/*
 * Defines the warnings of the main and warnings screens. Each one carries its section, whether it
 * can be muted, a label string resource, the screen that fixes it and a focus key for that screen.
 * The id of each constant comes from its position, so inserting or reordering constants shifts the
 * ids of every constant after that point.
 */
package app.syrivia;

import de.elvinex.syrivia.R;

/**
 * The warnings of the main and warnings screens, each in one MenuSection. The constant names are
 * stored in the warning state, so renaming one forgets its dismissals and mutes.
 */
public enum MenuFeature {
    /**
     * Ids follow declaration order: SYSTEM_PERMISSION has ordinal 0 and id 1, and
     * BATTERY_RESTRICTED has ordinal 9 and id 10.
     */
    SYSTEM_PERMISSION(MenuSection.SYSTEM, false, R.string.warning_system_permission, 1, "system"),
    FORCE_MODE(MenuSection.FORCE, false, R.string.main_warning_force_title, 2, "focus_force"),
    PROTECTION_ALL_WIFI(MenuSection.LESS_SECURE, true, R.string.warning_protection_all_wifi, 2, "focus_network"),
    NOTIFICATION_DETAILS(MenuSection.LESS_SECURE, true, R.string.warning_notification_details, 2, "focus_misc"),
    WEBHOOK_CLEARTEXT(MenuSection.LESS_SECURE, true, R.string.warning_webhook_cleartext, 2, "focus_webhook"),
    /**
     * Mode 3 is the main screen itself, which takes no focus key, so focus is null here; code that
     * reads focus must handle null.
     */
    KEEP_ALIVE_PAUSED(MenuSection.PAUSED, false, R.string.main_warning_paused_title, 3, null),
    NOTIFICATIONS_BLOCKED(MenuSection.LIMITED, true, R.string.warning_notifications_blocked, 1, "notifications"),
    LOCATION_MISSING(MenuSection.LIMITED, true, R.string.warning_location_missing, 1, "location"),
    BACKGROUND_LOCATION_MISSING(MenuSection.LIMITED, true, R.string.warning_background_location_missing, 1, "background_location"),
    BATTERY_RESTRICTED(MenuSection.LIMITED, true, R.string.warning_battery_restricted, 1, "battery");

    /** Stable while the constant order is, 1-based like the other int codes. */
    public final int id;
    /**
     * FORCE and PAUSED hold one warning each; LESS_SECURE holds three and LIMITED four.
     */
    public final MenuSection section;
    /** Listed warnings can be muted; the others can only be dismissed for their episode. */
    public final boolean listed;
    /**
     * A string resource id from R.string, resolved when the label is shown.
     */
    public final int label;
    /**
     * The screen that fixes the warning: 1 the onboarding permissions page, 2 the settings screen,
     * 3 the main screen.
     */
    public final int mode;
    /** The onboarding focus item (mode 1) or the settings focus extra (mode 2). */
    public final String focus;

    MenuFeature(MenuSection section, boolean listed, int label, int mode, String focus) {
        // The ordinal is set by the Enum constructor before this body runs.
        this.id = ordinal() + 1;
        this.section = section;
        this.listed = listed;
        this.label = label;
        this.mode = mode;
        this.focus = focus;
    }
}
