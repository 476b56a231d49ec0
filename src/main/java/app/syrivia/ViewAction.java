package app.syrivia;

import android.graphics.Rect;
import android.view.View;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.SettingsActivity;

public final class ViewAction implements Runnable {
    public final int type;
    public final View view;

    public ViewAction(View view, int i) { this.type = i; this.view = view; }


    @Override
    public final void run() {
        int type = this.type;
        View view = this.view;
        switch (type) {
            case 0:
                MainActivity.focusView(view);
                return;
            case 1:
                // The rectangle is in the view's own coordinates and covers the whole view, so the
                // entire view is brought on screen.
                Rect targetArea = new Rect(0, 0, view.getWidth(), view.getHeight());
                view.requestRectangleOnScreen(targetArea);
                return;
            default:
                int[][] states = SettingsActivity.STATE_SETS;
                // Takes focus in touch mode first, then performs the accessibility action on the
                // same view.
                view.requestFocusFromTouch();
                view.performAccessibilityAction(64, null);
                return;
        }
    }
}
