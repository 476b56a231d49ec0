/*
 * Holds menu data in two shapes. One constructor stores unmodifiable copies of the feature sets
 * and the description map, so later changes by the caller do not reach the model; filterByKind and
 * getVisibleItems read those sets. The other constructor keeps the activity and layout and builds
 * the fixed list of settings menu rows.
 */
package app.syrivia;

import android.view.View;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SettingsModel {

    public SettingsModel(final EnumSet<MenuFeature> enabledFeatures, final EnumSet<MenuFeature> hiddenFeatures, final EnumSet menuItems, final String learn, final EnumMap descriptions) {
        // EnumSet.copyOf on an EnumSet works even when the set is empty and yields a separate
        // copy.
        this.enabledFeatures = Collections.unmodifiableSet(EnumSet.copyOf(enabledFeatures));
        this.hiddenFeatures = Collections.unmodifiableSet(EnumSet.copyOf(hiddenFeatures));
        this.menuItems = Collections.unmodifiableSet(EnumSet.copyOf(menuItems));
        this.learn = learn;
        this.descriptions = Collections.unmodifiableMap(new EnumMap<>(descriptions));
    }

    public SettingsModel(final MainActivity activity, final View layout) {
        this.enabledFeatures = activity;
        this.hiddenFeatures = layout;
        // Order is display order: language, privacy mode with its toggle, a divider, all settings,
        // another divider, then the five section entries. Dividers get ids -1 and -2 and title 0.
        final List<SettingsMenuItem> items = new ArrayList<>();
        items.add(new SettingsMenuItem(1, R.string.menu_item_language, false, false));
        items.add(new SettingsMenuItem(2, R.string.menu_item_privacy_mode, false, true));
        items.add(new SettingsMenuItem(-1, 0, true, false));
        items.add(new SettingsMenuItem(3, R.string.menu_item_all_settings, false, false));
        items.add(new SettingsMenuItem(-2, 0, true, false));
        items.add(new SettingsMenuItem(4, R.string.settings_onboarding_title, false, false));
        items.add(new SettingsMenuItem(5, R.string.settings_section_network, false, false));
        items.add(new SettingsMenuItem(6, R.string.settings_section_webhook, false, false));
        items.add(new SettingsMenuItem(7, R.string.settings_section_usb_adb, false, false));
        items.add(new SettingsMenuItem(8, R.string.settings_section_misc, false, false));
        this.menuItems = Collections.unmodifiableList(items);
    }

    /**
     * Returns the features of the given section minus hidden ones, in enum declaration order, as a
     * fresh set that callers may change.
     */
    public EnumSet<MenuFeature> filterByKind(final MenuSection kind) {
        final EnumSet<MenuFeature> res = EnumSet.noneOf(MenuFeature.class);
        for (final MenuFeature f : (Set<MenuFeature>) enabledFeatures)
            if (f.section == kind && !((Set) hiddenFeatures).contains(f)) res.add(f);
        return res;
    }

    /**
     * Same filtering, but by the listed flag instead of the section, returned as a new list.
     */
    public ArrayList<MenuFeature> getVisibleItems() {
        final ArrayList<MenuFeature> res = new ArrayList<>();
        for (final MenuFeature item : (Set<MenuFeature>) enabledFeatures)
            if (item.listed && !((Set) hiddenFeatures).contains(item)) res.add(item);
        return res;
    }

    public final Collection menuItems;
    public final Object enabledFeatures;
    public final Object hiddenFeatures;
    public Object learn;
    public Object descriptions;
}
