package app.syrivia;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusOnceListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final View view;
    public final ViewAction action;

    public FocusOnceListener(View view, ViewAction b) {
        this.view = view;
        this.action = b;
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // Focus losses are ignored.
        if (!z) {
            return;
        }
        View view = this.view;
        // The listener removes itself before the action runs, so the action runs at most once per
        // listener.
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        this.action.run();
    }
}
