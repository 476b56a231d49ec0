/*
 * Click listener for MainActivity whose int type picks one action. The actions open the network
 * trust screens, the setup prompt, settings screens or the warnings screen, and show the overflow
 * menu popup. Others hide the advice banner, save dismissed warnings for the active section, mute
 * warnings, flip the app toggle, or, by default, the keep-alive switch. The popup and its adapter
 * are built once and kept in the activity's SettingsModel, then reused on later clicks. Both
 * toggle branches end by refreshing the service, widgets, EndpointCoordinator and UI, so those
 * surfaces reflect the new state whether or not the change succeeded.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaTileService;
import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.NetworkDecisionActivity;
import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;
import de.elvinex.syrivia.WarningsActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Values 0 to 9 have cases; any other value runs the keep-alive toggle in the default branch.
     */
    public final int type;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int type) { this.type = type; this.activity = activity; }


    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0:
                Context context = activity;
                // getClass() is called only to throw NullPointerException early if the activity is
                // null; the result is unused.
                context.getClass();
                WifiNetworkInfo nw = WifiNetworkInfo.fromContext(context);
                int result = BackgroundPermissions.trustState(context, nw);
                Intent intent;
                String bssid = nw.bssid;
                // Trusted results and results 1 and 2 open the network list. Every other result
                // opens the trust decision screen for the current BSSID.
                if (ChoiceKeys.isTrusted(result) || result == 1 || result == 2) {
                    intent = new Intent(context, NetworkListActivity.class);
                    // A null or empty BSSID opens the list with no focus extra. The decision
                    // intent below carries the BSSID even when it is null.
                    if (bssid != null && !bssid.isEmpty()) {
                        intent.putExtra("de.elvinex.syrivia.extra.FOCUS_BSSID", bssid);
                    }
                } else {
                    intent = new Intent(context, NetworkDecisionActivity.class)
                            .setAction("de.elvinex.syrivia.action.DECIDE_NETWORK_TRUST")
                            .putExtra("de.elvinex.syrivia.extra.PROMPT_BSSID", bssid)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
                return;
            case 1:
                activity.getClass();
                if (DeviceChecks.shouldPrompt(activity)) {
                    KeepAliveHelper.promptSetup(activity);
                }
                // The UI is refreshed whether or not the setup prompt was shown.
                activity.updateUi();
                return;
            case 2:
                activity.getClass();
                activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("focus_network", true));
                return;
            case 3:
                activity.getClass();
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                // Like case 2, but it sets focus_force instead of focus_network.
                settingsIntent.putExtra("focus_force", true);
                activity.startActivity(settingsIntent);
                return;
            case 4:
                SettingsModel menu = activity.menu;
                // SettingsModel fields are Object-typed and cast here. learn holds the popup,
                // enabledFeatures the owning activity, hiddenFeatures the anchor view, menuItems
                // the item list and descriptions the adapter.
                ListPopupWindow popup = (ListPopupWindow) menu.learn;
                MainActivity owner = (MainActivity) menu.enabledFeatures;
                // The popup is built once and kept in menu.learn. Later clicks reuse it and only
                // refresh the adapter data.
                if (popup == null) {
                    ListPopupWindow window = new ListPopupWindow(owner);
                    menu.learn = window;
                    window.setAnchorView((View) menu.hiddenFeatures);
                    ((ListPopupWindow) menu.learn).setModal(true);
                    ((ListPopupWindow) menu.learn).setDropDownGravity(Gravity.END);
                    ((ListPopupWindow) menu.learn).setBackgroundDrawable(owner.getDrawable(R.drawable.bg_menu_popup));
                    SettingsMenuAdapter adapter = new SettingsMenuAdapter(owner, (List) menu.menuItems);
                    menu.descriptions = adapter;
                    ((ListPopupWindow) menu.learn).setAdapter(adapter);
                    ((ListPopupWindow) menu.learn).setOnItemClickListener(new MenuItemClickListener(menu));
                }
                ((SettingsMenuAdapter) menu.descriptions).notifyDataSetChanged();
                // Size the popup to its widest item, bounded by the screen width.
                SettingsMenuAdapter menuAdapter = (SettingsMenuAdapter) menu.descriptions;
                // UNSPECIFIED specs let each row report its natural width, with no limit from the
                // popup.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int count = menuAdapter.items.size();
                int maxWidth = 0;
                int lastViewType = 0;
                FrameLayout parent = null;
                View itemView = null;
                // One scratch FrameLayout serves as parent for every row. The previous row view is
                // passed back as convertView only while the view type stays the same, so getView
                // never gets a view of the wrong type to recycle.
                for (int position = 0; position < count; position++) {
                    int viewType = menuAdapter.getItemViewType(position);
                    if (viewType != lastViewType) {
                        itemView = null;
                        lastViewType = viewType;
                    }
                    if (parent == null) {
                        parent = new FrameLayout(owner);
                    }
                    itemView = menuAdapter.getView(position, itemView, parent);
                    itemView.measure(widthSpec, heightSpec);
                    int measuredWidth = itemView.getMeasuredWidth();
                    if (measuredWidth > maxWidth) {
                        maxWidth = measuredWidth;
                    }
                }
                float density = owner.getResources().getDisplayMetrics().density;
                int minWidth = Math.round(240.0F * density);
                // The width is the widest row plus 24dp, at least 240dp, and capped at screen
                // width minus 32dp, though never below 240dp. At density 2, screen 1080px and
                // widest row 900px: min(max(480, 1016), max(480, 948)) = 948. With widest row
                // 400px: min(1016, max(480, 448)) = 480.
                int contentWidth = Math.min(Math.max(minWidth,
                        owner.getResources().getDisplayMetrics().widthPixels - Math.round(32.0F * density)),
                        Math.max(minWidth, Math.round(density * 24.0F) + maxWidth));
                ((ListPopupWindow) menu.learn).setContentWidth(contentWidth);
                ((ListPopupWindow) menu.learn).show();
                return;
            case 5:
                activity.getClass();
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so the read on the next line already returns false and the banner is
                // hidden.
                activity.getSharedPreferences("syrivia_prefs", 0).edit().putBoolean("advice_banner_visible", false).apply();
                boolean bannerVisible = activity.getSharedPreferences("syrivia_prefs", 0).getBoolean("advice_banner_visible", true);
                activity.adviceBanner.setVisibility(!bannerVisible ? View.GONE : View.VISIBLE);
                return;
            case 6:
                activity.openedWarnings = true;
                activity.startActivity(new Intent(activity, WarningsActivity.class));
                return;
            case 7:
                // A null activeSection means no warning section is being dismissed, so the click
                // does nothing.
                MenuSection dismissedSection = activity.activeSection;
                if (dismissedSection != null) {
                    SettingsModel summary = activity.shownSettings;
                    boolean saved = false;
                    // Reading current settings, updating the dismissed set and writing it back all
                    // happen under KeepAliveHelper.prefsLock. This keeps the read-modify-write from
                    // interleaving with other holders of that lock.
                    synchronized (KeepAliveHelper.prefsLock) {
                        SettingsModel current = KeepAliveHelper.loadWarningState(activity);
                        // For the FORCE section the save goes ahead only if the learn string shown
                        // on screen equals the one just loaded. Every other section always
                        // proceeds.
                        if (dismissedSection != MenuSection.FORCE
                                || ((String) summary.learn).equals((String) current.learn)) {
                            JSONObject root = KeepAliveHelper.load(activity.getSharedPreferences("syrivia_prefs", 0));
                            // The JSON key is the enum name plus a suffix, e.g. FORCE_dismissed.
                            String dismissedKey = dismissedSection.name() + "_dismissed";
                            EnumSet<MenuFeature> dismissed = KeepAliveHelper.parseFeatures(root.optString(dismissedKey), dismissedSection, false);
                            // Each feature of this section in the shown summary is removed from
                            // the parsed set when sameWarningEpisode holds for it. The resulting
                            // names are then written back under the same key.
                            for (MenuFeature feature : (Iterable<MenuFeature>) summary.filterByKind(dismissedSection)) {
                                if (KeepAliveHelper.sameWarningEpisode(summary, current, feature)) {
                                    dismissed.remove(feature);
                                }
                            }
                            KeepAliveHelper.putJsonValue(root, dismissedKey, KeepAliveHelper.joinWarningNames(dismissed));
                            saved = KeepAliveHelper.save(activity.getSharedPreferences("syrivia_prefs", 0), root);
                        }
                    }
                    // The UI changes only when the save succeeds.
                    if (saved) {
                        // The section is read before activeSection is cleared, because
                        // refreshWarnings runs after the clear and the card lookup still needs it.
                        MenuSection clearedSection = activity.activeSection;
                        activity.activeSection = null;
                        activity.refreshWarnings();
                        int ordinal = clearedSection.ordinal();
                        View sectionView;
                        // Ordinals 0 to 3 pick the system, force, less-secure and paused cards.
                        // Any higher ordinal picks the limited card.
                        if (ordinal == 0) {
                            sectionView = activity.systemWarningCard;
                        } else if (ordinal == 1) {
                            sectionView = activity.forceWarningCard;
                        } else if (ordinal == 2) {
                            sectionView = activity.lessSecureWarningCard;
                        } else if (ordinal == 3) {
                            sectionView = activity.pausedWarningCard;
                        } else {
                            sectionView = activity.limitedWarningCard;
                        }
                        // If refreshWarnings left the card hidden, focus goes to the open-settings
                        // button instead.
                        if (sectionView.getVisibility() == View.VISIBLE) {
                            MainActivity.focusView(sectionView);
                        } else {
                            MainActivity.focusView(activity.findViewById(R.id.btn_open_settings));
                        }
                    }
                }
                return;
            case 8:
                ArrayList<MenuFeature> activeFeatures = activity.activeWarnings();
                // With no active warnings nothing happens. With one, it is muted at once with no
                // dialog. With several, a dialog of checkboxes lets the user pick.
                if (activeFeatures.isEmpty()) {
                    return;
                } else if (activeFeatures.size() == 1) {
                    activity.muteWarning((MenuFeature) activeFeatures.get(0));
                    activity.refreshWarnings();
                    return;
                } else {
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(layout);
                    ArrayList<CheckBox> featureBoxes = new ArrayList<>();
                    for (MenuFeature feature : activeFeatures) {
                        CheckBox box = new CheckBox(activity);
                        box.setText(feature.label);
                        // Sizes are converted from dp to pixels by density, and the int cast
                        // truncates: at density 2.75, 48dp gives 132px.
                        box.setMinHeight((int) (48.0f * activity.getResources().getDisplayMetrics().density));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                        p.topMargin = (int) (8.0f * activity.getResources().getDisplayMetrics().density);
                        layout.addView(box, p);
                        featureBoxes.add(box);
                    }
                    Button apply = new Button(activity, null, 0, R.style.Widget_SyriVia_Button_Primary);
                    apply.setText(R.string.warnings_mute_selected);
                    // The button starts disabled because no box is checked yet; AnyCheckedListener
                    // enables it once any box is.
                    apply.setEnabled(false);
                    LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-2, -2);
                    p2.topMargin = (int) (16.0f * activity.getResources().getDisplayMetrics().density);
                    p2.gravity = Gravity.END;
                    layout.addView(apply, p2);
                    for (CheckBox fb : featureBoxes) {
                        // Each box gets its own listener, but all of them scan the same list.
                        fb.setOnCheckedChangeListener(new AnyCheckedListener(featureBoxes, apply));
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.warnings_mute).setView(scroll).setNegativeButton(android.R.string.cancel, null).create();
                    // Boxes were added in the same order as activeFeatures, so box i belongs to
                    // feature i.
                    apply.setOnClickListener(new MultiTargetClickListener(activity, activeFeatures, featureBoxes, dialog, 1));
                    dialog.show();
                    return;
                }
            case 9:
                activity.getClass();
                // The requested direction comes from the current state; shouldEnable decides
                // whether this click turns the service on or off.
                boolean enable = ServiceStateHelper.shouldEnable(ServiceStateHelper.getState(activity));
                Analytics.log(activity, "user_action", "app", enable ? "enable" : "disable", "toggle");
                int toggleResult = ServiceStateHelper.setEnabled(activity, enable, "app", null);
                // On failure the switch is set back to the opposite of the requested state and the
                // error is shown. The refreshes below still run either way.
                if (!ChoiceKeys.isSuccess(toggleResult)) {
                    activity.appSwitch.setChecked(!enable);
                    activity.showToggleError(toggleResult);
                }
                SyriViaService.refresh(activity);
                activity.updateUi();
                SyriViaWidget.refreshAllWidgets(activity, true);
                EndpointCoordinator.refresh(activity);
                SyriViaTileService.refreshIfListening();
                SyriViaUsbReceiver.refreshNotification(activity);
                return;
            default:
                MainActivity activity4 = activity;
                // By the time onClick runs, the switch already shows its new checked state, so
                // this is the value the user chose.
                boolean keepAlive = activity4.keepAliveSwitch.isChecked();
                Analytics.log(activity4, "user_action", "app", keepAlive ? "enable" : "disable", "keep_alive_toggle");
                PrefsHelper.setKeepAliveEnabled(activity4, keepAlive);
                Boolean adbEnabled = ServiceStateHelper.readAdbState(activity4, "app");
                // ADB is only turned on when keep-alive was just enabled, Wi-Fi is connected and
                // the ADB state is known to be off. An unknown (null) state skips this block.
                if (keepAlive && SyriViaService.isWifiConnected(activity4) && adbEnabled != null && !adbEnabled.booleanValue()) {
                    if (SyriViaService.canToggleAdb(activity4)) {
                        int enableResult = ServiceStateHelper.setEnabled(activity4, true, "app", null);
                        if (!ChoiceKeys.isSuccess(enableResult)) {
                            activity4.showToggleError(enableResult);
                        }
                    } else if (!ChoiceKeys.isGranted(ServiceStateHelper.getState(activity4))) {
                        DeveloperIntents.openDeveloperOptions(activity4);
                    }
                }
                SyriViaService.refresh(activity4);
                SyriViaWidget.refreshAllWidgets(activity4, true);
                EndpointCoordinator.refresh(activity4);
                activity4.updateUi();
                return;
        }
    }
}
