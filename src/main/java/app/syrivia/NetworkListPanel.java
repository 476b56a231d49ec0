/*
 * Builds the networks screen inside a caller-supplied LinearLayout and opens the dialogs that
 * change trust and block decisions. refresh clears the container and rebuilds it from top to
 * bottom: the glossary toggle, the trust-by-name switch, an optional forced-level notice, and then
 * either the privacy block or the current-network section followed by the saved groups and their
 * cards. Taps on cards and group headers open showNetworkDetails or showGroupDialog, which both go
 * through showDialog so that the dialog field tracks one dialog at a time. Their buttons hand work
 * to task objects, and onChanged is run after changes so the owner can react. expandedGroups,
 * glossaryExpanded and pendingBssid persist across refreshes, while refresh reloads aliasMap and
 * resets selectedLayout each time.
 */
package app.syrivia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.NetworkDecisionView;
import de.elvinex.syrivia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Content of the networks screen: the current network, the groups of saved
 * networks with their APs, and the action dialogs on each network or name.
 */
public final class NetworkListPanel {

    /**
     * When true, the panel runs in onboarding mode. The current-network heading is left out,
     * recheck and extra action buttons are added, the current network gets no tappable card, and
     * names and badges are not limited to one or two lines.
     */
    public boolean onboarding;
    /** Leyenda SSID/BSSID desplegada. */
    public boolean glossaryExpanded;
    /**
     * The dialog this panel tracks. showDialog replaces it, dismissDialog closes and clears it,
     * and showDialog attaches a DismissClearListener to each dialog it shows.
     */
    public AlertDialog dialog;
    /**
     * Loaded by refresh through BackgroundPermissions.loadAliases and passed to resolveAlias,
     * which turns a BSSID into the index that displayName uses. It stays null until the first
     * refresh runs.
     */
    public HashMap aliasMap;
    /** BSSID to expand and select on the next refresh. */
    public String pendingBssid;
    /** Card highlighted on the last refresh. */
    public LinearLayout selectedLayout;
    /**
     * Holds the panel from the latest addCurrentSection call. refresh does not reset it; only
     * addCurrentSection reassigns it.
     */
    public LinearLayout currentLayout;
    /** Groups expanded with all their saved networks. */
    public final HashSet expandedGroups = new HashSet<>();
    /**
     * Serves as the Context for every view, string, colour and dialog this panel creates.
     */
    public final Activity activity;
    /**
     * The parent view that refresh empties and refills on each call.
     */
    public final LinearLayout container;
    /**
     * Run after a decision result, a recheck tap or a trust-by-name switch change. What it does is
     * up to the caller.
     */
    public final Runnable onChanged;

    /**
     * Only stores the three references. Nothing is built until refresh is called.
     */
    public NetworkListPanel(Activity activity, LinearLayout container, Runnable onChanged) {
        this.activity = activity;
        this.container = container;
        this.onChanged = onChanged;
    }

    /** Network state → badge text. */
    public static int badgeLabelRes(int state) {
        // The state goes through ChoiceKeys.ordinal before the match. Ordinal 3, and any ordinal
        // not listed, falls to the unknown label. This label feeds both the badge text and the
        // accessibility descriptions, so the two stay in step.
        switch (ChoiceKeys.ordinal(state)) {
            case 0:
                return R.string.networks_badge_trusted;
            case 1:
                return R.string.networks_badge_trusted_name;
            case 2:
                return R.string.network_badge_blocked;
            case 4:
                return R.string.network_status_unreadable;
            case 5:
                return R.string.network_status_no_wifi;
            default:
                return R.string.networks_badge_unknown;
        }
    }

