/*
 * Adapts SettingsActivity.onOptionSelected to Consumer, so each accepted value must be a String or
 * null.
 */
package app.syrivia;

import de.elvinex.syrivia.SettingsActivity;

import java.util.function.Consumer;

public final class SettingsConsumer implements Consumer {
    public final SettingsActivity settings;

    public SettingsConsumer(SettingsActivity settings) {
        this.settings = settings;
    }

    @Override
    public final void accept(Object value) {
        this.settings.onOptionSelected((String) value);
    }
}
