/*
 * Screen that lists networks through a NetworkListPanel built into the networks_root container.
 * The list is rebuilt on each resume and when the permission request with code 762 returns. After
 * each refresh, the scroll view is moved to the panel's selected layout if there is one. A
 * FOCUS_BSSID intent extra is passed to the panel only on first creation, and the panel's dialog
 * is dismissed before the activity is destroyed.
 */
package de.elvinex.syrivia;

import app.syrivia.KeepAliveHelper;
import app.syrivia.NetworkActionClickListener;
import app.syrivia.NetworkListPanel;
import app.syrivia.PrefsHelper;
import app.syrivia.SwitchRunnable;
import app.syrivia.TaskRunnable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class NetworkListActivity extends Activity {
    public NetworkListPanel listController;
    public ScrollView scrollView;

    @Override
    public final void attachBaseContext(Context base) {
        // The base context goes through PrefsHelper.applyAppLanguageContext before the activity
        // uses it, so resources resolve from the returned context.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_list);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), findViewById(R.id.network_list_scroll));

        ((TextView) findViewById(R.id.network_list_title)).setText(R.string.networks_title);
        ((TextView) findViewById(R.id.network_list_intro)).setText(R.string.networks_intro);

        LinearLayout container = findViewById(R.id.networks_root);
        this.listController = new NetworkListPanel(this, container, new SwitchRunnable(this, 4));
        this.scrollView = findViewById(R.id.network_list_scroll);
        // Skipped when saved state exists, so a recreated activity does not set pendingBssid from
        // the intent a second time.
        if (savedInstanceState == null) {
            this.listController.pendingBssid = getIntent().getStringExtra("de.elvinex.syrivia.extra.FOCUS_BSSID");
        }

        findViewById(R.id.btn_back).setOnClickListener(new NetworkActionClickListener(this, 2));
        PrefsHelper.bindPrivacyToggle(this, new SwitchRunnable(this, 4));
    }

    @Override
    public final void onResume() {
        super.onResume();
        PrefsHelper.updatePrivacyToggle(this);
        // This also runs on first start, because onResume follows onCreate.
        refreshList();
    }

    @Override
    public final void onDestroy() {
        if (this.listController != null) {
            this.listController.dismissDialog();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes do not trigger a refresh.
        if (requestCode == 762) {
            refreshList();
        }
    }

    public final void refreshList() {
        this.listController.refresh();
        LinearLayout selectedView = this.listController.selectedLayout;
        if (selectedView != null) {
            // Posting to the scroll view runs the task after the current UI work, so the rows
            // added by refresh can be laid out first.
            this.scrollView.post(new TaskRunnable(this, selectedView, 3));
        }
    }
}
