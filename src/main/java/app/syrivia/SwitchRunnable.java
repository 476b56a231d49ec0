package app.syrivia;

import android.content.BroadcastReceiver;

import de.elvinex.syrivia.SyriViaReceiver;
import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.ReportHistoryActivity;
import de.elvinex.syrivia.WarningsActivity;

/**
 * Runs one deferred action chosen by type. The target must be an instance of the class that the
 * branch casts it to; otherwise run throws ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int type;
    public final Object target;

    /**
     * The target comes first and the type second, which is the reverse of the field order.
     */
    public SwitchRunnable(Object obj, int i) { this.type = i; this.target = obj; }


    @Override
    public final void run() {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                int i0 = SyriViaReceiver.initMarker;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) target;
                // A null PendingResult is accepted and does nothing. finish is called at most once
                // per run.
                if (pending != null) {
                    pending.finish();
                    return;
                }
                return;
            case 1:
                PortChangeListener listener = (PortChangeListener) target;
                listener.getClass();
                int i = MainActivity.initMarker;
                MainActivity context = (MainActivity) listener.target;
                context.refreshStatus();
                return;
            case 2:
                Persistence.executor.execute((TaskRunnable) target);
                return;
            case 3:
                int i2 = SyriViaService.initMarker;
                SyriViaService service = (SyriViaService) target;
                service.checkState();
                // Rescheduled only after checkState returns. Each run posts the next check 60000
                // ms later.
                service.handler.postDelayed(service.checkRunnable, 60000L);
                return;
            case 4:
                int i3 = NetworkListActivity.initMarker;
                NetworkListActivity table = (NetworkListActivity) target;
                table.reload();
                return;
            case 5:
                ((OnboardingNetworkPage) target).refresh();
                return;
            case 6:
                ProtectionStep step = (ProtectionStep) target;
                // When restricted, the selection is forced to the recommended option. Otherwise, a
                // selection still on the recommended index moves to the current background option.
                // If indexOf returns -1, it falls back to 0.
                if (DeviceChecks.isRestricted(step.activity)) {
                    step.selectedIndex = step.recommendedIndex;
                } else if (step.selectedIndex == step.recommendedIndex) {
                    step.selectedIndex = Math.max(step.options.indexOf(BackgroundPermissions.currentOption(step.activity)), 0);
                }
                step.picker.select(step.selectedIndex);
                StatusCard card = step.statusCard;
                OnboardingActivity owner = step.activity;
                // Level 3 when restricted, 5 otherwise.
                int level = DeviceChecks.isRestricted(owner) ? 3 : 5;
                String text = step.statusText();
                card.bind(owner, level);
                card.summary.setText(text);
                StringBuilder description = card.describe();
                card.container.setContentDescription(description);
                // This only hides the hint. Nothing here shows it again.
                if (step.hintView != null && PrefsHelper.isStatusNotificationEnabled(step.activity)) {
                    step.hintView.setVisibility(8);
                }
                step.navigation.update();
                step.updateButtons();
                return;
            case 7:
                ((WebhookStep) target).refresh();
                return;
            case 8:
                int i4 = ReportHistoryActivity.initMarker;
                ReportHistoryActivity table2 = (ReportHistoryActivity) target;
                table2.reload();
                return;
            // Any type outside 0 to 8 treats the target as a WarningsActivity.
            default:
                int i5 = WarningsActivity.initMarker;
                WarningsActivity table3 = (WarningsActivity) target;
                table3.reload();
                return;
        }
    }
}
