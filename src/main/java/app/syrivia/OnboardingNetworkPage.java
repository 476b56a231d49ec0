package app.syrivia;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

/**
 * Onboarding page showing the network notes and the list of known networks.
 */
public final class OnboardingNetworkPage extends OnboardingPage {
    public OnboardingActivity activity;
    public ViewGroup container;
    public NetworkListPanel panel;
    public boolean started;
    public LinearLayout listView;

    /**
     * onClick must run before refresh has any effect, because it creates the panel that
     * refresh checks for.
     */
    public OnboardingNetworkPage(int kind, int titleRes, int questionRes) {
        super(kind, titleRes, questionRes);
    }

    @Override
    public void buildViews(OnboardingActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // Clearing first keeps a repeated inflate from stacking a second set of notes and a second
        // list.
        container.removeAllViews();
        if (PrefsHelper.isPrivacyModeEnabled(activity)) {
            container.addView(ActivityUtils.createTextView(activity, activity.getString(R.string.onboarding_network_privacy_note), 13, R.color.night_muted, 0));
        }

        if (AppStateUtils.isForceActive(activity)) {
            container.addView(ActivityUtils.createTextView(activity, activity.getString(R.string.networks_force_note), 13, R.color.text_yellow, 0));
        }

        listView = new LinearLayout(activity);
        listView.setOrientation(LinearLayout.VERTICAL);
        // A polite live region lets accessibility services announce the rebuilt list after each
        // refresh without interrupting speech.
        listView.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        container.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel = new NetworkListPanel(activity, listView,
                new SwitchRunnable(this, 5));
        // Set only once the panel exists, so onPermissionResult and onResume skip refreshing until
        // this page has been inflated.
        started = true;
        refresh();
    }

    @Override
    public void onPermissionResult() {
        if (started) refresh();
    }

    @Override
    public void onResume(OnboardingActivity activity) {
        if (started) refresh();
    }

    @Override
    public void commitChoice(Context context) {
        // No input widgets to save.
    }

    @Override
    public String getSummary(OnboardingActivity activity) {
        // Privacy mode returns before any network snapshot is read, so no counts are shown.
        if (PrefsHelper.isPrivacyModeEnabled(activity)) {
            return activity.getString(R.string.networks_count_hidden);
        }
        WifiNetworkInfo snapshot = WifiNetworkInfo.fromContext(activity);
        // This connected rule must match the one passed in refresh, or the summary counts and the
        // rendered list disagree.
        boolean connected = snapshot.hasValidBssid() || SyriViaService.isWifiConnected(activity);
        var result = BackgroundPermissions.loadNetworks(activity, snapshot, connected);
        return activity.getString(R.string.networks_count,
                result.connectedCount, result.totalCount);
    }

    /**
     * Does nothing before onClick. Otherwise it rebuilds from scratch: clears the rows,
     * reloads known networks and renders against a fresh snapshot.
     */
    public void refresh() {
        if (panel != null) {
            panel.onboarding = true;
            panel.dismissDialog();
            LinearLayout list = panel.container;
            list.removeAllViews();
            list.setVisibility(android.view.View.VISIBLE);
            Activity panelActivity = panel.activity;
            panel.aliasMap = BackgroundPermissions.loadAliases(panelActivity);
            WifiNetworkInfo snapshot = WifiNetworkInfo.fromContext(panelActivity);
            panel.addCurrentSection(BackgroundPermissions.loadNetworks(panelActivity, snapshot,
                    snapshot.hasValidBssid() || SyriViaService.isWifiConnected(panelActivity)).current, snapshot);
        }
    }
}
