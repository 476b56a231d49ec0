/*
 * Decides from the system permission alone whether the main screen offers its setup prompt: the
 * result is true exactly while WRITE_SECURE_SETTINGS is not granted.
 */
package app.syrivia;

import de.elvinex.syrivia.MainActivity;

/** Checks of the device's setup that decide what the main screen offers. */
public final class DeviceChecks {
    /**
     * The setup prompt leads to the system permission, so it is only worth showing while
     * WRITE_SECURE_SETTINGS is still missing.
     */
    public static boolean shouldPrompt(MainActivity activity) {
        return !ServiceStateHelper.hasWriteSecureSettings(activity);
    }
}
