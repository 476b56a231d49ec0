/*
 * Runs one refresh or background job against the stored Context, chosen by the int type given at
 * construction. Type 0 refreshes widgets and the tile, 1 settles a pending discovery retry, and 2
 * reposts the endpoint notification. Types 3 and 4 schedule a background permission check, and 3
 * first records when webhook registration started failing. Any other type runs that check
 * immediately. Cases 1 and 2 hold the EndpointCoordinator class lock, so their reads and writes of
 * its static fields don't interleave with other code that locks on that class.
 */
package app.syrivia;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaTileService;
import de.elvinex.syrivia.SyriViaWidget;

public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 4 have their own case in run; every other value takes the default branch.
     */
    public final int type;
    public final Context context;

    public ActionRunnable(Context context, int type) { this.type = type; this.context = context; }


    @Override
    public final void run() {
        switch (type) {
            case 0:
                SyriViaWidget.refreshAllWidgets(context, false);
                SyriViaTileService.refreshIfListening();
                return;
            case 1:
                // Runs under the EndpointCoordinator lock and clears retryTask first. Retry state
                // is reset when the ADB notification state is off or unknown, when an endpoint is
                // already known (name set and port above zero), or when Wi-Fi is down. Only
                // otherwise does discovery restart with the existing owner.
                synchronized (EndpointCoordinator.class) {
                    EndpointCoordinator.retryTask = null;
                    Boolean enabled = ServiceStateHelper.readAdbState(context, "notification");
                    if (enabled == null || !enabled.booleanValue()) {
                        EndpointCoordinator.attempts = 0;
                        EndpointCoordinator.owner = null;
                    } else {
                        if (EndpointCoordinator.serviceName != null && EndpointCoordinator.port > 0) {
                            EndpointCoordinator.attempts = 0;
                            EndpointCoordinator.owner = null;
                        } else if (!SyriViaService.isWifiConnected(context)) {
                            EndpointCoordinator.attempts = 0;
                            EndpointCoordinator.owner = null;
                        } else {
                            EndpointCoordinator.startDiscovery(context, EndpointCoordinator.owner);
                        }
                    }
                }
                return;
            case 2:
                Context target = context;
                // Only this case checks for a null context; the other cases pass it on as is.
                if (target == null) {
                    return;
                }
                // The application context, passed through applyAppLanguageContext, is used for
                // both the service lookup and the notification built below, not the stored context
                // itself.
                Context safe = PrefsHelper.applyAppLanguageContext(target.getApplicationContext());
                NotificationManager nm = safe.getSystemService(NotificationManager.class);
                // Without a NotificationManager or permission to post, nothing is rebuilt.
                if (nm == null || !KeepAliveHelper.canPostNotifications(safe)) {
                    return;
                }
                synchronized (EndpointCoordinator.class) {
                    // Only rebuild the notification while it shows the endpoint card.
                    boolean hasEndpointCard = false;
                    try {
                        // Looks for the notification with id 1 that has the EXTRA_ENDPOINT_CARD
                        // flag set. Other notifications, including id 1 without the flag, are
                        // ignored.
                        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                            if (sbn.getId() == 1
                                    && sbn.getNotification() != null
                                    && sbn.getNotification().extras != null) {
                                android.os.Bundle extras = sbn.getNotification().extras;
                                if (extras.getBoolean("de.elvinex.syrivia.EXTRA_ENDPOINT_CARD", false)) {
                                    hasEndpointCard = true;
                                    break;
                                }
                            }
                        }
                    } catch (RuntimeException ignored) { }
                    if (hasEndpointCard) {
                        EndpointInfo current = EndpointCoordinator.currentEndpoint();
                        // An invalid endpoint leaves the shown card as it is rather than posting
                        // empty data.
                        if (!current.isValid()) {
                            return;
                        }
                        String name = current.address;
                        // Reusing id 1 replaces the existing notification in place instead of
                        // adding a second one.
                        nm.notify(1, KeepAliveHelper.buildEndpointNotification(current.port, safe, name));
                    }
                }
                return;
            case 3:
                // Failure time is recorded only when unset (zero or negative), so reruns keep the
                // first value.
                if (PrefsHelper.getRegisterWebhookFailureSince(context) <= 0) {
                    PrefsHelper.setRegisterWebhookFailureState(context, System.currentTimeMillis(), 0);
                }
                // Types 3 and 4 both end by scheduling the check. Only 3 records the failure time
                // first.
                BackgroundPermissions.scheduleCheck(context);
                return;
            case 4:
                BackgroundPermissions.scheduleCheck(context);
                return;
            default:
                // Unlike 3 and 4, this runs the check now instead of scheduling it.
                BackgroundPermissions.runCheck(context);
                return;
        }
    }
}
