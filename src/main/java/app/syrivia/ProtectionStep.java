/*
 * Onboarding page where the user picks a protection level from legacy, Maximum or Balanced cards,
 * plus a force-mode card and a customize panel. buildViews fills levels and levelSelector in step,
 * so a selector index below levels.size() names a SecurityMode and the index equal to it is the
 * force card. A saved selection and bundle arrive through restoreState and are consumed once by
 * the next buildViews; saveState writes them back. commitChoice turns the chosen card into
 * preference changes and refreshes the service, while refreshState keeps the comfort switch in
 * line with the selection.
 */
package app.syrivia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

import java.util.ArrayList;

public final class ProtectionStep extends OnboardingPage {

    /**
     * One SecurityMode per level card, in the order the cards were added to levelSelector; cleared
     * on each build.
     */
    public final ArrayList levels;
    public OnboardingActivity host;

    public ChoiceGroup levelSelector;
    public int forcedIndex;
    /**
     * Set to levels.size() once the level cards exist, which is the force card's selector index;
     * -1 until the first build.
     */
    public int forceCardIndex;
    public ChoiceCard forceRow;
    public Switch comfortSwitch;
    public View comfortNote;
    public TextView keepAliveWarning;
    /**
     * True only while refreshState sets the comfort switch, so code that reads it can tell that
     * change from a user toggle.
     */
    public boolean suppressListener;

    public ForceModePanel customizer;

    // Saved state, consumed when the page is built.
    public String pendingSelection;
    public Bundle pendingState;

    public ProtectionStep() {
        super(2, R.string.onboarding_protection_title,
                R.string.onboarding_protection_question);
        levels = new ArrayList();
        forceCardIndex = -1;
    }

    @Override
    public final void buildViews(OnboardingActivity activity, ViewGroup content) {
        host = activity;
        // A rebuild starts from an empty list so the indices match the new selector's cards.
        levels.clear();

        levelSelector = new ChoiceGroup();

        SecurityMode mode = ActivityUtils.currentSecurityMode(activity);

        // Reset first so that a rebuild with keep-alive turned on keeps no stale warning
        // reference.
        keepAliveWarning = null;
        if (!PrefsHelper.isKeepAliveEnabled(activity)) {
            TextView warning = new TextView(activity);
            warning.setText(R.string.onboarding_protection_keep_alive_off);
            warning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            warning.setTextColor(activity.getColor(R.color.night_muted));
            keepAliveWarning = warning;
            content.addView(warning);
        }

        // A legacy card is added only when the current mode is that legacy mode, which lets the
        // user keep it; it always comes before Maximum and Balanced.
        if (mode == SecurityMode.LEGACY_ALL_WIFI) {
            addLevel(activity, content, mode,
                    activity.getString(R.string.force_level_legacy_all),
                    R.string.onboarding_protection_legacy_all_body, 3);
        } else if (mode == SecurityMode.LEGACY_NAME_LIST) {
            addLevel(activity, content, mode,
                    activity.getString(R.string.force_level_legacy_names),
                    R.string.onboarding_protection_legacy_names_body, 4);
        }

        // Maximum and Balanced share one row.
        LinearLayout levelRow = ChoiceCard.createRow(activity, content);
        SecurityMode maxMode = SecurityMode.MAXIMUM_SECURITY;
        addLevel(activity, levelRow, maxMode, activity.getString(
                R.string.force_level_maximum), R.string.onboarding_protection_max_body, 2);
        SecurityMode balanced = SecurityMode.BALANCED;
        addLevel(activity, levelRow, balanced, activity.getString(
                R.string.force_level_balanced), R.string.onboarding_protection_balanced_body,
                mode == balanced ? 4 : 1);
        ChoiceCard.distributeWidth(levelRow);

        // Taken after all level cards are added. With no legacy card this is 2 (Maximum 0,
        // Balanced 1); with one legacy card it is 3.
        forceCardIndex = levels.size();
        forceRow = ChoiceCard.create(activity, content,
                activity.getString(R.string.onboarding_protection_force_title),
                forceStatusText(), AppStateUtils.isForceActive(host) ? 3 : 5);
        levelSelector.addChoice(forceRow);

        View card = LayoutInflater.from(activity)
                .inflate(R.layout.onboarding_protection_customize, content, false);
        content.addView(card);

        TextView toggle = card.findViewById(R.id.onboarding_customize_toggle);
        View panel = card.findViewById(R.id.onboarding_customize_panel);
        comfortSwitch = card.findViewById(R.id.onboarding_comfort_switch);
        comfortNote = card.findViewById(R.id.onboarding_force_comfort_note);

        toggle.setOnClickListener(new MultiActionClickListener(panel, toggle, 6));
        comfortSwitch.setOnCheckedChangeListener(new CheckedChangeRouter(this, 2));

        // The customizer is rebuilt on each build. A pending bundle from restoreState is applied
        // once and then dropped, so a later rebuild does not apply it again.
        customizer = new ForceModePanel(activity, new SwitchRunnable(this, 6));
        customizer.refresh();
        if (pendingState != null) {
            customizer.restoreState(pendingState);
            pendingState = null;
        }

        // The force card wins when force is active and nothing was saved, or when FORCE was saved
        // and force is still active. A saved level name is used only if it parses and is among
        // this build's levels; otherwise the current mode stays. For example, saved "BALANCED"
        // restores Balanced, and saved "FORCE" after force has ended falls back to the current
        // mode.
        String saved = pendingSelection;
        pendingSelection = null;
        boolean fellBack = AppStateUtils.isForceActive(activity) && saved == null;
        SecurityMode chosen = mode;
        if (saved != null && !"FORCE".equals(saved)) {
            try {
                SecurityMode restored = SecurityMode.valueOf(saved);
                if (levels.contains(restored)) {
                    chosen = restored;
                }
            } catch (IllegalArgumentException e) {
                // Keep the current level when saved state is unrecognized.
            }
        }
        boolean customized = "FORCE".equals(saved) && AppStateUtils.isForceActive(activity);

        forcedIndex = (fellBack || customized) ? forceCardIndex : levels.indexOf(chosen);
        levelSelector.select(forcedIndex);
        refreshState();
        // Attached only after select and refreshState, so the initial selection happens before
        // this page's listener is set.
        levelSelector.listener = new ProtectionLevelListener(this);
    }

