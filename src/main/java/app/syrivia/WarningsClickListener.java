/*
 * Handles the buttons of the warnings screen. One code closes it, and any other code removes every
 * muted warning from the dismissed set of each MenuSection, then empties the muted set. The
 * preference edit runs under the shared lock. The activity's cached warnings are then dropped and
 * the screen is refreshed.
 */
package app.syrivia;

import android.content.SharedPreferences;
import android.view.View;

import de.elvinex.syrivia.WarningsActivity;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Click handler of WarningsActivity: action 0 closes the screen, any other action removes the
 * muted entries from every dismissed set and clears the muted set.
 */
public final class WarningsClickListener implements View.OnClickListener {
    /**
     * Action code: 0 finishes the activity, and every other value runs the reset branch.
     */
    public final int action;
    public final WarningsActivity activity;

    public WarningsClickListener(WarningsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.finish();
                return;
            default:
                // Holding the shared lock keeps the load, edit and save below from interleaving
                // with other code that takes the same lock.
                synchronized (KeepAliveHelper.prefsLock) {
                    KeepAliveHelper.loadWarningState(activity);
                    SharedPreferences preferences = activity.getSharedPreferences("syrivia_prefs", 0);
                    JSONObject state = KeepAliveHelper.load(preferences);
                    EnumSet muted = KeepAliveHelper.parseFeatures(state.optString("muted"), null, true);
                    // Runs once for each of the five sections. For example, if muted holds {A} and
                    // SYSTEM_dismissed holds {A, B}, then SYSTEM_dismissed is rewritten as just
                    // {B}.
                    for (MenuSection section : MenuSection.values()) {
                        String key = section.name() + "_dismissed";
                        EnumSet dismissed = KeepAliveHelper.parseFeatures(state.optString(key), section, false);
                        dismissed.removeAll(muted);
                        KeepAliveHelper.putJsonValue(state, key, KeepAliveHelper.joinWarningNames(dismissed));
                    }
                    // Muted is cleared only after the loop, so every section was compared against
                    // the full muted set.
                    KeepAliveHelper.putJsonValue(state, "muted", "");
                    // One save writes all section keys and the cleared muted key together.
                    KeepAliveHelper.save(preferences, state);
                }
                // Done outside the lock. The cache was built from the state just rewritten, so it
                // is dropped before refresh.
                activity.cachedWarnings = null;
                activity.changed = true;
                activity.refresh();
                return;
        }
    }
}
