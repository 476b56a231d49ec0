/*
 * Performs one focus or scroll action on a view, chosen by type. Type 0 uses
 * MainActivity.focusView, and type 1 asks parents to scroll the whole view on screen. Any other
 * type requests touch focus and then accessibility focus.
 */
package app.syrivia;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import de.elvinex.syrivia.MainActivity;

public final class ViewAction implements Runnable {
    public final int type;
    public final View view;

    public ViewAction(View view, int type) { this.type = type; this.view = view; }


    @Override
    public final void run() {
        switch (type) {
            case 0:
                MainActivity.focusView(view);
                return;
            case 1:
                // The rectangle is in the view's own coordinates and covers its full current size.
                Rect targetArea = new Rect(0, 0, view.getWidth(), view.getHeight());
                view.requestRectangleOnScreen(targetArea);
                return;
            default:
                view.requestFocusFromTouch();
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
        }
    }
}