    @Override
    public final void commitChoice(Context context) {
        // There is nothing to commit before buildViews or with no card selected. The force card
        // gives a null level and also returns here, so an active force stays on.
        if (levelSelector == null || levelSelector.selected < 0) return;
        SecurityMode target = selectedLevel();
        if (target == null) return;

        // Choosing any level card ends an active force first; the toast appears only when endForce
        // reports true.
        if (AppStateUtils.endForce(context)) {
            KeepAliveHelper.showForceEndedToast(context);
        }

        SecurityMode maxMode = SecurityMode.MAXIMUM_SECURITY;
        SecurityMode balanced = SecurityMode.BALANCED;
        // Legacy cards stop here, after ending the force, with their settings left untouched.
        if (target != maxMode && target != balanced) return;
        // Selecting the mode already in effect writes nothing.
        if (ActivityUtils.currentSecurityMode(context) == target) return;
        // Maximum and Balanced both need allowlist mode and SSID matching turned off. Each change
        // also reloads the warning state.
        if (!ActivityUtils.isAllowlistMode(context)) {
            PrefsHelper.prefs(context).edit()
                    .putString("trusted_network_mode", "allowlist")
                    .putBoolean("trusted_network_mode_initialized", true).apply();
            KeepAliveHelper.loadWarningState(context);
        }
        if (PrefsHelper.prefs(context).getBoolean("trusted_network_ssid_matching", false)) {
            PrefsHelper.prefs(context).edit().putBoolean("trusted_network_ssid_matching", false).apply();
            KeepAliveHelper.loadWarningState(context);
        }
        // Balanced turns trust_by_name on and Maximum turns it off. The setter runs only when the
        // stored flag differs; for example, stored false with Balanced as the target calls
        // setTrustByName(true).
        boolean confusableComfort = target == balanced;
        if (PrefsHelper.prefs(context).getBoolean("trust_by_name", false)
                != confusableComfort) {
            ActivityUtils.setTrustByName(context, confusableComfort);
        }
        // Reached only after the mode-specific writes, so the service is refreshed with the new
        // settings.
        SyriViaService.refresh(context);
    }

