/*
 * Onboarding page that lets the user turn notification details off or on. buildViews lays out two
 * ChoiceCards in one row and selects either the restored choice or the current preference.
 * commitChoice writes the preference only when it changed and then refreshes dependent state.
 * saveState and restoreState carry the selection across activity recreation under a key built from
 * kind.
 */
package app.syrivia;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

public final class NotificationPage extends OnboardingPage {

    public NotificationPage(final int kind, final int titleRes, final int questionRes) {
        super(kind, titleRes, questionRes);
    }

    @Override
    public void buildViews(final OnboardingActivity activity, final ViewGroup container) {
        final boolean enabled = PrefsHelper.isNotificationDetailsEnabled(activity);
        this.controller = new ChoiceGroup();
        final LinearLayout row = ChoiceCard.createRow(activity, container);
        // Card 0 is off and card 1 is on, matching controller.selected in commitChoice. Off gets badge
        // position 2. On gets 3 when details are enabled, otherwise 1, which hides its badge.
        this.controller.addChoice(ChoiceCard.create(activity, row, activity.getString(R.string.onboarding_value_off), activity.getString(R.string.onboarding_details_off_body), 2));
        this.controller.addChoice(ChoiceCard.create(activity, row, activity.getString(R.string.onboarding_value_on), activity.getString(R.string.onboarding_details_on_body), enabled ? 3 : 1));
        ChoiceCard.distributeWidth(row);
        // A restored selection wins once and is then cleared, so a later rebuild reads the
        // preference again.
        this.controller.select(this.savedSelection >= 0 ? this.savedSelection : (enabled ? 1 : 0));
        this.savedSelection = -1;
    }

    @Override
    public void commitChoice(final Context context) {
        // Null until buildViews has run, so there is nothing to commit.
        if (this.controller == null) return;
        final boolean enabled = this.controller.selected == 1;
        // Returning early when the value is unchanged skips the preference write and the
        // notification and endpoint refreshes.
        if (PrefsHelper.isNotificationDetailsEnabled(context) == enabled) return;
        if (context != null) {
            context.getSharedPreferences("syrivia_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("notification_details_enabled", enabled)
                    .apply();
            // Reloaded after the write so the keep-alive warning state sees the new value.
            KeepAliveHelper.loadWarningState(context);
        }
        SyriViaUsbReceiver.refreshNotification(context);
        EndpointCoordinator.refresh(context);
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        // Falls back to -1 when no selection was saved, which makes buildViews use the preference.
        this.savedSelection = savedInstanceState.getInt("selection_".concat(ChoiceKeys.pageKey(this.kind)), -1);
    }

    @Override
    public void saveState(final Bundle out) {
        if (this.controller != null)
            out.putInt("selection_".concat(ChoiceKeys.pageKey(this.kind)), this.controller.selected);
    }

    @Override
    public String getSummary(final OnboardingActivity activity) {
        return activity.getString(PrefsHelper.isNotificationDetailsEnabled(activity)
                ? R.string.onboarding_details_value_on
                : R.string.onboarding_details_value_off);
    }

    public ChoiceGroup controller;
    public int savedSelection = -1;
}
