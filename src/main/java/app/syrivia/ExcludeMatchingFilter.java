package app.syrivia;

import java.util.function.Predicate;

/**
 * True for profiles that sameWarningEpisode does not match with the two models, so filtering keeps
 * only those.
 */
public final class ExcludeMatchingFilter implements Predicate {
    public final SettingsModel first;
    public final SettingsModel second;

    public ExcludeMatchingFilter(SettingsModel settingsModel, SettingsModel settingsModel2) {
        this.first = settingsModel;
        this.second = settingsModel2;
    }

    @Override
    public final boolean test(Object obj) {
        MenuFeature connectionProfile = (MenuFeature) obj;
        return !KeepAliveHelper.sameWarningEpisode(this.first, this.second, connectionProfile);
    }
}
