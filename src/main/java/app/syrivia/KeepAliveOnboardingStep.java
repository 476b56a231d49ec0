/*
 * Onboarding page that lets the user turn keep-alive off or on through two choice cards, with a
 * hint about notification permission. buildViews creates the cards and the hint, then picks the
 * first choice from a restored selection or the stored preference. updateHintVisibility toggles
 * the hint. commitChoice writes the choice back and refreshes service, widgets and endpoints only
 * when the value changed. saveState and restoreState carry the selection across recreation through
 * pendingSelection.
 */
package app.syrivia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

import java.util.ArrayList;

public final class KeepAliveOnboardingStep extends OnboardingPage {
    public ChoiceGroup selectionGroup;
    public TextView hintView;
    /**
     * Selection restored from saved state, or -1 for none; buildViews uses it once and then clears
     * it.
     */
    public int pendingSelection = -1;

    public KeepAliveOnboardingStep(int kind, int titleRes, int questionRes) {
        super(kind, titleRes, questionRes);
    }

    @Override
    public final void buildViews(OnboardingActivity activity, ViewGroup container) {
        selectionGroup = new ChoiceGroup();
        LinearLayout row = ChoiceCard.createRow(activity, container);
        // The off card is added first and the on card second; commitChoice and the initial
        // selection both treat index 1 as on.
        selectionGroup.addChoice(ChoiceCard.create(activity, row,
                activity.getString(R.string.onboarding_value_off),
                activity.getString(R.string.onboarding_keep_alive_off_body), 1));
        selectionGroup.addChoice(ChoiceCard.create(activity, row,
                activity.getString(R.string.onboarding_value_on),
                activity.getString(R.string.onboarding_keep_alive_on_body), 1));
        ChoiceCard.distributeWidth(row);
        boolean enabled = PrefsHelper.isKeepAliveEnabled(activity);
        hintView = new TextView(activity);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hintView.setTextColor(activity.getColor(R.color.text_yellow));
        // 1-based position of page 3 in the onboarding flow, 0 if absent.
        int notificationStep = 0;
        ArrayList<OnboardingPage> pages = OnboardingActivity.getPages();
        // Example: if the pages have kinds 1, 2 and 3, the loop stops at i = 2 and the hint names
        // step 3.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).kind == 3) {
                notificationStep = i + 1;
                break;
            }
        }
        // If no page has kind 3, the hint shows step 0.
        hintView.setText(activity.getString(R.string.onboarding_keep_alive_notification_hint, notificationStep));
        hintView.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams hintParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 12 dp converted to pixels; at density 2.0 the margin is 24 px.
        hintParams.topMargin = (int) (12 * activity.getResources().getDisplayMetrics().density);
        container.addView(hintView, hintParams);
        selectionGroup.listener = new OnboardingStepListener(this, activity);
        // A restored selection wins over the stored preference; clearing pendingSelection
        // afterwards makes a later rebuild fall back to the preference.
        int selection = pendingSelection >= 0 ? pendingSelection : (enabled ? 1 : 0);
        selectionGroup.select(selection);
        pendingSelection = -1;
        updateHintVisibility(activity);
    }

    /**
     * The hint shows only while the page is not completed, "on" is selected and notification
     * permission is missing. hintView is set in onClick, so this must not run before it.
     */
    public final void updateHintVisibility(Activity activity) {
        // hintView is created in buildViews, which calls this method as its last step, so the view
        // exists on that path.
        boolean visible = false;
        if (!completed && selectionGroup != null
                && selectionGroup.selected == 1
                && PrefsHelper.isNotificationPermissionMissing(activity)) {
            visible = true;
        }
        hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void commitChoice(Context context) {
        // Nothing to commit until buildViews has created the choice group.
        if (selectionGroup == null) {
            return;
        }
        boolean enable = selectionGroup.selected == 1;
        // Writes and refreshes only on a real change, so confirming the value already stored has
        // no side effects.
        if (PrefsHelper.isKeepAliveEnabled(context) != enable) {
            PrefsHelper.setKeepAliveEnabled(context, enable);
            SyriViaService.refresh(context);
            SyriViaWidget.refreshAllWidgets(context, true);
            EndpointCoordinator.refresh(context);
        }
    }

    @Override
    public final String getSummary(OnboardingActivity activity) {
        // The summary shows the stored preference, not an uncommitted selection.
        return activity.getString(PrefsHelper.isKeepAliveEnabled(activity)
                ? R.string.onboarding_value_on : R.string.onboarding_value_off);
    }

    @Override
    public final void restoreState(Bundle savedState) {
        // The key is per page via kind. -1 when the key is absent.
        pendingSelection = savedState.getInt("selection_" + ChoiceKeys.pageKey(kind), -1);
    }

    @Override
    public final void saveState(Bundle outState) {
        // Before buildViews there is no selection, so nothing is saved and restoreState will later
        // read -1.
        if (selectionGroup != null) {
            outState.putInt("selection_" + ChoiceKeys.pageKey(kind), selectionGroup.selected);
        }
    }
}
