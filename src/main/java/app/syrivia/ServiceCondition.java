/*
 * Evaluates a ShutdownCondition chosen by kind. Kind 4 holds when the service is running but
 * ServiceStateHelper reports no connection. Any other kind holds only in automatic handover mode,
 * in USB mode, and when ChoiceKeys.allowsAdb accepts the current network decision.
 */
package app.syrivia;

import android.content.Context;

import de.elvinex.syrivia.SyriViaService;

public final class ServiceCondition implements ShutdownCondition {
    public final int kind;

    public ServiceCondition(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean isSatisfied(Context context) {
        switch (this.kind) {
            case 4:
                return SyriViaService.isRunning(context) && !ServiceStateHelper.isConnected();
            default:
                return "automatic".equals(PrefsHelper.getUsbWlanHandoverMode(context)) && SyriViaService.isUsbMode(context) && ChoiceKeys.allowsAdb(ActivityUtils.networkDecision(context));
        }
    }
}
