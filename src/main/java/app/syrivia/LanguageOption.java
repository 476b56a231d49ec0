/*
 * Pairs a locale tag with its display label; an empty tag selects the system language.
 */
package app.syrivia;

public final class LanguageOption {
    public final String tag;
    public final String label;

    public LanguageOption(final String tag, final String label) {
        this.tag = tag;
        this.label = label;
    }
}
