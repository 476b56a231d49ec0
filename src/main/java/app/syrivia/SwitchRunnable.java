/*
 * Casts the stored target to a class fixed by the int type and runs one step on it. Type 0
 * finishes a broadcast's pending result, 1 updates MainActivity's status, and 2 hands a task to
 * the Persistence executor. Type 3 runs the service's periodic check, and the rest refresh a
 * screen or onboarding step. Callers must pair each type with a target of the matching class; a
 * mismatch throws ClassCastException when run.
 */
package app.syrivia;

import android.content.BroadcastReceiver;
import android.view.View;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.ReportHistoryActivity;
import de.elvinex.syrivia.WarningsActivity;

public final class SwitchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public SwitchRunnable(Object target, int type) { this.type = type; this.target = target; }


    @Override
    public final void run() {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) target;
                // A null pending result is allowed and simply skipped.
                if (pending != null) {
                    pending.finish();
                    return;
                }
                return;
            case 1:
                ProtectionLevelListener listener = (ProtectionLevelListener) target;
                MainActivity context = (MainActivity) listener.target;
                context.updateStatus();
                return;
            case 2:
                // The task is only queued on the Persistence executor, not run on this thread.
                Persistence.executor.execute((TaskRunnable) target);
                return;
            case 3:
                SyriViaService service = (SyriViaService) target;
                service.checkState();
                // After each check, checkRunnable is posted on the service handler 60000 ms (one
                // minute) later.
                service.handler.postDelayed(service.checkRunnable, 60000L);
                return;
            case 4:
                NetworkListActivity networkList = (NetworkListActivity) target;
                networkList.refreshList();
                return;
            case 5:
                ((OnboardingNetworkPage) target).refresh();
                return;
            case 6:
                ProtectionStep step = (ProtectionStep) target;
                // While force is active, the selection is forced to the force card. Otherwise, a
                // selection still on the force card moves to the current security level.
                // If indexOf returns -1, it falls back to 0.
                if (AppStateUtils.isForceActive(step.host)) {
                    step.forcedIndex = step.forceCardIndex;
                } else if (step.forcedIndex == step.forceCardIndex) {
                    step.forcedIndex = Math.max(step.levels.indexOf(ActivityUtils.currentSecurityMode(step.host)), 0);
                }
                step.levelSelector.select(step.forcedIndex);
                ChoiceCard card = step.forceRow;
                OnboardingActivity owner = step.host;
                // Level 3 while force is active, 5 otherwise.
                int level = AppStateUtils.isForceActive(owner) ? 3 : 5;
                String text = step.forceStatusText();
                card.applyBadge(owner, level);
                card.bodyView.setText(text);
                StringBuilder description = card.describe();
                card.view.setContentDescription(description);
                // The keep-alive warning is hidden once keep-alive is on. Nothing here shows it
                // again when keep-alive is off.
                if (step.keepAliveWarning != null && PrefsHelper.isKeepAliveEnabled(step.host)) {
                    step.keepAliveWarning.setVisibility(View.GONE);
                }
                // The customizer is refreshed before the step's own refreshState.
                step.customizer.refresh();
                step.refreshState();
                return;
            case 7:
                ((WebhookStep) target).refreshBadge();
                return;
            case 8:
                ReportHistoryActivity history = (ReportHistoryActivity) target;
                history.renderHistory();
                return;
            default:
                // Any type other than 0 to 8 treats the target as a WarningsActivity.
                WarningsActivity warnings = (WarningsActivity) target;
                warnings.reload();
                return;
        }
    }
}
