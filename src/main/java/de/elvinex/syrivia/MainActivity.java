/*
 * Drives the launcher screen. onCreate finds the views, gives each clickable one a ClickHandler
 * kind and builds one warning card per MenuSection; onResume registers for preference changes,
 * redraws through updateUi and starts watching, and onPause undoes all three. updateUi runs
 * updateStatus (connection state, endpoint, network) and refreshWarnings. Preference writes are
 * folded into one queued refresh, while a re-queued poll on pollHandler and a DiscoveryCallback
 * keep the endpoint current; moving pollToken forward makes older callbacks and polls stale.
 * Transport rows are gathered on a background thread tagged with transportGeneration so that only
 * the newest result is shown.
 */
package de.elvinex.syrivia;

import app.syrivia.ActionClickListener;
import app.syrivia.ActivityStamp;
import app.syrivia.BackgroundPermissions;
import app.syrivia.ChoiceKeys;
import app.syrivia.ClickHandler;
import app.syrivia.DeviceChecks;
import app.syrivia.DiscoveryCallback;
import app.syrivia.EndpointCoordinator;
import app.syrivia.EndpointDiscoverer;
import app.syrivia.EndpointInfo;
import app.syrivia.EndpointWatchdogTask;
import app.syrivia.KeepAliveHelper;
import app.syrivia.MainActivityAction;
import app.syrivia.MenuFeature;
import app.syrivia.MenuSection;
import app.syrivia.ProtectionLevelListener;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceStateHelper;
import app.syrivia.SettingsModel;
import app.syrivia.SwitchRunnable;
import app.syrivia.TaskRunnable;
import app.syrivia.ViewAction;
import app.syrivia.WifiNetworkInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The launcher screen: the wireless-debugging and keep-alive switches, the status with the
 * endpoint and the other transports, the current network, the warning cards and the overflow
 * menu.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // How often the state is read again while the screen shows; outside changes (tile, service,
    // system settings) appear within this time.
    private static final long POLL_INTERVAL_MS = 5000L;
    // Settings are often written in bursts; they are folded into one refresh after this pause.
    private static final long REFRESH_DELAY_MS = 300L;

    // The overflow popup; its warning counterpart is shownSettings.
    public SettingsModel menu;
    // The warning snapshot on screen, or while an undo is offered, the one the dismissal came from.
    public SettingsModel shownSettings;
    // The section of the last dismissal that can still be undone, or null.
    public MenuSection activeSection;
    /**
     * A dialog shown from this screen; onDestroy dismisses it when set.
     */
    public Dialog activeDialog;
    /**
     * When true at onResume, it is cleared there and any pending undo is dropped.
     */
    public boolean openedWarnings;

    public CompoundButton appSwitch;
    public CompoundButton keepAliveSwitch;
    public TextView statusView;
    public TextView summaryView;
    public LinearLayout transportContainer;
    public View adviceBanner;
    public View setupPrompt;
    public TextView networkNameView;
    public TextView networkCauseView;
    public TextView protectionLevelView;
    public View systemWarningCard;
    public View forceWarningCard;
    public View lessSecureWarningCard;
    public View pausedWarningCard;
    public View limitedWarningCard;
    public View warningFeedback;
    public View warningActions;

    /**
     * The queued coalesced refresh; while it is non-null, further preference changes add nothing,
     * and onPause removes it from the handler.
     */
    public Runnable pendingTask;
    /**
     * Bound to the main looper, so every poll runs on the UI thread and may touch views.
     */
    public final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * The queued poll; it is dropped along with the handler's queue in stopWatching and replaced
     * in schedulePoll.
     */
    public EndpointWatchdogTask pendingPoll;
    public boolean pollActive;
    // One counter for the poll and the endpoint request: a failed discovery runs the poll early
    // with the request's generation, which must equal the poll token.
    public long pollToken;
    /**
     * The generation handed to the current DiscoveryCallback; startWatching and stopWatching set
     * it to the freshly incremented pollToken.
     */
    public long endpointRequestGeneration;
    public boolean endpointViewActive;
    /**
     * Copied from EndpointCoordinator.currentEndpoint in updateStatus; renderEndpoint shows an
     * address only when the name is non-null and the port is above zero.
     */
    public String endpointName;
    public int endpointPort;

    /**
     * True only between onResume and onPause.
     */
    public boolean uiActive;
    /**
     * Increased on every refreshTransports call; each background thread carries the value it was
     * started with.
     */
    public long transportGeneration;

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context makes resource lookups on this screen use the app's chosen
        // language.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), findViewById(R.id.main_scroll));

        // Both switches act on click, so setting their state from code does not act again.
        this.appSwitch = findViewById(R.id.main_adb_switch);
        // Each view here gets a distinct ClickHandler kind, 0 to 10, and that number selects the
        // action the handler runs.
        this.appSwitch.setOnClickListener(new ClickHandler(this, 9));
        this.keepAliveSwitch = findViewById(R.id.main_keep_alive_switch);
        this.keepAliveSwitch.setOnClickListener(new ClickHandler(this, 10));
        this.statusView = findViewById(R.id.main_status);
        this.summaryView = findViewById(R.id.main_endpoint);
        this.transportContainer = findViewById(R.id.main_transport_rows);
        this.adviceBanner = findViewById(R.id.main_advice_banner);
        findViewById(R.id.main_advice_dismiss).setOnClickListener(new ClickHandler(this, 5));
        this.setupPrompt = findViewById(R.id.main_setup_prompt);
        this.setupPrompt.setOnClickListener(new ClickHandler(this, 1));
        this.networkNameView = findViewById(R.id.main_network_name);
        this.networkCauseView = findViewById(R.id.main_network_cause);
        findViewById(R.id.main_network_row).setOnClickListener(new ClickHandler(this, 0));
        this.protectionLevelView = findViewById(R.id.main_protection_level);
        this.protectionLevelView.setOnClickListener(new ClickHandler(this, 2));

        View overflowButton = findViewById(R.id.btn_open_settings);
        // The overflow popup model is anchored to the overflow button, so the button must be found
        // first.
        this.menu = new SettingsModel(this, overflowButton);
        overflowButton.setOnClickListener(new ClickHandler(this, 4));

        // One card per MenuSection in its order, since ClickHandler maps ordinals 0 to 4 to them.
        LinearLayout warnings = findViewById(R.id.main_warnings);
        // The open buttons run MainActivityAction kinds 2 to 5, except the force card, which uses
        // ClickHandler kind 3; kind 0 of MainActivityAction is the deferred refresh queued on
        // preference changes.
        this.systemWarningCard = addSectionCard(warnings, R.string.main_warning_system_title,
                view -> new MainActivityAction(this, 2).run());
        this.forceWarningCard = addSectionCard(warnings, R.string.main_warning_force_title, new ClickHandler(this, 3));
        this.lessSecureWarningCard = addSectionCard(warnings, R.string.main_warning_less_secure_title,
                view -> new MainActivityAction(this, 3).run());
        this.pausedWarningCard = addSectionCard(warnings, R.string.main_warning_paused_title,
                view -> new MainActivityAction(this, 4).run());
        this.limitedWarningCard = addSectionCard(warnings, R.string.main_warning_limited_title,
                view -> new MainActivityAction(this, 5).run());
        this.warningFeedback = findViewById(R.id.main_warning_feedback);
        findViewById(R.id.main_warning_undo).setOnClickListener(new ClickHandler(this, 7));
        this.warningActions = findViewById(R.id.main_warning_actions);
        findViewById(R.id.main_warnings_mute).setOnClickListener(new ClickHandler(this, 8));
        findViewById(R.id.main_warnings_open).setOnClickListener(new ClickHandler(this, 6));
        PrefsHelper.bindPrivacyToggle(this, new SwitchRunnable(new ProtectionLevelListener(this), 1));

        // Reconciling the service on each start lets a keep-alive left on find it running.
        SyriViaService.refresh(this);
        // The first start opens the setup guide; later it stays in the overflow menu.
        SharedPreferences prefs = PrefsHelper.prefs(this);
        // A null savedInstanceState limits this to a fresh start, so recreating the activity does
        // not reopen the guide; the flag is written before the guide starts, so the guide opens
        // only once.
        if (savedInstanceState == null && !prefs.getBoolean("onboarding_shown", false)) {
            prefs.edit().putBoolean("onboarding_shown", true).apply();
            startActivity(new Intent(this, OnboardingActivity.class));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A warning fixed on this screen (a paused keep-alive) leads to the wireless-debugging
        // switch, which ends the pause.
        focusView(this.appSwitch);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Mutes changed on the warnings screen make a pending undo stale.
        if (this.openedWarnings) {
            this.openedWarnings = false;
            this.activeSection = null;
        }
        // Set before the redraw, so background work that finishes during updateUi sees the screen
        // as active.
        this.uiActive = true;
        // Registered before the redraw, so a write made while redrawing still queues a refresh.
        PrefsHelper.prefs(this).registerOnSharedPreferenceChangeListener(this);
        updateUi();
        startWatching();
    }

    @Override
    public final void onPause() {
        // The screen is marked inactive first, so work finishing during teardown does not redraw.
        this.uiActive = false;
        stopWatching();
        PrefsHelper.prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        // Removing the queued refresh stops it from running while paused; the next onResume
        // redraws anyway.
        if (this.pendingTask != null) {
            EndpointCoordinator.mainHandler.removeCallbacks(this.pendingTask);
            this.pendingTask = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps the popup and an open dialog from outliving the activity's window.
        ListPopupWindow popup = (ListPopupWindow) this.menu.learn;
        // The popup is held untyped in the model and may not exist yet, hence the cast and the
        // null check.
        if (popup != null) {
            popup.dismiss();
        }
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The service, the tile and the other screens write settings while this one shows.
        if (this.pendingTask == null) {
            // Only the first change of a burst queues a task; for example, five writes within 300
            // ms of the first give a single redraw.
            this.pendingTask = new MainActivityAction(this, 0);
            EndpointCoordinator.mainHandler.postDelayed(this.pendingTask, REFRESH_DELAY_MS);
        }
    }

    /**
     * Asks the endpoint coordinator for the endpoint and starts the status poll.
     */
    public final void startWatching() {
        // Pre-increment moves both counters to the same new value; for example, pollToken 4
        // becomes 5 and the request carries 5.
        this.endpointRequestGeneration = ++this.pollToken;
        this.pollActive = true;
        this.endpointViewActive = true;
        // The coordinator's listener is static and shared, so it is replaced under the same class
        // lock that stopWatching takes.
        synchronized (EndpointCoordinator.class) {
            EndpointCoordinator.listener = new DiscoveryCallback(this, this.endpointRequestGeneration);
        }
        // A known endpoint arrives through the listener at once; an unknown one starts discovery.
        EndpointCoordinator.update(this, this);
        // The first regular poll follows five seconds after the immediate redraw from onResume.
        schedulePoll();
    }

    public final void stopWatching() {
        this.pollActive = false;
        this.endpointViewActive = false;
        // Moving the counter on makes results and polls of the old request stale.
        this.endpointRequestGeneration = ++this.pollToken;
        // A null token removes every pending callback on pollHandler, not just pendingPoll.
        this.pollHandler.removeCallbacksAndMessages(null);
        this.pendingPoll = null;
        synchronized (EndpointCoordinator.class) {
            // The listener is cleared only if it still belongs to this activity, so a listener set
            // by another screen stays in place.
            if (EndpointCoordinator.listener != null && EndpointCoordinator.listener.context == this) {
                EndpointCoordinator.listener = null;
            }
        }
        EndpointCoordinator.releaseOwner(this);
    }

    public final void schedulePoll() {
        // A failed discovery runs a poll early and leaves the regular one queued; clearing the
        // queue keeps a single chain.
        this.pollHandler.removeCallbacksAndMessages(null);
        // The task carries the pollToken current at scheduling; after a later startWatching or
        // stopWatching, the token no longer matches.
        this.pendingPoll = new EndpointWatchdogTask(this, this.pollToken, 2);
        this.pollHandler.postDelayed(this.pendingPoll, POLL_INTERVAL_MS);
    }

    /**
     * Redraws the whole screen from the stored state.
     */
    public final void updateUi() {
        PrefsHelper.updatePrivacyToggle(this);
        // The advice banner shows until its flag is written as false.
        boolean bannerVisible = PrefsHelper.prefs(this).getBoolean("advice_banner_visible", true);
        this.adviceBanner.setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
        // The display stays on over the main screen while the setting asks for it.
        getWindow().getDecorView().setKeepScreenOn(PrefsHelper.prefs(this).getBoolean("keep_display_on_enabled", false));
        updateStatus();
        refreshWarnings();
    }

    /**
     * Reads the wireless-debugging state, the endpoint and the network again and shows them.
     */
    public final void updateStatus() {
        EndpointInfo endpoint = EndpointCoordinator.currentEndpoint();
        this.endpointName = endpoint.address;
        this.endpointPort = endpoint.port;
        // The keep-alive switch follows the stored setting on every redraw, so a change from the
        // tile or service appears here.
        this.keepAliveSwitch.setChecked(PrefsHelper.isKeepAliveEnabled(this));
        renderConnectionState();
        renderEndpoint();
        renderNetwork();
    }

    public final void renderConnectionState() {
        // Any ordinal without a case falls to the off text.
        int state = ServiceStateHelper.getState(this);
        String text;
        switch (ChoiceKeys.ordinal(state)) {
            case 0 -> text = getString(R.string.widget_text_permission_missing, getString(R.string.app_name));
            case 2 -> text = getString(R.string.widget_text_keep_alive_waiting);
            case 3 -> text = getString(R.string.widget_text_disconnected);
            case 4 -> text = getString(R.string.widget_text_on);
            default -> text = getString(R.string.widget_text_off);
        }
        // A toggle still in flight is shown instead, as on the widget and the tile.
        if (state != 1 && ServiceStateHelper.isPending()) {
            text = getString(R.string.widget_text_pending);
        }
        this.statusView.setText(text);
        // The switch is checked when the helper says enabling is not needed, and the endpoint
        // summary is visible only then.
        boolean enabled = !ServiceStateHelper.shouldEnable(state);
        this.appSwitch.setChecked(enabled);
        this.summaryView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The setup prompt is re-evaluated on each redraw, so it disappears once the checks no
        // longer ask for it.
        this.setupPrompt.setVisibility(DeviceChecks.shouldPrompt(this) ? View.VISIBLE : View.GONE);
    }

    public final void renderEndpoint() {
        String address = null;
        // Both parts must be known; a null name or a port of 0 or less shows the searching text
        // instead.
        if (this.endpointName != null && this.endpointPort > 0) {
            address = EndpointDiscoverer.formatAddress(this.endpointName, this.endpointPort);
            if (PrefsHelper.isPrivacyModeEnabled(this)) {
                // Masking is applied to the formatted text, so the port is hidden along with the
                // host.
                address = PrefsHelper.maskHostAndPort(address);
            }
        }
        // The summary text is set even while the summary is hidden, so it is current when the
        // switch turns on.
        this.summaryView.setText(address != null ? address : getString(R.string.tile_state_searching));
        // The transport rows carry the endpoint too, and they set the summary's description.
        refreshTransports();
    }

    public final void refreshTransports() {
        // The states are collected on a thread of their own; only the newest generation is shown.
        new Thread(new TaskRunnable(new ActivityStamp(this, ++this.transportGeneration), getApplicationContext(), 2),
                "SyriViaTransportRows").start();
    }

    /**
     * The network row is read afresh on each redraw; nothing here caches the network.
     */
    public final void renderNetwork() {
        WifiNetworkInfo network = WifiNetworkInfo.fromContext(this);
        int cause = BackgroundPermissions.trustState(this, network);
        String name = network.getSsid();
        // The order matters: cause 1 wins over any name, and the privacy mask applies only to a
        // readable name, so the no-Wi-Fi and unreadable texts still show in privacy mode.
        if (cause == 1) {
            name = getString(R.string.network_status_no_wifi);
        } else if (name == null) {
            name = getString(R.string.network_status_unreadable);
        } else if (PrefsHelper.isPrivacyModeEnabled(this)) {
            name = getString(R.string.network_privacy_name_hidden);
        }
        this.networkNameView.setText(name);
        this.networkCauseView.setText(PrefsHelper.getNetworkCauseText(cause));
        // The level line names the current force level through the networks_level format.
        this.protectionLevelView.setText(getString(R.string.networks_level, KeepAliveHelper.forceLevelName(this)));
    }

    /**
     * Shows a card for each warning section that has visible warnings, and the undo line.
     */
    public final void refreshWarnings() {
        // Loaded fresh each time; the cards below always show this current state, not the kept
        // snapshot.
        SettingsModel current = KeepAliveHelper.loadWarningState(this);
        // While a dismissal can still be undone, the snapshot it was made from is kept for the undo.
        // A warning that came up since ends the undo, because the Fix buttons read the snapshot.
        for (MenuSection section : MenuSection.values()) {
            // containsAll is a subset test: if the snapshot held A and B and the current state
            // holds B and C, the new C ends the undo, while a current state of only A keeps it.
            // The null check short-circuits before shownSettings is read.
            if (this.activeSection != null && !this.shownSettings.filterByKind(section).containsAll(current.filterByKind(section))) {
                this.activeSection = null;
            }
        }
        if (this.activeSection == null) {
            this.shownSettings = current;
        }
        // The array order must match MenuSection's ordinals, as the cards were added in onCreate.
        View[] cards = {this.systemWarningCard, this.forceWarningCard, this.lessSecureWarningCard,
                this.pausedWarningCard, this.limitedWarningCard};
        for (MenuSection section : MenuSection.values()) {
            View card = cards[section.ordinal()];
            EnumSet<MenuFeature> features = current.filterByKind(section);
            LinearLayout rows = card.findViewById(R.id.main_warning_rows);
            // Rows are rebuilt on each call, so repeated refreshes never duplicate them.
            rows.removeAllViews();
            for (MenuFeature feature : features) {
                TextView row = new TextView(this);
                row.setText(feature.label);
                row.setTextColor(getColor(R.color.night_text));
                rows.addView(row);
            }
            // The dismiss listener captures this call's state, so a later refresh gives the button
            // a new listener with newer state.
            card.findViewById(R.id.main_warning_dismiss).setOnClickListener(new ActionClickListener(this, section, current, 0));
            // A section with no visible warnings hides its whole card.
            card.setVisibility(features.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // The mute and open actions show whenever any warning is visible, in any section.
        this.warningActions.setVisibility(current.getVisibleItems().isEmpty() ? View.GONE : View.VISIBLE);
        renderWarningCard();
    }

    /**
     * Shows the undo line while the last dismissal can still be undone.
     */
    public final void renderWarningCard() {
        this.warningFeedback.setVisibility(this.activeSection != null ? View.VISIBLE : View.GONE);
    }

    /**
     * This reads the stored state, not shownSettings, so a snapshot kept for an undo does not
     * affect the result.
     */
    public final ArrayList<MenuFeature> activeWarnings() {
        return KeepAliveHelper.loadWarningState(this).getVisibleItems();
    }

    public final void muteWarning(MenuFeature feature) {
        KeepAliveHelper.setWarningMuted(this, feature, true);
    }

    public final void showToggleError(int result) {
        // Permission errors name this package in the toast; every other failure gets the generic
        // text.
        String message = ChoiceKeys.isPermissionError(result)
                ? getString(R.string.permission_error_toast, getPackageName())
                : getString(R.string.toggle_failed_toast);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private View addSectionCard(LinearLayout parent, int titleRes, View.OnClickListener openListener) {
        // The card is inflated against the parent for its layout params but added explicitly, so
        // cards appear in call order.
        View card = getLayoutInflater().inflate(R.layout.item_main_warning, parent, false);
        ((TextView) card.findViewById(R.id.main_warning_title)).setText(titleRes);
        card.findViewById(R.id.main_warning_open).setOnClickListener(openListener);
        parent.addView(card);
        return card;
    }

    /**
     * Moves input and screen-reader focus to the view; null is ignored.
     */
    public static void focusView(View view) {
        if (view == null) {
            return;
        }
        view.requestFocusFromTouch();
        // The accessibility action moves a screen reader's cursor as well, which
        // requestFocusFromTouch alone does not.
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    public static void focusFeedback(View view) {
        // Posting waits for the line to be laid out after it became visible.
        if (view != null) {
            // ViewAction kind 0 runs once the view has been laid out, after it became visible.
            view.post(new ViewAction(view, 0));
        }
    }
}
