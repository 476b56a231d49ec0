/*
 * One check of whether a condition holds for a context.
 */
package app.syrivia;

import android.content.Context;

public interface ShutdownCondition {
    boolean isSatisfied(Context context);
}
