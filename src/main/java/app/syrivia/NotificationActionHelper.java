package app.syrivia;

import android.app.Notification;

/** Marks a notification action as usable only after the user authenticates. */
public abstract class NotificationActionHelper {
    /**
     * setAuthenticationRequired exists only from API level 31, so callers must guard older
     * devices.
     */
    public static void requireAuthentication(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(true);
    }
}
