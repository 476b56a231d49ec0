package app.syrivia;

import java.util.function.IntPredicate;

// Accepts code points that are neither ISO control characters nor surrogate halves (U+D800–U+DFFF).
public final class PrintableCharPredicate implements IntPredicate {
    @Override
    public boolean test(final int cp) {
        // Code points above U+FFFF pass, so supplementary characters survive.
        return !Character.isISOControl(cp) && !(cp >= 0xD800 && cp <= 0xDFFF);
    }
}
