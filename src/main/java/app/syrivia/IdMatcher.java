package app.syrivia;

import java.util.function.Predicate;

public final class IdMatcher implements Predicate {

    public IdMatcher(final int id) {
        this.id = id;
    }

    @Override
    public boolean test(final Object entry) {
        // Throws ClassCastException for anything that is not a TrustedNetwork.
        return ((TrustedNetwork) entry).id == this.id;
    }

    public final int id;
}
