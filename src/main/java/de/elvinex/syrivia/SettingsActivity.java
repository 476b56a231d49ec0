/*
 * Builds and drives the settings screen: onCreate inflates the layout, builds the panel and
 * controller objects that find their own views on this activity, binds each switch and button to a
 * SettingsClickListener with a numeric kind, and sets up the collapsible sections. refreshViews is
 * the single repaint path. It runs on every resume and after the location permission result, reads
 * preferences into switches, buttons and the network card, then has the retry, webhook and force
 * parts refresh themselves. Between onStart and onStop a Wi-Fi network callback is registered and
 * kept on the network panel so it can be unregistered. The open sections, the webhook URL draft
 * and the force state pass through the saved-instance bundle, and the three dialog fields keep
 * each dialog from opening twice and let it be dismissed on destroy.
 */
package de.elvinex.syrivia;

import app.syrivia.MultiTargetClickListener;
import app.syrivia.ActivityUtils;
import app.syrivia.AppStateUtils;
import app.syrivia.BackgroundPermissions;
import app.syrivia.DialogActionListener;
import app.syrivia.DialogClickListener;
import app.syrivia.EndpointCoordinator;
import app.syrivia.ForceModePanel;
import app.syrivia.IssueReportDialog;
import app.syrivia.KeepAliveHelper;
import app.syrivia.LanguageMenuItemListener;
import app.syrivia.NetworkListPanel;
import app.syrivia.NetworkSettingsPanel;
import app.syrivia.NetworkStatus;
import app.syrivia.NetworkResult;
import app.syrivia.PrefsHelper;
import app.syrivia.RetrySettingsController;
import app.syrivia.SecurityMode;
import app.syrivia.ServiceNetworkCallback;
import app.syrivia.SettingsClickListener;
import app.syrivia.SettingsConsumer;
import app.syrivia.SettingsDialogDismissListener;
import app.syrivia.SettingsRefreshTask;
import app.syrivia.SettingsScrollTask;
import app.syrivia.UsbProfile;
import app.syrivia.UsbProfileDialogs;
import app.syrivia.WebhookSettingsController;
import app.syrivia.WifiNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * The settings screen: network card, webhook and retries, force mode, USB/ADB and the
 * miscellaneous settings, each in a section that opens and closes.
 */
public class SettingsActivity extends Activity {
    /** Header, body and chevron ids of the sections: network, webhook, USB/ADB, miscellaneous. */
    public static final int[][] ID_TABLE = {
            {R.id.settings_section_network_header, R.id.settings_section_network_body, R.id.settings_section_network_chevron},
            {R.id.settings_section_webhook_header, R.id.settings_section_webhook_body, R.id.settings_section_webhook_chevron},
            {R.id.settings_section_usb_adb_header, R.id.settings_section_usb_adb_body, R.id.settings_section_usb_adb_chevron},
            {R.id.settings_section_misc_header, R.id.settings_section_misc_body, R.id.settings_section_misc_chevron}};
    /** Stored handover modes, in the order of the picker and of {@link #HANDOVER_LABELS}. */
    public static final String[] HANDOVER_MODES = {"off", "manual", "automatic"};
    /**
     * Entry i is the label of HANDOVER_MODES[i]. Both refreshViews and the picker look up the
     * stored mode's index in HANDOVER_MODES and use it here, so the two arrays must keep the same
     * length and order; for "manual" indexOf gives 1 and the manual label is shown.
     */
    public static final int[] HANDOVER_LABELS = {
            R.string.onboarding_value_off,
            R.string.settings_handover_mode_manual,
            R.string.settings_handover_mode_automatic};

