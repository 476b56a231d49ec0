/*
 * A screen of warning rows whose mute switches and fix buttons pass their clicks to listener
 * objects built from this activity, a feature and a number. onResume drops the cached warning
 * state, and refresh rebuilds every row from it. renderWarnings then sets each switch from the
 * muted list read fresh from preferences. refresh reads openedWarning and openedWarningId to pick
 * the fix button that gets focus, and switches maps each shown feature to its mute switch.
 */
package de.elvinex.syrivia;

import app.syrivia.ActionClickListener;
import app.syrivia.KeepAliveHelper;
import app.syrivia.MenuFeature;
import app.syrivia.MultiActionClickListener;
import app.syrivia.PrefsHelper;
import app.syrivia.SettingsModel;
import app.syrivia.SwitchRunnable;
import app.syrivia.ViewAction;
import app.syrivia.WarningsClickListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Lists the warnings with a mute switch and a button that opens the fix of each. Started with
 * "warning_mutes", it lists every warning that can be muted instead of the active ones.
 */
public class WarningsActivity extends Activity {
    /** The warning state the rows were built from; null makes refresh load it again. */
    public SettingsModel cachedWarnings;
    public boolean changed;
    public int changedMode;
    public boolean modeChanged;
    public int openedWarningId;
    public boolean openedWarning;
    public boolean manageMutes;
    /** The mute switch of each row, so a mute change repaints the rows without rebuilding them. */
    public final EnumMap<MenuFeature, Switch> switches = new EnumMap<>(MenuFeature.class);

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context makes every resource lookup here use the app's chosen
        // language.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), findViewById(R.id.warnings_scroll));
        // The extra is read once here; refresh uses it on every rebuild.
        this.manageMutes = getIntent().getBooleanExtra("warning_mutes", false);
        findViewById(R.id.btn_back).setOnClickListener(new WarningsClickListener(this, 0));
        findViewById(R.id.warnings_unmute_all).setOnClickListener(new WarningsClickListener(this, 1));
        PrefsHelper.bindPrivacyToggle(this, new SwitchRunnable(this, 9));
    }

    @Override
    public final void onResume() {
        super.onResume();
        PrefsHelper.updatePrivacyToggle(this);
        // Warnings change while the screen is away, above all after a fix was opened from it.
        reload();
    }

    public final void reload() {
        // Clearing the cache forces refresh to load the warning state from KeepAliveHelper again.
        this.cachedWarnings = null;
        refresh();
    }

    /** Builds one row per warning from the cached state, loading it first when there is none. */
    public final void refresh() {
        if (this.cachedWarnings == null) {
            this.cachedWarnings = KeepAliveHelper.loadWarningState(this);
        }
        Set<MenuFeature> active = (Set<MenuFeature>) this.cachedWarnings.enabledFeatures;
        LinearLayout list = findViewById(R.id.warnings_list);
        // Clearing the views and the map together keeps switches holding only the rows now on
        // screen.
        list.removeAllViews();
        this.switches.clear();
        View focusTarget = null;
        // This is 8 dp in pixels, truncated.
        int rowPadding = (int) (8 * getResources().getDisplayMetrics().density);
        for (MenuFeature feature : MenuFeature.values()) {
            boolean isActive = active.contains(feature);
            // Only listed warnings can be muted.
            if (!feature.listed || !(this.manageMutes || isActive)) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, rowPadding, 0, rowPadding);
            TextView label = new TextView(this);
            label.setText(feature.label);
            label.setTextColor(getColor(isActive ? R.color.night_text : R.color.night_muted));
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Switch mute = new Switch(this);
            mute.setText(R.string.warnings_muted);
            mute.setTextColor(getColor(R.color.night_muted));
            // The listener gets this row's feature and switch, so a click changes only that
            // warning's mute.
            mute.setOnClickListener(new ActionClickListener(this, feature, mute, 2));
            row.addView(mute);
            this.switches.put(feature, mute);
            // A warning that is not active has nothing to fix.
            if (isActive) {
                Button fix = new Button(this, null, 0, R.style.Widget_SyriVia_Button_Secondary);
                fix.setText(R.string.main_warning_open);
                fix.setOnClickListener(new MultiActionClickListener(this, feature, 7));
                row.addView(fix);
                // Focus goes to a fix button only when a warning was opened from here and its id
                // matches this row.
                if (this.openedWarning && feature.id == this.openedWarningId) {
                    focusTarget = fix;
                }
            }
            list.addView(row);
        }
        // The empty message shows exactly when no row was built.
        findViewById(R.id.warnings_empty).setVisibility(this.switches.isEmpty() ? View.VISIBLE : View.GONE);
        renderWarnings();
        // Back from a fix, focus returns to the warning it was opened from.
        if (focusTarget != null) {
            // Posted to the list, so focus moves after the new rows have been laid out.
            list.post(new ViewAction(focusTarget, 2));
        }
        // Reset on every rebuild, so a later refresh does not move the focus again.
        this.openedWarning = false;
    }

    /** Paints the mute state onto the rows, read fresh because a switch has just written it. */
    public final void renderWarnings() {
        EnumSet<MenuFeature> muted;
        // Reading under KeepAliveHelper.prefsLock keeps this parse from seeing a mute change half
        // written by code that holds the same lock.
        synchronized (KeepAliveHelper.prefsLock) {
            muted = KeepAliveHelper.parseFeatures(
                    KeepAliveHelper.load(PrefsHelper.prefs(this)).optString("muted"), null, true);
        }
        for (MenuFeature feature : this.switches.keySet()) {
            this.switches.get(feature).setChecked(muted.contains(feature));
        }
        // The button counts every muted feature, including those with no row on this screen.
        findViewById(R.id.warnings_unmute_all).setVisibility(muted.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
