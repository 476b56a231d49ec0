/*
 * Pairs a target object with an int kind that decides what reset does: kind 4 finishes a
 * NetworkDecisionActivity, other kinds run a NetworkListPanel's onChanged. postDelayed and cancel
 * treat the target as a Handler, which the no-argument constructor supplies.
 */
package app.syrivia;

import android.os.Handler;
import android.os.Looper;

import de.elvinex.syrivia.NetworkDecisionActivity;

public final class DelayedRunner {
    public final int kind;
    public final Object target;

    public DelayedRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Kind 2 wraps a handler on the main thread
    public DelayedRunner() {
        this.kind = 2;
        this.target = new Handler(Looper.getMainLooper());
    }

    public void reset() {
        switch (this.kind) {
            case 4:
                ((NetworkDecisionActivity) this.target).finish();
                return;
            default:
                ((NetworkListPanel) this.target).onChanged.run();
                return;
        }
    }

    /**
     * The target is cast to Handler at call time, so any target that is not a Handler throws
     * ClassCastException here.
     */
    public void postDelayed(Runnable r, long delay) {
        ((Handler) this.target).postDelayed(r, delay);
    }

    /**
     * Removes only pending posts of this same Runnable instance, so pass the object given to
     * postDelayed.
     */
    public void cancel(Runnable r) {
        ((Handler) this.target).removeCallbacks(r);
    }
}