    /**
     * Kept so focusSection can post its scroll task onto it once the target section is open.
     */
    public ScrollView scrollView;
    /**
     * Besides its views, the panel holds the live Wi-Fi callback in its detector field and the
     * action code, SSID and BSSID last written by refreshNetworkCard.
     */
    public NetworkSettingsPanel network;
    public WebhookSettingsController webhook;
    public RetrySettingsController retry;
    public ForceModePanel force;
    public UsbProfileDialogs usbProfileDialogs;
    /**
     * The six switches get click kinds 5 through 10 from bindSwitch and take their checked state
     * from preferences in refreshViews.
     */
    public Switch hideNotificationSwitch;
    public Switch notificationDetailsSwitch;
    public Switch keepDisplayOnSwitch;
    public Switch adviceBannerSwitch;
    public Switch usbNotificationSwitch;
    public Switch usbProfileNotificationSwitch;
    /**
     * Both buttons show their current value in their text: the title, ": " and the selected
     * profile name or handover label.
     */
    public Button usbProfilesButton;
    public Button handoverModeButton;
    /**
     * Each dialog is kept so its show method can refuse a second copy while one is showing, and so
     * onDestroy can dismiss it.
     */
    public AlertDialog languageDialog;
    public AlertDialog permissionHelpDialog;
    /**
     * The handover picker and the reset confirmation share this field, so while either is showing
     * the other will not open.
     */
    public AlertDialog choiceDialog;

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context makes every resource lookup here use the app's chosen
        // language.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.scrollView = findViewById(R.id.settings_scroll);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), this.scrollView);
        findViewById(R.id.btn_back).setOnClickListener(new SettingsClickListener(this, 3));
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        // With SHOW_AS_ACTION_IF_ROOM the language item sits in the toolbar when it fits and moves
        // to the overflow menu otherwise.
        toolbar.getMenu().add(Menu.NONE, R.id.settings_language_menu_item, Menu.NONE, R.string.menu_item_language)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        toolbar.setOnMenuItemClickListener(new LanguageMenuItemListener(this));

        // The parts look their views up on this activity, so they are built after setContentView.
        SettingsRefreshTask refreshTask = new SettingsRefreshTask(this, 0);
        // One refresh task of kind 0 is shared by the network, webhook and force parts, so a
        // change in any of them repaints through the same task.
        this.network = new NetworkSettingsPanel(this, refreshTask);
        this.retry = new RetrySettingsController(this);
        this.webhook = new WebhookSettingsController(this, findViewById(R.id.settings_section_webhook_body), refreshTask);
        // The draft is restored before draftRestored is read below, so a recreated screen keeps
        // the typed URL instead of the stored one.
        this.webhook.restoreDraft(savedInstanceState);
        // The controller never writes the field itself, so without a draft it starts from the
        // stored URL.
        if (!this.webhook.draftRestored) {
            this.webhook.urlField.setText(PrefsHelper.getRegisterWebhookUrl(this));
        }
        this.force = new ForceModePanel(this, refreshTask);
        // The force state comes from the same bundle that onSaveInstanceState fills through
        // saveState.
        this.force.restoreState(savedInstanceState);
        new IssueReportDialog(this, new SettingsConsumer(this));
        // Kind 1 refreshes the USB notification before redrawing, as a profile change needs.
        this.usbProfileDialogs = new UsbProfileDialogs(this, new SettingsRefreshTask(this, 1));

