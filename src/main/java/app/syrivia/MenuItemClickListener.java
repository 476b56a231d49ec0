/*
 * Handles taps in the settings menu list, looking up the tapped SettingsMenuItem by position in
 * owner.menuItems. Item id 2 toggles privacy mode in place and refreshes endpoints, the tile, the
 * activity UI, widgets, the USB notification and the menu adapter, leaving the popup open. Any
 * other item first dismisses the popup, then shows the language dialog for id 1 or starts
 * SettingsActivity or OnboardingActivity. For ids 5 to 8 an extra tells SettingsActivity which
 * section to focus.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import de.elvinex.syrivia.SyriViaTileService;
import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.SettingsActivity;

import java.util.List;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    public final SettingsModel owner;

    public MenuItemClickListener(SettingsModel owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsModel owner = this.owner;
        SettingsMenuItem item = (SettingsMenuItem) ((List) owner.menuItems).get(position);
        // Divider rows take no action.
        if (item.divider) return;
        // owner.enabledFeatures must be a MainActivity, otherwise this cast throws
        // ClassCastException.
        MainActivity activity = (MainActivity) owner.enabledFeatures;
        // The privacy toggle returns before the popup dismissal below, so the menu stays open and
        // its row is redrawn with the new state.
        if (item.id == 2) {
            // The stored flag is negated, so each tap alternates between enable and disable, and
            // the analytics event records the new state rather than the old one.
            boolean nowEnabled = !PrefsHelper.isPrivacyModeEnabled(activity);
            Analytics.log(activity, "user_action", "app", nowEnabled ? "enable" : "disable", "privacy_mode_toggle");
            activity.getSharedPreferences("syrivia_prefs", 0).edit()
                    .putBoolean("privacy_mode_enabled", nowEnabled).apply();
            EndpointCoordinator.refresh(activity);
            SyriViaTileService.refreshIfListening();
            activity.updateUi();
            SyriViaWidget.refreshAllWidgets(activity, true);
            EndpointCoordinator.refresh(activity);
            SyriViaTileService.refreshIfListening();
            SyriViaUsbReceiver.refreshNotification(activity);
            // The adapter can be null. notifyDataSetChanged re-binds the rows so the privacy entry
            // reflects the flag just written.
            BaseAdapter adapter = (SettingsMenuAdapter) owner.descriptions;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        ListPopupWindow popupWindow = (ListPopupWindow) owner.learn;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        switch (item.id) {
            case 1 -> {
                // Only one dialog at a time: if activeDialog is still showing, the tap is ignored.
                // The dismiss listener is attached before show so that every dismissal goes
                // through it.
                Dialog dialog = activity.activeDialog;
                if (dialog == null || !dialog.isShowing()) {
                    AlertDialog languageDialog = PrefsHelper.createLanguageDialog(activity);
                    activity.activeDialog = languageDialog;
                    languageDialog.setOnDismissListener(new DismissClearListener(activity, 4));
                    languageDialog.show();
                }
            }
            case 3 ->
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            case 4 ->
                activity.startActivity(new Intent(activity, OnboardingActivity.class));
            case 5 ->
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra("focus_network_card", true));
            case 6 ->
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra("focus_webhook", true));
            case 7 ->
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra("focus_usb", true));
            case 8 ->
                activity.startActivity(new Intent(activity, SettingsActivity.class)
                        .putExtra("focus_misc", true));
            // Unknown ids only close the popup.
            default -> {
            }
        }
    }
}
