package app.syrivia;

import android.content.Context;

/**
 * A delayed register run. It starts only if it is still the stored deferred task and its
 * generation, URL and address all still match. The webhook must also still be enabled.
 */
public final class DeferredRegisterTask implements Runnable {
    /**
     * @param generation Register command generation the task was scheduled for.
     * @param context Context used for the preference lookups.
     * @param webhookUrl Webhook URL the task was scheduled for.
     * @param tsIp Endpoint address the task was scheduled for.
     */
    public DeferredRegisterTask(long generation,
                              Context context,
                              String webhookUrl,
                              String tsIp) {
        this.context = context;
        this.webhookUrl = webhookUrl;
        this.tsIp = tsIp;
        this.generation = generation;
    }

    @Override
    public void run() {
        final long commandGeneration = generation;
        final Context appContext = context;
        final String advertisedTsIp = tsIp;
        final String advertisedUrl = webhookUrl;
        final String currentTsIp = Persistence.currentIp();
        final boolean currentEnabled = PrefsHelper.isRegisterWebhookEnabled(appContext);
        final String currentUrl = PrefsHelper.getRegisterWebhookUrl(appContext);
        synchronized (Persistence.class) {
            if (Persistence.deferredTask != this) return;
            Persistence.deferredTask = null;
            // advertisedUrl and advertisedTsIp must be non-null, since equals is called on them.
            // Any change since scheduling cancels this register.
            if (commandGeneration != Persistence.currentGeneration
                    || !currentEnabled
                    || !advertisedUrl.equals(currentUrl)
                    || !advertisedTsIp.equals(currentTsIp)) {
                Persistence.cancelScheduledRegister();
                // Without an enabled webhook or a current address, scheduled work is cleared too.
                if (!currentEnabled || currentTsIp == null) {
                    ActivityUtils.clearScheduledWork(appContext);
                }
                return;
            }
            // Mark the register as in flight before starting it.
            Persistence.inFlight = true;
        }
        Persistence.startRegister(commandGeneration, appContext, advertisedUrl, advertisedTsIp, false);
    }

    public final Context context;
    public final String webhookUrl;
    public final String tsIp;
    public final long generation;
}