    @Override
    public final void dismissDialogs() {
        // When the page is left, any open force dialog is dismissed and its reference cleared.
        if (customizer == null) return;
        ForceModeDialog controller = customizer.dialogController;
        Dialog dialog = controller.dialog;
        if (dialog != null && dialog.isShowing()) {
            controller.dialog.dismiss();
        }
        controller.dialog = null;
    }

    @Override
    public final void restoreState(Bundle state) {
        // The key is derived from kind, so each page saves its selection under its own key.
        // The whole bundle is also kept for the customizer.
        pendingSelection = state.getString("selection_" + ChoiceKeys.pageKey(kind));
        pendingState = new Bundle();
        pendingState.putAll(state);
    }

    @Override
    public final void saveState(Bundle out) {
        if (levelSelector != null && levelSelector.selected >= 0) {
            SecurityMode target = selectedLevel();
            // The force card has no SecurityMode, so it is saved as "FORCE". A level is saved by
            // its enum name, which buildViews parses back with valueOf.
            String value = target == null ? "FORCE" : target.name();
            out.putString("selection_" + ChoiceKeys.pageKey(kind), value);
        }
        if (customizer != null) {
            // The customizer writes its own keys into the same bundle, and restoreState later
            // copies that bundle whole.
            customizer.saveState(out);
        }
    }

    @Override
    public final String getSummary(OnboardingActivity activity) {
        // An active force takes priority over the level name in the summary.
        if (AppStateUtils.isForceActive(activity)) {
            return activity.getString(R.string.onboarding_protection_force_title);
        }
        return KeepAliveHelper.forceLevelName(activity);
    }

    public final void addLevel(OnboardingActivity activity, ViewGroup parent, SecurityMode mode,
            String title, int body, int badge) {
        // Adding to levels and to levelSelector together keeps both indexed alike.
        levels.add(mode);
        levelSelector.addChoice(ChoiceCard.create(activity, parent, title,
                activity.getString(body), badge));
    }

    public final String forceStatusText() {
        // Without an active force, the text describes the card and adds a keep-alive hint when
        // keep-alive is off. With a force, it shows either the unlimited status or the formatted
        // end time.
        TimedValue force = AppStateUtils.getActiveForce(host);
        if (force == null) {
            String text = host.getString(R.string.onboarding_protection_force_body);
            if (!PrefsHelper.isKeepAliveEnabled(host)) {
                text += " " + host.getString(R.string.onboarding_protection_force_keep_alive);
            }
            return text;
        }
        return ChoiceKeys.isUnlimited(force.code)
                ? host.getString(R.string.force_status_unlimited)
                : host.getString(R.string.force_status_until, AppStateUtils.formatForceEnd(host, force));
    }

    // The force-mode card is the last index and has no SecurityMode.
    public final SecurityMode selectedLevel() {
        int index = levelSelector.selected;
        return index < 0 || index >= levels.size() ? null : (SecurityMode) levels.get(index);
    }

    public final void refreshState() {
        // On the force card the switch mirrors the mode actually in effect, is disabled, and the
        // note is shown. On a level card it mirrors that card and is checked only for Balanced.
        boolean forced = levelSelector.selected == forceCardIndex;
        SecurityMode shown = forced ? ActivityUtils.currentSecurityMode(host) : selectedLevel();

        // The flag surrounds only setChecked; the enabled state and the note are set afterwards.
        suppressListener = true;
        comfortSwitch.setChecked(shown == SecurityMode.BALANCED);
        suppressListener = false;
        comfortSwitch.setEnabled(!forced);
        comfortNote.setVisibility(forced ? View.VISIBLE : View.GONE);
    }
}
