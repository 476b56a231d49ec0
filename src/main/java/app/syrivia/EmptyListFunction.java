/*
 * A Function that returns a new, empty ArrayList on every call for either type value; the input is
 * cast to String but does not affect the result.
 */
package app.syrivia;

import java.util.ArrayList;
import java.util.function.Function;

public final class EmptyListFunction implements Function {

    public final int type;

    public EmptyListFunction(int type) {
        this.type = type;
    }

    @Override
    public final Object apply(Object input) {
        String key = (String) input;
        switch (this.type) {
            case 0:
                return new ArrayList();
            default:
                return new ArrayList();
        }
    }
}
