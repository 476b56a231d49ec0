/*
 * Feeds SettingsMenuItem rows to a list, with two view types so that recycled views always come
 * from the matching layout. Divider rows are disabled and only inflated. Item rows get their title
 * and, for toggle items, a checkbox showing the privacy mode preference.
 */
package app.syrivia;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;

import java.util.List;

public final class SettingsMenuAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    public final MainActivity activity;
    public final LayoutInflater inflater;
    public final List<SettingsMenuItem> items;

    public SettingsMenuAdapter(final MainActivity activity, final List<SettingsMenuItem> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Dividers carry negative ids in the list that SettingsModel builds.
        return this.items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // The list recycles convert views by this type, which is why getView can reuse convert
        // without checking which layout it holds.
        return this.items.get(position).divider ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !this.items.get(position).divider;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because divider rows return false from isEnabled.
        return false;
    }

    @Override
    public View getView(final int position, final View convert, final ViewGroup parent) {
        final SettingsMenuItem item = this.items.get(position);
        if (item.divider) {
            return (convert == null)
                    ? this.inflater.inflate(R.layout.item_settings_menu_divider, parent, false)
                    : convert;
        }

        final View row = (convert == null)
                ? this.inflater.inflate(R.layout.item_settings_menu, parent, false)
                : convert;
        final TextView title = row.findViewById(R.id.menu_item_title);
        final CheckBox check = row.findViewById(R.id.menu_item_checkbox);
        title.setText(item.titleRes);
        if (item.hasToggle) {
            // Read on every bind so the checkbox follows the current preference after the list
            // redraws.
            final boolean checked = PrefsHelper.isPrivacyModeEnabled(this.activity);
            check.setVisibility(View.VISIBLE);
            check.setChecked(checked);
            final String hint = this.activity.getString(checked
                    ? R.string.privacy_toggle_disable_accessibility
                    : R.string.privacy_toggle_enable_accessibility);
            // Spoken as the title plus the action a tap would perform, which flips with the
            // checked state.
            row.setContentDescription(this.activity.getString(item.titleRes) + ", " + hint);
        } else {
            check.setVisibility(View.GONE);
            // Cleared so that a recycled row does not keep a previous toggle description.
            row.setContentDescription(null);
        }
        return row;
    }
}
