/*
 * Verifies one scheduled confirmation of the target state and records the result. Only the task
 * still stored as ServiceStateHelper.pendingTask acts. It clears that slot and stops quietly if
 * the cache is no longer active. Otherwise it reads the state through
 * ServiceStateHelper.readAdbState, resets the cache on a match or marks it inactive, and logs the
 * outcome. Everything runs under the ServiceStateHelper class lock, with the cache lock taken
 * inside it.
 */
package app.syrivia;

import android.content.Context;

public final class ConfirmationCheckTask implements Runnable {
    public final Context context;
    public final String target;
    public final long intentId;

    public ConfirmationCheckTask(Context context, String targetState, long intentId) {
        this.context = context;
        this.target = targetState;
        this.intentId = intentId;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String targetState = this.target;
        long intentId = this.intentId;
        synchronized (ServiceStateHelper.class) {
            // Identity check: once a newer task has replaced pendingTask, this one is a no-op, so
            // only the latest scheduled check acts.
            if (ServiceStateHelper.pendingTask != this) {
                return;
            }
            ServiceStateHelper.pendingTask = null;
            boolean active;
            synchronized (ServiceStateHelper.cache) {
                active = ServiceStateHelper.cache.active;
            }
            if (!active) {
                return;
            }
            // A null result means the state could not be read; it counts as a mismatch and adds
            // actualUnknown=true to the logged detail.
            Boolean actual = ServiceStateHelper.readAdbState(context, targetState);
            boolean actualEnabled = actual != null && actual.booleanValue();
            boolean matches = actual != null && actualEnabled;
            if (matches) {
                synchronized (ServiceStateHelper.cache) {
                    ServiceStateHelper.cache.reset();
                }
            } else {
                synchronized (ServiceStateHelper.cache) {
                    ServiceStateHelper.cache.active = false;
                }
            }
            String category = ServiceStateHelper.categoryFor(targetState);
            String outcome = matches ? "success" : "state_mismatch";
            String detail = "intentId=" + intentId
                    + " stage=confirmation actual=" + actualEnabled
                    + " afterMs=3000" + (actual == null ? " actualUnknown=true" : "");
            Analytics.log(context, category, targetState, outcome, detail);
        }
    }
}