    /** Bloque "Now connected". */
    public final void addCurrentSection(CurrentNetwork current, WifiNetworkInfo snapshot) {
        // The heading is added only outside onboarding. The panel below it is built in every case
        // and stored in currentLayout at the end.
        Context context = activity;
        if (!onboarding) {
            TextView head = createHeading(context.getString(R.string.networks_section_current), 12, R.color.night_muted);
            head.setAllCaps(true);
            head.setAccessibilityHeading(true);
            setTopMargin(head, 16);
            container.addView(head);
        }

        LinearLayout panel = createPanel(R.drawable.bg_panel);
        setTopMargin(panel, 8);

        int state = current.state;
        // Ordinal 5 shows the no-Wi-Fi text with a settings button, and ordinal 4 shows the exact
        // unreadable cause. Any other ordinal shows the network name, its alias, the state detail
        // and, depending on the state, either a decision row or a tappable card.
        switch (ChoiceKeys.ordinal(state)) {
            case 5: {
                panel.addView(createHeading(context.getString(R.string.network_status_no_wifi),
                        16, R.color.night_text));
                panel.addView(createText(context.getString(R.string.network_cause_no_wifi),
                        13, R.color.night_muted));
                // The number given to ClickRouter selects which of this panel's actions it runs
                // when tapped.
                panel.addView(createButton(context.getString(R.string.network_action_wifi_settings),
                        false, new ClickRouter(this, 7)));
                if (onboarding) {
                    // The recheck button closes any tracked dialog before running onChanged, so no
                    // dialog is left showing over the content that follows.
                    panel.addView(createButton(context.getString(R.string.onboarding_recheck),
                            false, v -> {
                                dismissDialog();
                                onChanged.run();
                            }));
                }
                break;
            }

            case 4: {
                // Gathers the location inputs that BackgroundPermissions.evaluate needs. A null
                // LocationManager counts as location enabled, so a missing service does not report
                // location as off on its own.
                boolean fineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                LocationManager locationManager = context.getSystemService(LocationManager.class);
                boolean locationEnabled = locationManager == null || locationManager.isLocationEnabled();
                boolean backgroundLocation = KeepAliveHelper.hasBackgroundLocation(context);
                NetworkStatus status = BackgroundPermissions.describe(BackgroundPermissions.evaluate(context, snapshot,
                        true, fineLocation, locationEnabled, backgroundLocation));
                // The exact cause of the unreadable state, with its action.
                panel.addView(createRow(context.getString(R.string.network_status_unreadable),
                        false, createBadge(context.getString(R.string.network_status_unreadable), 5), 16));
                // PrefsHelper maps status.cause to a string resource. The text is shown under the
                // unreadable badge.
                panel.addView(createText(context.getString(PrefsHelper.getNetworkCauseText(status.cause)),
                        13, R.color.night_text));
                int action = status.action;
                // The button label comes from the raw action value, while the switch uses its
                // ordinal. Only ordinals 2 and 3 get a button, plus 5 during onboarding; any other
                // action leaves the cause text alone.
                switch (ChoiceKeys.ordinal(action)) {
                    case 2:
                        panel.addView(createButton(context.getString(PrefsHelper.getNetworkActionLabel(action)),
                                true, new ClickRouter(this, 0)));
                        break;
                    case 3:
                        panel.addView(createButton(context.getString(PrefsHelper.getNetworkActionLabel(action)),
                                true, new ClickRouter(this, 2)));
                        break;
                    case 5:
                        if (onboarding) {
                            panel.addView(createButton(context.getString(PrefsHelper.getNetworkActionLabel(action)),
                                    true, new ClickRouter(this, 3)));
                        }
                        break;
                    default: break;
                }
                if (onboarding) {
                    panel.addView(createButton(context.getString(R.string.onboarding_recheck),
                            false, v -> {
                                dismissDialog();
                                onChanged.run();
                            }));
                }
                break;
            }

            default: {
                String ssid = current.ssid;
                // A missing SSID is shown as the unknown-SSID string. The BSSID line below uses
                // the alias display name, not the raw address.
                String name = ssid != null ? ssid
                        : context.getString(R.string.wifi_aps_ssid_unknown);
                String bssid = current.bssid;
                String human = BackgroundPermissions.displayName(
                        BackgroundPermissions.resolveAlias(aliasMap, bssid),
                        context, bssid);
                panel.addView(createRow(name, false, createStateBadge(state), 18));
                panel.addView(createMonoText(human));
                boolean legacy = current.legacy;
                // The raw state values 4 and 2 are compared here, unlike the switches around it,
                // which go through ChoiceKeys.ordinal. A legacy network also gets the decision row
                // whatever its state.
                boolean decide = state == 4 || state == 2 || legacy;
                int reasonKind = current.reason;
                NetworkEntry entry = current.entry;
                switch (ChoiceKeys.ordinal(state)) {
                    case 0:
                        panel.addView(createText(context.getString(
                                legacy ? R.string.networks_current_legacy : R.string.networks_current_trusted),
                                13, R.color.night_text));
                        break;
                    case 1:
                        panel.addView(createText(context.getString(R.string.networks_current_trusted_name),
                                13, R.color.night_text));
                        break;
                    case 2: {
                        // nameMatched is true only when there is a saved entry carrying a name
                        // trust. reasonText then picks the name-trusted wording when the reason is
                        // 3 and an SSID is known.
                        boolean nameMatched = entry != null && entry.nameTrust != null;
                        String why = reasonText(reasonKind, ssid, nameMatched);
                        panel.addView(createText(why, 13, R.color.night_text));
                        break;
                    }
                    default: break;
                }
                if (decide) {
                    // The same decision row as the connection dialog.
                    NetworkDecisionView decision =
                            new NetworkDecisionView(context, null);
                    decision.setDecideLaterVisible(false);
                    // The row is bound to this network's BSSID and SSID. A DelayedRunner tied to
                    // this panel is handed over for the decision callback.
                    decision.bind(new LanguageOption(bssid, ssid), new DelayedRunner(this, 5));
                    LinearLayout.LayoutParams decisionParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Top margin of 12 dp between the state texts and the decision row.
                    decisionParams.topMargin = dpToPx(12);
                    panel.addView(decision, decisionParams);
                } else if (onboarding) {
                    // During onboarding, a network with state 3 and no decision row gets a button
                    // that opens the network list. It does not get the tappable card.
                    if (state == 3) {
                        panel.addView(createButton(
                                context.getString(R.string.onboarding_network_open_list),
                                false, new ClickRouter(this, 6)));
                    }
                } else if (entry != null || (state == 3 && ssid != null)) {
                    // The whole card is clickable and opens the dialog of the network or of its name.
                    panel.addView(createText(context.getString(R.string.networks_tap_to_change),
                            12, R.color.night_muted));
                    panel.setBackgroundResource(R.drawable.bg_card_clickable);
                    panel.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                    panel.setClickable(true);
                    panel.setFocusable(true);
                    // A saved entry opens its details dialog. Otherwise this branch was entered
                    // with state 3 and a non-null SSID, so the group dialog opens for that name
                    // with no group, and no saved-network count is shown.
                    panel.setOnClickListener(v -> {
                        if (entry != null) {
                            showNetworkDetails(entry);
                        } else {
                            showGroupDialog(current.ssid, null);
                        }
                    });
                    String stateText = context.getString(badgeLabelRes(state));
                    // Reason text is computed only for raw state 3, matching the saved cards,
                    // which add a reason line only for state 3.
                    String reason = state == 3
                            ? reasonText(reasonKind, ssid, entry != null && entry.nameTrust != null) : null;
                    panel.setContentDescription(buildDescription(
                            name, current.ssid, human, stateText, reason));
                }
                break;
            }
        }
        // The panel is added after all of its rows, so the state branches above only fill it.
        container.addView(panel);
        // Kept so the final step of refresh can select this panel when pendingBssid is the current
        // network.
        currentLayout = panel;
    }

