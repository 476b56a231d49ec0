/*
 * Runs a ViewAction the first time the window gains focus; focus losses are ignored and leave the
 * listener registered.
 */
package app.syrivia;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusOnceListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final View view;
    public final ViewAction action;

    public FocusOnceListener(View view, ViewAction action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        // Unregistering before running keeps the action to at most one run per listener.
        this.view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        this.action.run();
    }
}
