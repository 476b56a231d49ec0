package app.syrivia;

import java.util.function.Predicate;

/**
 * True for warnings that sameWarningEpisode does not match with the two models, so filtering keeps
 * only those.
 */
public final class ExcludeMatchingFilter implements Predicate {
    public final SettingsModel shown;
    public final SettingsModel current;

    public ExcludeMatchingFilter(SettingsModel shown, SettingsModel current) {
        this.shown = shown;
        this.current = current;
    }

    @Override
    public final boolean test(Object obj) {
        MenuFeature feature = (MenuFeature) obj;
        return !KeepAliveHelper.sameWarningEpisode(this.shown, this.current, feature);
    }
}
