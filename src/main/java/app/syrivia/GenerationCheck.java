package app.syrivia;

import android.content.Context;

import de.elvinex.syrivia.SyriViaService;

/** Condition: this recovery's generation is still current, Wi-Fi is connected to a trusted network, and the
 *  endpoint has not been disabled by the user. */
public final class GenerationCheck implements ShutdownCondition {
    public final long generation;

    public GenerationCheck(long generation) {
        this.generation = generation;
    }

    @Override
    public boolean isSatisfied(Context context) {
        ToggleState state = ServiceStateHelper.intentTracker;
        long currentGen;
        synchronized (state) {
            currentGen = state.generation;
        }
        // Any change to generation since the token was taken makes this false, whatever the network
        // state.
        return currentGen == generation
                && SyriViaService.isWifiConnected(context)
                && ChoiceKeys.isTrusted(ActivityUtils.currentCause(context))
                && !ServiceStateHelper.isDisabledByUser(context);
    }
}
