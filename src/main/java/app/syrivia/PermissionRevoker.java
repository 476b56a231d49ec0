/*
 * Static wrappers around revokeSelfPermissionOnKill for the notification and location permissions.
 * That platform call needs API 33 and revokes only once the app process dies, so callers guard the
 * version.
 */
package app.syrivia;

import android.Manifest;

import de.elvinex.syrivia.SettingsActivity;

public abstract class PermissionRevoker {

    public static void revokeNotificationPermission(final SettingsActivity activity) {
        activity.revokeSelfPermissionOnKill(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void revokeFineLocation(final SettingsActivity activity) {
        activity.revokeSelfPermissionOnKill(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void revokeCoarseLocation(final SettingsActivity activity) {
        activity.revokeSelfPermissionOnKill(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
