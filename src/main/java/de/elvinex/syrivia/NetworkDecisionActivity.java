/*
 * Chooses the access point to decide on, using the intent's PROMPT_BSSID extra when it is valid
 * and otherwise the connected one, and binds it with its name to NetworkDecisionView. If neither
 * has a valid BSSID, it opens the network list and closes. bindNetwork runs from both onCreate and
 * onNewIntent, so each new prompt rebinds the same view.
 */
package de.elvinex.syrivia;

import app.syrivia.DelayedRunner;
import app.syrivia.KeepAliveHelper;
import app.syrivia.LanguageOption;
import app.syrivia.PrefsHelper;
import app.syrivia.WifiNetworkInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks whether one Wi-Fi network may keep wireless debugging on: trust it, block its access point,
 * block its name, or decide later. It finishes once a decision is made.
 */
public class NetworkDecisionActivity extends Activity {
    /**
     * Set in onCreate; bindNetwork relies on it, so it must run after setContentView.
     */
    public NetworkDecisionView decisionView;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_decision);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), findViewById(R.id.network_decision_scroll));
        this.decisionView = findViewById(R.id.network_decision_view);
        bindNetwork(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // The stored intent is replaced before rebinding, so getIntent returns the latest prompt,
        // for example after recreation.
        super.onNewIntent(intent);
        // The starters add CLEAR_TOP, so a second prompt arrives here instead of a new screen.
        setIntent(intent);
        bindNetwork(intent);
    }

    public final void bindNetwork(Intent intent) {
        // Read first because it is both the fallback and the source of the name below.
        WifiNetworkInfo current = WifiNetworkInfo.fromContext(this);
        // The prompted access point may be missing or a placeholder; then the current one is asked
        // about.
        WifiNetworkInfo prompted = new WifiNetworkInfo(null, intent.getStringExtra("de.elvinex.syrivia.extra.PROMPT_BSSID"), null);
        WifiNetworkInfo network = prompted.hasValidBssid() ? prompted : current;
        if (!network.hasValidBssid()) {
            // An unreadable network cannot be decided on; the network list shows why and offers
            // the step that makes it readable.
            startActivity(new Intent(this, NetworkListActivity.class));
            // Returning right after finish keeps the unreadable network from reaching the view.
            finish();
            return;
        }
        // The name is known only for the access point that is connected now.
        String ssid = network.bssid.equalsIgnoreCase(current.bssid) ? current.getSsid() : null;
        // Kind 4 finishes this activity once the decision is saved.
        this.decisionView.bind(new LanguageOption(network.bssid, ssid), new DelayedRunner(this, 4));
    }
}
