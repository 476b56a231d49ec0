/*
 * Handles the settings toolbar menu. The language item opens a language dialog unless one is
 * already showing, and every other item is reported as not handled.
 */
package app.syrivia;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toolbar;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

public final class LanguageMenuItemListener implements Toolbar.OnMenuItemClickListener {
    public final SettingsActivity activity;

    public LanguageMenuItemListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        SettingsActivity activity = this.activity;
        int itemId = item.getItemId();
        boolean handled;
        AlertDialog dialog;
        if (itemId != R.id.settings_language_menu_item) {
            handled = false;
        } else {
            // Stops repeated taps from stacking a second language dialog over the first.
            if (!SettingsActivity.isShowing(activity.languageDialog)) {
                dialog = PrefsHelper.createLanguageDialog(activity);
                activity.languageDialog = dialog;
                // Action 2 nulls languageDialog on dismiss, but only while the field still holds
                // this dialog.
                dialog.setOnDismissListener(
                        new SettingsDialogDismissListener(activity, 2));
                dialog.show();
            }

            // True even when a dialog was already showing, so the tap is consumed either way.
            handled = true;
        }

        return handled;
    }
}