    /** Dialog button: no style (null) is a flat button; otherwise primary or secondary. */
    public final void addDialogButton(LinearLayout layout, String text, Boolean primary, Runnable action) {
        // A button made here closes the tracked dialog before running its action, so an action
        // that opens another dialog or refreshes starts with no dialog showing. A null action
        // gives a close-only button, as the Cancel buttons use.
        View.OnClickListener listener = v -> {
            dismissDialog();
            if (action != null) {
                action.run();
            }
        };
        Button button;
        // A null style gives a borderless button with the same 48 dp minimum height and 8 dp top
        // margin as createButton. TRUE or FALSE is unboxed and passed to createButton as primary
        // or secondary.
        if (primary == null) {
            button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            button.setMinHeight(dpToPx(48));
            button.setTextColor(activity.getColor(R.color.night_muted));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            button.setAllCaps(false);
            button.setText(text);
            button.setOnClickListener(listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(8);
            button.setLayoutParams(params);
        } else {
            button = createButton(text, primary, listener);
        }
        layout.addView(button);
    }

    /** Reports the result of a decision and refreshes. */
    public final void onDecisionResult(String name, int result) {
        Context context = activity;
        // A null name gives an empty label. The label appears only in the toasts for ordinals 0, 5
        // and 6.
        String label = name == null ? "" : ActivityUtils.formatNetworkLabel(context, name, null);
        // Trust-refused and unknown results use the long toast duration, and the others use the
        // short one. Ordinals 2 and 4 share the untrusted message.
        switch (ChoiceKeys.ordinal(result)) {
            case 0:
                showToast(context.getString(R.string.network_ap_allowed_toast, label), Toast.LENGTH_SHORT);
                break;
            case 1:
                showToast(context.getString(R.string.network_decision_trust_refused_toast), Toast.LENGTH_LONG);
                break;
            case 2:
            case 4:
                showToast(context.getString(R.string.networks_untrusted_toast), Toast.LENGTH_SHORT);
                break;
            case 3:
                showToast(context.getString(R.string.network_decision_blocked_toast), Toast.LENGTH_SHORT);
                break;
            case 5:
                showToast(context.getString(R.string.networks_name_blocked_toast, label), Toast.LENGTH_SHORT);
                break;
            case 6:
                showToast(context.getString(R.string.networks_name_unblocked_toast, label), Toast.LENGTH_SHORT);
                break;
            default:
                showToast(context.getString(R.string.network_decision_failed_toast), Toast.LENGTH_LONG);
                break;
        }
        // Runs after every result, failures included, so the caller can refresh however the
        // decision ended.
        onChanged.run();
    }

    /** Text badge; the style picks background and colour (ok, ok by name, blocked, neutral, warning). */
    public final TextView createBadge(String text, int style) {
        // Size 12 sp, bold condensed font, 6 by 2 dp padding. Style ordinals 0 and 1 keep the
        // default green text, and the others set their own colour.
        TextView badge = new TextView(activity);
        badge.setText(text);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        badge.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        badge.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        // Outside onboarding the badge stays on one line. During onboarding a long label may wrap.
        if (!onboarding) {
            badge.setSingleLine(true);
        }
        int bgRes;
        int colorRes = R.color.status_ok_green;
        switch (ChoiceKeys.ordinal(style)) {
            case 0:
                bgRes = R.drawable.bg_badge_ok;
                break;
            case 1:
                bgRes = R.drawable.bg_badge_ok_dashed;
                break;
            case 2:
                bgRes = R.drawable.bg_badge_danger;
                colorRes = R.color.link_red;
                break;
            case 4:
                bgRes = R.drawable.bg_badge_warn;
                colorRes = R.color.text_yellow;
                break;
            default:
                bgRes = R.drawable.bg_badge_neutral;
                colorRes = R.color.night_muted;
                break;
        }
        badge.setBackgroundResource(bgRes);
        badge.setTextColor(activity.getColor(colorRes));
        // Read together with the network name, not on its own.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    public final TextView createHeading(String text, int textSizeSp, int colorRes) {
        // Same size and colour handling as createText, with the bold condensed font on top.
        TextView heading = createText(text, textSizeSp, colorRes);
        heading.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return heading;
    }

    public final void confirmUnblockName(String name) {
        // Goes through showDialog so this dialog replaces and is tracked like the others. The
        // cancel button has no listener, so it only closes the dialog.
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.networks_unblock_name_title, name))
                .setMessage(R.string.networks_unblock_name_text)
                .setPositiveButton(R.string.networks_unblock_name_confirm, new DialogActionListener(this, name, 2))
                .setNegativeButton(android.R.string.cancel, null).create());
    }

    /** Accessibility description; the SSID is added only if it differs from the title. */
    public final String buildDescription(String title, String ssid, String detail, String state, String reason) {
        // Null pieces are skipped and the rest are joined with a comma and a space. For example,
        // title "Cafe", SSID "Cafe", detail "alias", state "Blocked" and no reason gives "Cafe,
        // alias, Blocked", because the SSID equals the title.
        ArrayList<String> parts = new ArrayList<>();
        parts.add(title);
        if (ssid != null && !ssid.equals(title)) {
            parts.add(activity.getString(R.string.networks_a11y_wifi, ssid));
        }
        if (detail != null) {
            parts.add(detail);
        }
        if (state != null) {
            parts.add(state);
        }
        if (reason != null) {
            parts.add(reason);
        }
        return TextUtils.join(", ", parts);
    }

    public final LinearLayout createDialogLayout() {
        // The vertical body that the dialogs fill with a heading, texts and buttons. Padding is 20
        // dp at the sides, 16 dp at the top and 8 dp at the bottom.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(8));
        return layout;
    }

    /**
     * The field is cleared even when the dialog had already closed, so repeated calls are harmless
     * and showDialog starts from a clean state.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    // ──────────────────────────── building ────────────────────────────

    public final void refresh() {
        // Closes the dialog first, because it may show data about to be rebuilt. selectedLayout is
        // cleared so the pendingBssid search starts over, and the container is emptied before
        // anything is added.
        dismissDialog();
        selectedLayout = null;
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        Context context = activity;
        // Aliases are reloaded on each refresh, so a rename made through a dialog shows on the
        // next rebuild.
        aliasMap = BackgroundPermissions.loadAliases(context);

        // Leyenda SSID/BSSID plegable.
        TextView legendHead = createText(context.getString(R.string.networks_glossary_toggle)
                + (glossaryExpanded ? "  ▴" : "  ▾"), 13, R.color.text_yellow);
        legendHead.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        legendHead.setMinHeight(dpToPx(48));
        legendHead.setGravity(Gravity.CENTER_VERTICAL);
        legendHead.setClickable(true);
        legendHead.setFocusable(true);
        legendHead.setBackgroundResource(android.R.drawable.list_selector_background);
        legendHead.setStateDescription(context.getString(glossaryExpanded
                ? R.string.card_state_expanded : R.string.card_state_collapsed));
        // Tapping flips the flag and rebuilds the whole screen, which then adds or leaves out the
        // two definition texts and switches the arrow and state description.
        legendHead.setOnClickListener(v -> {
            glossaryExpanded = !glossaryExpanded;
            refresh();
        });
        container.addView(legendHead);
        if (glossaryExpanded) {
            container.addView(createText(context.getString(R.string.networks_glossary_ssid), 13, R.color.night_text));
            TextView bssidDef = createText(context.getString(R.string.networks_glossary_bssid), 13, R.color.night_text);
            bssidDef.setPadding(0, dpToPx(8), 0, 0);
            container.addView(bssidDef);
        }

        // Trust by name (convenience); no effect in the legacy all-Wi-Fi mode.
        LinearLayout comfortPanel = createPanel(R.drawable.bg_panel);
        setTopMargin(comfortPanel, 8);
        Switch nameTrust = new Switch(context);
        nameTrust.setText(R.string.networks_comfort_title);
        nameTrust.setTextColor(context.getColor(R.color.text_yellow));
        nameTrust.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        nameTrust.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nameTrust.setMinHeight(dpToPx(48));
        // The switch is checked from the stored "trust_by_name" value, with false as the default.
        // The listener is attached only afterwards, so setting the initial state neither writes
        // the preference nor runs onChanged.
        nameTrust.setChecked(PrefsHelper.prefs(context)
                .getBoolean("trust_by_name", false));
        nameTrust.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PrefsHelper.prefs(context).edit()
                    .putBoolean("trust_by_name", isChecked).apply();
            onChanged.run();
        });
        comfortPanel.addView(nameTrust);
        comfortPanel.addView(createText(context.getString(R.string.networks_comfort_hint), 13, R.color.night_muted));
        // The extra no-effect note appears only in the legacy all-Wi-Fi security mode; the switch
        // itself stays usable.
        if (ActivityUtils.currentSecurityMode(context) == SecurityMode.LEGACY_ALL_WIFI) {
            TextView comfortNoOp = createText(context.getString(R.string.networks_comfort_no_effect), 13, R.color.text_yellow);
            comfortNoOp.setPadding(0, dpToPx(4), 0, 0);
            comfortPanel.addView(comfortNoOp);
        }
        // The line with the forced level name is always added to the comfort panel, after any
        // legacy note.
        TextView forceLine = createText(context.getString(R.string.networks_level,
                KeepAliveHelper.forceLevelName(context)), 13, R.color.night_text);
        forceLine.setPadding(0, dpToPx(8), 0, 0);
        comfortPanel.addView(forceLine);
        container.addView(comfortPanel);

        // Forced-level notice, only if there is one.
        String notice = KeepAliveHelper.getForceNotificationText(context);
        if (notice != null) {
            LinearLayout noticePanel = createPanel(R.drawable.bg_panel_advice);
            setTopMargin(noticePanel, 8);
            TextView noticeHead = createHeading(notice, 15, R.color.title_yellow);
            noticeHead.setAccessibilityHeading(true);
            noticePanel.addView(noticeHead);
            noticePanel.addView(createText(context.getString(R.string.networks_force_note), 13, R.color.night_text));
            container.addView(noticePanel);
        }

        // Privacy mode: a single block, without rows or actions.
        if (PrefsHelper.isPrivacyModeEnabled(context)) {
            // This branch returns before the code that normally consumes pendingBssid, so it is
            // cleared here. Otherwise a pending BSSID would select a card on the first refresh
            // after privacy mode is turned off.
            pendingBssid = null;
            LinearLayout hidden = createPanel(R.drawable.bg_panel);
            setTopMargin(hidden, 16);
            hidden.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView eye = new ImageView(context);
            eye.setImageResource(R.drawable.ic_privacy_eye_off);
            eye.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hidden.addView(eye, new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
            TextView hiddenHead = createHeading(context.getString(R.string.networks_hidden_title), 16, R.color.night_text);
            hiddenHead.setAccessibilityHeading(true);
            hiddenHead.setPadding(0, dpToPx(8), 0, 0);
            hidden.addView(hiddenHead);
            hidden.addView(createText(context.getString(R.string.networks_hidden_text), 13, R.color.night_muted));
            hidden.addView(createButton(context.getString(R.string.networks_hidden_show), false,
                    new ClickRouter(this, 4)));
            container.addView(hidden);
            return;
        }

        // The snapshot is read once and handed to both loadNetworks and addCurrentSection, so the
        // current section and the saved list describe the same moment.
        WifiNetworkInfo snapshot = WifiNetworkInfo.fromContext(context);
        // The third argument is true when the snapshot has a valid BSSID or Wi-Fi is connected.
        NetworkResult result = BackgroundPermissions.loadNetworks(context, snapshot,
                snapshot.hasValidBssid() || SyriViaService.isWifiConnected(context));
        CurrentNetwork current = result.current;

        // Now connected
        addCurrentSection(current, snapshot);

        // Redes salvadas
        TextView savedHead = createHeading(context.getString(R.string.networks_section_saved), 12, R.color.night_muted);
        savedHead.setAllCaps(true);
        savedHead.setAccessibilityHeading(true);
        setTopMargin(savedHead, 24);
        container.addView(savedHead);

        // Groups come in the order loadNetworks returns them; this code does not sort them.
        ArrayList<NetworkGroup> groups = result.groups;
        // With no groups, a single placeholder panel replaces the list, and nothing about
        // pendingBssid can match a saved card.
        if (groups.isEmpty()) {
            LinearLayout empty = createPanel(R.drawable.bg_panel);
            setTopMargin(empty, 8);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_wifi);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            empty.addView(icon, new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
            TextView emptyHead = createHeading(context.getString(R.string.networks_empty_title), 16, R.color.night_text);
            emptyHead.setPadding(0, dpToPx(8), 0, 0);
            empty.addView(emptyHead);
            empty.addView(createText(context.getString(R.string.networks_empty_text), 13, R.color.night_muted));
            container.addView(empty);
        } else {
            for (NetworkGroup group : groups) {
                // Group header
                LinearLayout groupRow = new LinearLayout(context);
                groupRow.setOrientation(LinearLayout.HORIZONTAL);
                groupRow.setGravity(Gravity.CENTER_VERTICAL);
                groupRow.setMinimumHeight(dpToPx(48));
                LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                groupParams.topMargin = dpToPx(8);
                groupRow.setLayoutParams(groupParams);

                // Unnamed groups show a placeholder heading. They get no options icon or click
                // handler below, since showGroupDialog works on a name.
                String name = group.name != null ? group.name : context.getString(R.string.networks_group_unnamed);
                TextView groupHead = createHeading(name, 15, R.color.night_text);
                groupHead.setMaxLines(2);
                groupHead.setEllipsize(TextUtils.TruncateAt.END);
                groupHead.setAccessibilityHeading(true);
                groupRow.addView(groupHead, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                // A blocked name gets a badge with style 3 between the heading and the options
                // icon.
                if (group.blocked) {
                    TextView block = createBadge(context.getString(R.string.networks_badge_name_blocked), 3);
                    LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    blockParams.setMarginStart(dpToPx(8));
                    groupRow.addView(block, blockParams);
                }
                if (group.name != null) {
                    ImageView more = new ImageView(context);
                    more.setImageResource(R.drawable.ic_more_horiz);
                    more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    more.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    int pad = dpToPx(12);
                    more.setPadding(pad, pad, pad, pad);
                    groupRow.addView(more, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
                    groupRow.setClickable(true);
                    groupRow.setFocusable(true);
                    groupRow.setBackgroundResource(android.R.drawable.list_selector_background);
                    // The row's description replaces reading its children. It adds the blocked
                    // label as the state when the name is blocked.
                    groupRow.setContentDescription(buildDescription(
                            context.getString(R.string.networks_a11y_group_options, group.name),
                            null, null, group.blocked ? context.getString(R.string.networks_badge_name_blocked) : null, null));
                    groupRow.setOnClickListener(v -> showGroupDialog(group.name, group));
                }
                container.addView(groupRow);

                List<NetworkEntry> visible = group.entries;
                // When a blocked group has no visible entries, a note says so in place of cards.
                if (visible.isEmpty() && group.blocked) {
                    TextView allBlocked = createText(context.getString(R.string.networks_group_all_blocked), 12, R.color.night_muted);
                    allBlocked.setPadding(dpToPx(4), 0, 0, dpToPx(4));
                    container.addView(allBlocked);
                }

                // Unnamed groups use the empty key, so all of them share one expanded flag in
                // expandedGroups.
                String groupKey = group.name != null ? group.name : "";
                // A pending BSSID inside the group expands it.
                if (selectedLayout == null) {
                    // A saved entry whose BSSID equals pendingBssid (ignoring case) adds this
                    // group's key to expandedGroups before `expanded` is computed, so the matching
                    // card is actually built even in a long group. The group stays expanded on
                    // later refreshes. This only runs while no card has been selected yet in this
                    // refresh.
                    for (NetworkEntry e : visible) {
                        if (pendingBssid != null && e.bssid != null
                                && pendingBssid.equalsIgnoreCase(e.bssid)) {
                            expandedGroups.add(groupKey);
                            break;
                        }
                    }
                }
                // Groups with more than five entries fold to three cards. With seven entries,
                // collapsed shows three and a "show more" toggle for four. With five entries, the
                // group is not expandable and all five are shown with no toggle.
                final int groupCap = 3;
                boolean expandable = visible.size() > 5;
                boolean expanded = !expandable || expandedGroups.contains(groupKey);
                int shown = expanded ? visible.size() : groupCap;

                for (int i = 0; i < shown; i++) {
                    NetworkEntry saved = visible.get(i);
                    LinearLayout card = createPanel(R.drawable.bg_card_clickable);
                    card.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
                    card.setMinimumHeight(dpToPx(48));
                    setTopMargin(card, 8);

                    // `customName` holds the custom name, or the hidden placeholder
                    // under privacy mode. It is null when there is no custom name; the row then
                    // shows the alias in monospace as the title and no second line.
                    String customName = saved.customName != null
                            ? (PrefsHelper.isPrivacyModeEnabled(context) ? context.getString(R.string.network_privacy_name_hidden) : saved.customName)
                            : null;
                    // The alias display name for the BSSID. It is the title when there is no
                    // custom name, or the monospace second line when there is one.
                    String alias = BackgroundPermissions.displayName(
                            BackgroundPermissions.resolveAlias(aliasMap, saved.bssid), context, saved.bssid);
                    String ap = customName != null ? customName : alias;
                    // The title is monospace only when it is the alias. A custom name, or the
                    // privacy placeholder, uses the heading font.
                    card.addView(createRow(ap, customName == null, createStateBadge(saved.state), 15));
                    if (customName != null) {
                        card.addView(createMonoText(alias));
                    }
                    String reason = null;
                    // Raw state 3 adds the reason line. The same text is reused in the card's
                    // accessibility description.
                    if (saved.state == 3) {
                        boolean trustedName = saved.nameTrust != null;
                        reason = reasonText(saved.reason, saved.ssid, trustedName);
                        card.addView(createText(reason, 12, R.color.night_muted));
                    }
                    // Marks the saved entry that loadNetworks reports as connected.
                    if (saved.connected) {
                        card.addView(createText(context.getString(R.string.networks_connected), 12, R.color.night_muted));
                    }
                    card.setClickable(true);
                    card.setFocusable(true);
                    // The SSID is read only when it differs from the title. The alias counts as
                    // detail only when a custom name is the title, so it is not read twice.
                    card.setContentDescription(buildDescription(customName != null ? customName : alias,
                            saved.ssid, customName != null ? alias : null,
                            context.getString(badgeLabelRes(saved.state)), reason));
                    // Each card opens the details dialog of its own saved entry.
                    card.setOnClickListener(v -> showNetworkDetails(saved));
                    // Only the first card whose BSSID matches pendingBssid (ignoring case) is
                    // selected. Later matches are skipped because selectedLayout is no longer
                    // null.
                    if (selectedLayout == null
                            && pendingBssid != null && saved.bssid != null
                            && pendingBssid.equalsIgnoreCase(saved.bssid)) {
                        selectedLayout = card;
                        card.setSelected(true);
                    }
                    container.addView(card);
                }
                if (expandable) {
                    // When expanded, the toggle offers "show less". When collapsed, it offers to
                    // show the hidden count, the group size minus three.
                    TextView toggle = createText(expanded
                            ? context.getString(R.string.wifi_aps_show_less_button)
                            : context.getString(R.string.wifi_aps_show_more_button, visible.size() - groupCap),
                            13, R.color.text_yellow);
                    toggle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
                    toggle.setGravity(Gravity.CENTER);
                    toggle.setMinHeight(dpToPx(48));
                    toggle.setClickable(true);
                    toggle.setFocusable(true);
                    toggle.setBackgroundResource(android.R.drawable.list_selector_background);
                    toggle.setOnClickListener(v -> {
                        // add returns false when the key is already present, and the key is then
                        // removed, so one tap toggles the group. The screen is rebuilt to apply
                        // the change.
                        if (!expandedGroups.add(groupKey)) expandedGroups.remove(groupKey);
                        refresh();
                    });
                    container.addView(toggle);
                }
            }
        }

        // If the pending BSSID is the current network, its card is highlighted.
        if (pendingBssid != null) {
            if (selectedLayout == null && pendingBssid != null && current.bssid != null
                    && pendingBssid.equalsIgnoreCase(current.bssid)) {
                selectedLayout = currentLayout;
                if (selectedLayout != null) selectedLayout.setSelected(true);
            }
            // pendingBssid is consumed by a single refresh whether or not anything matched, so the
            // highlight is not reapplied on later refreshes.
            pendingBssid = null;
        }
    }

    // ──────────────────────────────── texts ────────────────────────────────

    public final int dpToPx(int dp) {
        // Multiplies by the display density and truncates toward zero. At density 2.75, 48 dp
        // gives 132 px and 6 dp gives 16 px, from 16.5.
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    public final TextView createMonoText(String text) {
        // A 13 sp muted monospace line, used for BSSID aliases under names.
        TextView mono = createText(text, 13, R.color.night_muted);
        mono.setTypeface(Typeface.MONOSPACE);
        return mono;
    }

    public final LinearLayout createPanel(int bgRes) {
        // Vertical with full-width, wrap-content LinearLayout params, so setTopMargin can reuse
        // these params and keep the width.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(bgRes);
        panel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    /** Reason for the block: by name (with SSID) or by access point. */
    public final String reasonText(int reason, String ssid, boolean nameTrusted) {
        // The raw reason value 3 together with a known SSID names the network, and nameTrusted
        // picks the trusted-name wording. Any other reason, or a null SSID, gives the access-point
        // text.
        Context context = activity;
        if (reason == 3 && ssid != null) {
            return context.getString(nameTrusted ? R.string.networks_reason_name_trusted : R.string.networks_reason_name, ssid);
        }
        return context.getString(R.string.networks_reason_access_point);
    }

    public final void setTopMargin(View view, int dp) {
        ViewGroup.MarginLayoutParams params;
        // Existing LinearLayout params are reused, so width, weight and other margins set earlier
        // survive. Other or missing params are replaced by full-width, wrap-content ones. For
        // example, 8 dp at density 2 sets a top margin of 16 px.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) view.getLayoutParams();
        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.topMargin = dpToPx(dp);
        view.setLayoutParams(params);
    }

    // ──────────────────────────────── dialogs ────────────────────────────────

    /** Dialog of a saved network with the actions its state allows. */
    public final void showNetworkDetails(NetworkEntry entry) {
        LinearLayout layout = createDialogLayout();
        // The alias index is resolved once and used for the display name below.
        int aliasIndex = BackgroundPermissions.resolveAlias(aliasMap, entry.bssid);
        Context context = activity;
        String bssid = entry.bssid;
        String human = BackgroundPermissions.displayName(aliasIndex, context, bssid);
        String customName = entry.customName;
        // Under privacy mode the custom name is replaced by the hidden placeholder. The SSID line
        // below is still shown when present.
        if (customName != null && PrefsHelper.isPrivacyModeEnabled(context)) {
            customName = context.getString(R.string.network_privacy_name_hidden);
        }
        TextView title = createHeading(customName != null ? customName : human, 18, R.color.title_yellow);
        title.setAccessibilityHeading(true);
        layout.addView(title);
        String ssid = entry.ssid;
        if (ssid != null) {
            layout.addView(createText(ssid, 15, R.color.night_text));
        }
        if (customName != null) {
            layout.addView(createMonoText(human));
        }
        LinearLayout badgeRow = new LinearLayout(context);
        badgeRow.setOrientation(LinearLayout.VERTICAL);
        badgeRow.setPadding(0, dpToPx(8), 0, 0);
        int state = entry.state;
        badgeRow.addView(createStateBadge(state));
        layout.addView(badgeRow);
        TrustedNetwork nameTrust = entry.nameTrust;
        if (state == 3) {
            layout.addView(createText(reasonText(entry.reason, ssid, nameTrust != null), 13, R.color.night_text));
        }
        // Name blocking is checked only for a usable SSID, so isNameBlocked is never called with
        // an unusable name.
        boolean validName = KeepAliveHelper.isUsableName(ssid);
        boolean nameBlocked = validName && KeepAliveHelper.isNameBlocked(context, ssid);
        boolean apBlocked = KeepAliveHelper.isApBlocked(context, bssid);
        // With the AP blocked, Trust appears only if the name is not also blocked. Unblock is
        // primary exactly when the name is blocked, because nameBlocked is boxed as the style.
        if (apBlocked) {
            if (!nameBlocked) {
                addDialogButton(layout, context.getString(R.string.network_decision_trust), Boolean.TRUE,
                        new NetworkActionTask(this, entry, ssid, 0));
            }
            addDialogButton(layout, context.getString(R.string.networks_action_unblock), nameBlocked,
                    new NetworkActionTask(this, entry, ssid, 1));
        }
        // If both the AP and the name are blocked, the dialog shows Unblock as primary, then
        // Unblock name, then Rename and Cancel.
        if (nameBlocked) {
            addDialogButton(layout, context.getString(R.string.networks_action_unblock_name), Boolean.FALSE,
                    new NetworkToggleTask(this, ssid, 0));
        }
        // With nothing blocked, Block is offered. Untrust is added when a name trust exists, and
        // Block name when the SSID is usable.
        if (!apBlocked && !nameBlocked) {
            addDialogButton(layout, context.getString(R.string.networks_action_block), Boolean.FALSE,
                    new NetworkActionTask(this, entry, ssid, 2));
            if (nameTrust != null) {
                addDialogButton(layout, context.getString(R.string.networks_action_untrust), Boolean.FALSE,
                        new NetworkActionTask(this, entry, ssid, 3));
            }
            if (validName) {
                addDialogButton(layout, context.getString(R.string.network_decision_block_name, ssid), Boolean.FALSE,
                        new NetworkToggleTask(this, ssid, 1));
            }
        }
        // Rename uses task code 0 when a name trust exists, or code 1 when only the AP is blocked.
        // An entry with neither gets no rename button.
        if (nameTrust != null) {
            addDialogButton(layout, context.getString(R.string.networks_action_rename), Boolean.FALSE,
                    new NetworkRenameTask(this, entry, 0));
        } else if (apBlocked) {
            addDialogButton(layout, context.getString(R.string.networks_action_rename), Boolean.FALSE,
                    new NetworkRenameTask(this, entry, 1));
        }
        // Cancel is added last as a flat button with no action, so it only closes the dialog.
        addDialogButton(layout, context.getString(android.R.string.cancel), null, null);
        // The ScrollView keeps a long button list reachable with large text or a small screen.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        showDialog(new AlertDialog.Builder(context).setView(scroll).create());
    }

    /** Shows a dialog, first closing any that was open. */
    public final void showDialog(AlertDialog newDialog) {
        // An earlier dialog is dismissed only if it is still showing. The field is replaced in
        // either case, so only the newest dialog is tracked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = newDialog;
        // The dismiss listener is attached before show so it covers every way this dialog can
        // close.
        newDialog.setOnDismissListener(new DismissClearListener(this, 5));
        newDialog.show();
    }

    /** Dialog of a network name: block or unblock the name. */
    public final void showGroupDialog(String name, NetworkGroup group) {
        LinearLayout layout = createDialogLayout();
        Context context = activity;
        TextView head = createHeading(context.getString(R.string.networks_group_dialog_head, name), 18, R.color.title_yellow);
        head.setAccessibilityHeading(true);
        layout.addView(head);
        // The saved-network count appears only when a group with entries is given. The
        // current-network card passes no group.
        if (group != null) {
            List<NetworkEntry> entries = group.entries;
            if (!entries.isEmpty()) {
                layout.addView(createText(context.getString(R.string.networks_group_saved, entries.size()), 13,
                        R.color.night_muted));
            }
        }
        boolean nameBlocked = KeepAliveHelper.isNameBlocked(context, name);
        // The comfort hint shows only when the name is not blocked and trust by name is on.
        if (!nameBlocked && PrefsHelper.prefs(context).getBoolean("trust_by_name", false)) {
            TextView comfort = createText(context.getString(R.string.networks_group_comfort), 13, R.color.text_yellow);
            comfort.setPadding(0, dpToPx(8), 0, 0);
            layout.addView(comfort);
        }
        // Exactly one action is offered: unblock as primary when the name is blocked, otherwise
        // block as secondary, followed by Cancel. These toggle codes, 2 and 3, differ from the 0
        // and 1 that showNetworkDetails uses.
        if (nameBlocked) {
            addDialogButton(layout, context.getString(R.string.networks_action_unblock_name), Boolean.TRUE,
                    new NetworkToggleTask(this, name, 2));
        } else {
            addDialogButton(layout, context.getString(R.string.network_decision_block_name, name), Boolean.FALSE,
                    new NetworkToggleTask(this, name, 3));
        }
        addDialogButton(layout, context.getString(android.R.string.cancel), null, null);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        showDialog(new AlertDialog.Builder(context).setView(scroll).create());
    }

    public final Button createButton(String text, boolean primary, View.OnClickListener listener) {
        Button button = new Button(activity);
        // The primary flag picks both the background and the text colour. Buttons are full width
        // with a 48 dp minimum height and an 8 dp top margin.
        button.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn_secondary);
        button.setMinHeight(dpToPx(48));
        button.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        button.setTextColor(activity.getColor(primary ? R.color.title_yellow : R.color.text_yellow));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        button.setLayoutParams(params);
        return button;
    }

    /** Network state badge: the state picks the badge style. */
    public final TextView createStateBadge(int state) {
        int badgeStyle;
        // The style codes chosen here go through ChoiceKeys.ordinal again inside createBadge, so they
        // are not used as its case labels directly.
        switch (ChoiceKeys.ordinal(state)) {
            case 0:
                badgeStyle = 1;
                break;
            case 1:
                badgeStyle = 2;
                break;
            case 2:
                badgeStyle = 3;
                break;
            case 4:
                badgeStyle = 5;
                break;
            default:
                badgeStyle = 4;
                break;
        }
        // The label comes from badgeLabelRes for the same state, so the badge text and style are
        // chosen from one value.
        return createBadge(activity.getString(badgeLabelRes(state)), badgeStyle);
    }

    public final TextView createText(String text, int textSizeSp, int colorRes) {
        // The base for the other text helpers. The size is applied in sp, so it follows the user's
        // font scale.
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(activity.getColor(colorRes));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return view;
    }

    /** Text row with the state beside it; in a narrow viewport or with large
     *  text the state moves below so it does not compete with the truncated name. */
    public final LinearLayout createRow(String textValue, boolean mono, TextView badge, int textSizeSp) {
        // Monospace text is resized and recoloured to match the heading text it replaces. Outside
        // onboarding, the text is cut to two lines with an ellipsis.
        TextView text = mono ? createMonoText(textValue) : createHeading(textValue, textSizeSp, R.color.night_text);
        Context ctx = activity;
        if (mono) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            text.setTextColor(ctx.getColor(R.color.night_text));
        }
        if (!onboarding) {
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }

        Configuration config = ctx.getResources().getConfiguration();
        // A font scale of 1.3 or more, or a width under 360 dp, stacks the badge under the text.
        // For example, a 359 dp screen at scale 1.0 is compact, while a 360 dp screen at 1.29 is
        // not.
        boolean compact = config.fontScale >= 1.3f || config.screenWidthDp < 360;
        LinearLayout row = new LinearLayout(ctx);
        if (compact) {
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(text);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            badgeParams.topMargin = dpToPx(4);
            row.addView(badge, badgeParams);
        } else {
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 makes the text take the space left after the badge, so the
            // badge keeps its full size and the text is cut instead.
            row.addView(text, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            badgeParams.setMarginStart(dpToPx(8));
            row.addView(badge, badgeParams);
        }
        return row;
    }

    public final void showToast(String text, int duration) {
        // The toast is built on the activity and shown straight away with the given duration.
        Toast.makeText(activity, text, duration).show();
    }
}
