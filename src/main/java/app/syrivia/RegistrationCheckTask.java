/*
 * Runs a scheduled registration check. If it is still the pending check, it prepares a register
 * command from the current generation, address and webhook settings, then starts a register for
 * it.
 */
package app.syrivia;

import android.content.Context;

public final class RegistrationCheckTask implements Runnable {
    public RegistrationCheckTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final Context appContext = this.context;
        final long commandGeneration = Persistence.currentGeneration;
        final String currentTsIp = Persistence.currentIp();
        final boolean currentEnabled = PrefsHelper.isRegisterWebhookEnabled(appContext);
        final String currentUrl = PrefsHelper.getRegisterWebhookUrl(appContext);
        long scheduledCommandGeneration = 0;
        synchronized (Persistence.class) {
            // A check that was replaced or cleared returns without acting. A prepared generation
            // of 0 means no register is started.
            if (Persistence.pendingCheck != this) return;
            Persistence.pendingCheck = null;
            scheduledCommandGeneration = Persistence.prepareCommand(commandGeneration, appContext, currentUrl, currentTsIp, currentEnabled);
            if (scheduledCommandGeneration == 0) return;
        }
        Persistence.startRegister(scheduledCommandGeneration, appContext, currentUrl, currentTsIp, false);
    }

    public final Context context;
}