        // bindSwitch only attaches the listener. The checked state comes later from refreshViews
        // in onResume.
        this.hideNotificationSwitch = bindSwitch(R.id.settings_hide_notification_switch, 5);
        this.notificationDetailsSwitch = bindSwitch(R.id.settings_notification_details_switch, 6);
        this.keepDisplayOnSwitch = bindSwitch(R.id.settings_keep_display_on_switch, 7);
        this.adviceBannerSwitch = bindSwitch(R.id.settings_advice_banner_switch, 8);
        this.usbNotificationSwitch = bindSwitch(R.id.settings_usb_notification_switch, 9);
        this.usbProfileNotificationSwitch = bindSwitch(R.id.settings_usb_profile_notification_switch, 10);
        // Kind 17 has no case of its own, so it opens the whole setup guide; kind 1 opens its
        // protection-level page.
        findViewById(R.id.settings_onboarding).setOnClickListener(new SettingsClickListener(this, 17));
        this.network.levelLine.setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.settings_permission_help).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.settings_report_history).setOnClickListener(new SettingsClickListener(this, 4));
        findViewById(R.id.settings_warning_mutes).setOnClickListener(new SettingsClickListener(this, 11));
        findViewById(R.id.settings_project_link).setOnClickListener(new SettingsClickListener(this, 12));
        findViewById(R.id.settings_feedback).setOnClickListener(new SettingsClickListener(this, 14));
        this.usbProfilesButton = findViewById(R.id.settings_usb_profiles);
        this.usbProfilesButton.setOnClickListener(new SettingsClickListener(this, 13));
        this.handoverModeButton = findViewById(R.id.settings_handover_mode);
        this.handoverModeButton.setOnClickListener(new SettingsClickListener(this, 15));
        findViewById(R.id.settings_reset_app_data).setOnClickListener(new SettingsClickListener(this, 16));

        // Null on a fresh start, which makes the loop below open only the first section. When
        // present it has one entry per ID_TABLE row, because onSaveInstanceState writes it that
        // way.
        boolean[] expanded = savedInstanceState != null
                ? savedInstanceState.getBooleanArray("settings_expanded_sections") : null;
        for (int i = 0; i < ID_TABLE.length; i++) {
            View header = findViewById(ID_TABLE[i][0]);
            View body = findViewById(ID_TABLE[i][1]);
            TextView chevron = findViewById(ID_TABLE[i][2]);
            // Each header gets its own listener that holds the same header, body and chevron that
            // toggleSection sets just below.
            header.setOnClickListener(new MultiTargetClickListener(this, header, body, chevron, 2));
            // Only the network section starts open. A recreated screen keeps the sections the user
            // opened.
            toggleSection(this, header, body, chevron, expanded != null ? expanded[i] : i == 0);
        }

        // The focus extras are read only on a fresh start, so a recreated activity does not jump
        // again.
        if (savedInstanceState == null) {
            // The extras are tested in order and only the first one set to true is used, so an
            // intent with both focus_force and focus_webhook scrolls to the force panel. The last
            // argument is the scroll kind passed to SettingsScrollTask.
            Intent intent = getIntent();
            if (intent.getBooleanExtra("focus_force", false)) {
                // focus_force, focus_network and focus_network_card all open section 0 but scroll
                // to different views inside it.
                focusSection(0, findViewById(R.id.settings_force_panel), 0);
            } else if (intent.getBooleanExtra("focus_network", false)) {
                focusSection(0, findViewById(R.id.network_level_line), 3);
            } else if (intent.getBooleanExtra("focus_network_card", false)) {
                focusSection(0, findViewById(R.id.settings_section_network), 1);
            } else if (intent.getBooleanExtra("focus_webhook", false)) {
                // The webhook case targets the URL field inside section 1, which was built earlier
                // in onCreate.
                focusSection(1, this.webhook.urlField, 2);
            } else if (intent.getBooleanExtra("focus_usb", false)) {
                focusSection(2, findViewById(R.id.settings_section_usb_adb_header), 4);
            } else if (intent.getBooleanExtra("focus_misc", false)) {
                focusSection(3, findViewById(R.id.settings_section_misc_header), 4);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The network card follows Wi-Fi changes while the screen is visible. Callbacks arrive on
        // the main thread, because they redraw views.
        ServiceNetworkCallback callback = new ServiceNetworkCallback(this.network, 2);
        // Stored on the panel so onStop can unregister this exact object. A new callback is made
        // on every start.
        this.network.detector = callback;
        // Only networks with the Wi-Fi transport are reported to the callback.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback, EndpointCoordinator.mainHandler);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made while the screen was away.
        refreshViews();
    }

    @Override
    public final void onStop() {
        // The null check and the reset after unregistering make a second onStop with no new
        // onStart do nothing, rather than unregister twice.
        if (this.network.detector != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this.network.detector);
            this.network.detector = null;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window.
        for (Dialog dialog : new Dialog[]{this.languageDialog, this.permissionHelpDialog, this.choiceDialog}) {
            // isShowing covers fields that were never assigned, because a dialog is created only
            // when it is first opened.
            if (isShowing(dialog)) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records which bodies are visible. With the network and misc sections open this writes
        // {true, false, false, true}, and onCreate passes each entry back to toggleSection.
        boolean[] expanded = new boolean[ID_TABLE.length];
        for (int i = 0; i < ID_TABLE.length; i++) {
            expanded[i] = findViewById(ID_TABLE[i][1]).getVisibility() == View.VISIBLE;
        }
        outState.putBooleanArray("settings_expanded_sections", expanded);
        // The unsaved URL survives recreation; restoreDraft reads it back.
        outState.putString("settings_webhook_draft_url", this.webhook.urlField.getText().toString());
        // Written to the same bundle that onCreate passes to force.restoreState.
        this.force.saveState(outState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3002 is the location request of the network card.
        if (requestCode == 3002) {
            // The views are refreshed whatever the grant result, so a denial shows on the card as
            // well as a grant.
            refreshViews();
        }
    }

    public static boolean isShowing(Dialog dialog) {
        // False for null, so callers need no separate null check before show or dismiss.
        return dialog != null && dialog.isShowing();
    }

    /** Opens or closes a section; the header tells screen readers which it is. */
    public static void toggleSection(SettingsActivity activity, View header, View body, TextView chevron, boolean expand) {
        // GONE rather than INVISIBLE, so a closed section takes no space in the scroll view.
        body.setVisibility(expand ? View.VISIBLE : View.GONE);
        chevron.setText(expand ? "\u25b4" : "\u25be");
        // Accessibility services read this state description along with the header's own text.
        header.setStateDescription(activity.getString(expand ? R.string.card_state_expanded : R.string.card_state_collapsed));
    }

    /** Re-reads every setting and paints the screen. */
    public final void refreshViews() {
        // One preferences object is read here and passed to refreshNetworkCard for its toggles.
        SharedPreferences prefs = PrefsHelper.prefs(this);
        // The stored flag is the inverse of the switch, so a checked switch means the notification
        // is shown.
        this.hideNotificationSwitch.setChecked(!prefs.getBoolean("hide_notification_enabled", false));
        this.notificationDetailsSwitch.setChecked(PrefsHelper.isNotificationDetailsEnabled(this));
        this.keepDisplayOnSwitch.setChecked(prefs.getBoolean("keep_display_on_enabled", false));
        this.adviceBannerSwitch.setChecked(prefs.getBoolean("advice_banner_visible", true));
        this.usbNotificationSwitch.setChecked(prefs.getBoolean("usb_notification_enabled", false));
        this.usbProfileNotificationSwitch.setChecked(prefs.getBoolean("usb_profile_notification_enabled", false));
        // With no selected profile the button shows only the title; otherwise the profile name
        // follows after a colon.
        UsbProfile profile = ActivityUtils.loadSelectedUsbProfile(this);
        String profilesTitle = getString(R.string.settings_usb_profiles_title);
        this.usbProfilesButton.setText(profile == null ? profilesTitle : profilesTitle + ": " + profile.name);
        // The position of the stored mode in HANDOVER_MODES selects the matching label, so
        // "automatic" gives index 2.
        int mode = Arrays.asList(HANDOVER_MODES).indexOf(PrefsHelper.getUsbWlanHandoverMode(this));
        this.handoverModeButton.setText(getString(R.string.settings_handover_mode_title) + ": " + getString(HANDOVER_LABELS[mode]));
        // The network card and the retry, webhook and force parts are repainted after the plain
        // switches and buttons.
        refreshNetworkCard(prefs);
        this.retry.refreshSummary();
        this.webhook.refreshState();
        this.force.refresh();
    }

    /** Paints the network card from a fresh snapshot of the current Wi-Fi. */
    public final void refreshNetworkCard(SharedPreferences prefs) {
        NetworkSettingsPanel panel = this.network;
        boolean privacy = PrefsHelper.isPrivacyModeEnabled(this);
        // One snapshot feeds the network count, the trust state and the connection line, so all
        // three describe the same moment.
        WifiNetworkInfo snapshot = WifiNetworkInfo.fromContext(this);
        // This connected rule is the network list's, so both screens count the same networks.
        NetworkResult result = BackgroundPermissions.loadNetworks(this, snapshot,
                snapshot.hasValidBssid() || SyriViaService.isWifiConnected(this));
        int state = result.current.state;
        // The snapshot's trust state becomes a status that carries a cause text and an action
        // code.
        NetworkStatus status = BackgroundPermissions.describe(BackgroundPermissions.trustState(this, snapshot));
        // The badge follows the state from the network list result, while the cause and action
        // lines below come from the trust status.
        panel.statusLabel.setText(NetworkListPanel.badgeLabelRes(state));
        // Privacy mode hides the name and address of the network and says why; state 6 is no
        // Wi-Fi.
        panel.connectionLine.setVisibility(privacy || state == 6 ? View.GONE : View.VISIBLE);
        panel.connectionLine.setText(ActivityUtils.formatNetworkLabel(this, snapshot.getSsid(), snapshot.bssid));
        panel.privacyHint.setVisibility(privacy ? View.VISIBLE : View.GONE);
        panel.statusCause.setText(PrefsHelper.getNetworkCauseText(status.cause));
        // The action button runs the step of this action code, and trusting needs the network's
        // name and address.
        panel.state = status.action;
        panel.lastBssid = snapshot.bssid;
        panel.lastSsid = snapshot.getSsid();
        int actionLabel = PrefsHelper.getNetworkActionLabel(status.action);
        // A label resource of 0 means the action code has no button, so the button is hidden and
        // its text is left unchanged.
        panel.statusAction.setVisibility(actionLabel == 0 ? View.GONE : View.VISIBLE);
        if (actionLabel != 0) {
            panel.statusAction.setText(actionLabel);
        }
        // The background location line and its button both follow this one check. With the
        // permission the line reads done and the button gets the permission settings label;
        // without it the line reads missing and the button offers setup.
        boolean background = KeepAliveHelper.hasBackgroundLocation(this);
        panel.backgroundLocationStatus.setText(getString(R.string.onboarding_perm_background_title) + ": "
                + getString(background ? R.string.onboarding_badge_done : R.string.onboarding_badge_missing));
        panel.backgroundLocationButton.setText(background
                ? R.string.location_permission_settings_button : R.string.network_background_setup_button);
        // While force runs, network decisions are not applied.
        panel.detectionNow.setVisibility(AppStateUtils.isForceActive(this) ? View.VISIBLE : View.GONE);
        // This hint is shown only when the current security mode is LEGACY_ALL_WIFI.
        panel.comfortNoEffect.setVisibility(
                ActivityUtils.currentSecurityMode(this) == SecurityMode.LEGACY_ALL_WIFI ? View.VISIBLE : View.GONE);
        panel.levelLine.setText(getString(R.string.networks_level, KeepAliveHelper.forceLevelName(this)));
        // In privacy mode the count is replaced by a hidden text. Otherwise connectedCount and
        // totalCount fill networks_count in that order, for example 2 and 5.
        panel.networksCount.setText(privacy
                ? getString(R.string.networks_count_hidden)
                : getString(R.string.networks_count, result.connectedCount, result.totalCount));
        // These three toggles read as off when their keys have never been stored.
        panel.trustByNameToggle.setChecked(prefs.getBoolean("trust_by_name", false));
        panel.untrustedShutdownToggle.setChecked(prefs.getBoolean("untrusted_shutdown_enabled", false));
        panel.securityCheckToggle.setChecked(prefs.getBoolean("trusted_network_security_check", false));
    }

    /** Briefly draws the view pressed, so the eye finds it after a scroll. */
    public final void highlightView(View view) {
        view.setPressed(true);
        // A runnable posted to the view itself clears the pressed state after 1500 ms.
        view.postDelayed(() -> view.setPressed(false), 1500);
    }

    public final void openUrl(String url) {
        try {
            // The URL goes to whichever installed app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No browser is installed; there is nothing to open the link with.
        }
    }

    /** Receives the feedback page address that the issue report dialog builds. */
    public final void onOptionSelected(String url) {
        openUrl(url);
    }

    /** Explains how to grant the secure-settings permission over ADB. */
    public final void showPermissionHelp() {
        // A repeated tap while the dialog is up does nothing.
        if (isShowing(this.permissionHelpDialog)) {
            return;
        }
        // The message joins the explanation and the setup command, formatted with this app's
        // package name, with a blank line between them.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_perm_system_title)
                .setMessage(getString(R.string.onboarding_perm_system_body) + "\n\n"
                        + getString(R.string.setup_command, getPackageName()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        this.permissionHelpDialog = dialog;
        dialog.setOnDismissListener(new SettingsDialogDismissListener(this, 0));
        dialog.show();
    }

    /** Shows the issue report and general feedback buttons. */
    public final void showFeedbackOptions() {
        findViewById(R.id.settings_feedback_options).setVisibility(View.VISIBLE);
    }

    public final void showHandoverModeDialog() {
        if (isShowing(this.choiceDialog)) {
            return;
        }
        // Labels are resolved in HANDOVER_LABELS order, so list row i stands for
        // HANDOVER_MODES[i].
        String[] labels = new String[HANDOVER_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(HANDOVER_LABELS[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_handover_mode_title)
                .setSingleChoiceItems(labels, Arrays.asList(HANDOVER_MODES).indexOf(PrefsHelper.getUsbWlanHandoverMode(this)),
                        new DialogActionListener(this, HANDOVER_MODES, 3))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        this.choiceDialog = dialog;
        dialog.setOnDismissListener(new SettingsDialogDismissListener(this, 1));
        dialog.show();
    }

    public final void showResetDialog() {
        if (isShowing(this.choiceDialog)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_reset_app_data_title)
                .setMessage(R.string.settings_reset_app_data_message)
                .setPositiveButton(R.string.settings_reset_app_data_confirm, new DialogClickListener(this, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        this.choiceDialog = dialog;
        dialog.setOnDismissListener(new SettingsDialogDismissListener(this, 1));
        dialog.show();
    }

    /**
     * onCreate calls this once per switch with kinds 5 to 10, and each call returns the view so it
     * can be stored in its field.
     */
    private Switch bindSwitch(int id, int kind) {
        // A click listener, not a checked-change listener, so refreshViews can set the switch
        // without saving anything.
        Switch view = findViewById(id);
        view.setOnClickListener(new SettingsClickListener(this, kind));
        return view;
    }

    private void focusSection(int section, View target, int kind) {
        int[] ids = ID_TABLE[section];
        // The section is opened even if the saved state had it closed.
        toggleSection(this, findViewById(ids[0]), findViewById(ids[1]), findViewById(ids[2]), true);
        // Posting lets the opened section be laid out before the scroll measures it.
        this.scrollView.post(new SettingsScrollTask(this, target, kind));
    }
}
