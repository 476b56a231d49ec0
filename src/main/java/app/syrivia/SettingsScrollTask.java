/*
 * Scrolls the SettingsActivity scroll view to a given view and then runs a follow-up chosen by
 * kind. The follow-up highlights a force button, moves focus, highlights the network level line or
 * runs a ViewAction. As a Runnable it can be posted and run later.
 */
package app.syrivia;

import android.graphics.Rect;
import android.view.View;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;

public final class SettingsScrollTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;
    public final View view;

    public SettingsScrollTask(SettingsActivity this_activity, View view, int i) {
        this.kind = i;
        this.activity = this_activity;
        this.view = view;
    }

    @Override
    public final void run() {
        View view = this.view;
        SettingsActivity this_activity = this.activity;
        switch (this.kind) {
            case 0:
                // getDrawingRect gives the view's box in its own coordinates, and
                // offsetDescendantRectToMyCoords moves it into the scroll view's coordinates.
                // rect.top is therefore the scroll offset that brings the view to the top edge,
                // even when the view is nested inside other layouts.
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                this_activity.scrollView.offsetDescendantRectToMyCoords(view, rect);
                this_activity.scrollView.smoothScrollTo(0, rect.top);
                // Highlights the end button while force mode is active, and the activate button
                // otherwise.
                this_activity.highlightView(this_activity.findViewById(AppStateUtils.isForceActive(this_activity) ? R.id.settings_force_end : R.id.settings_force_activate));
                return;
            case 1:
                // getTop is measured from the view's direct parent and is not converted to scroll
                // view coordinates as in the other cases.
                this_activity.scrollView.smoothScrollTo(0, view.getTop());
                return;
            case 2:
                Rect rect2 = new Rect();
                view.getDrawingRect(rect2);
                this_activity.scrollView.offsetDescendantRectToMyCoords(view, rect2);
                this_activity.scrollView.smoothScrollTo(0, rect2.top);
                view.requestFocus();
                return;
            case 3:
                Rect rect3 = new Rect();
                view.getDrawingRect(rect3);
                this_activity.scrollView.offsetDescendantRectToMyCoords(view, rect3);
                this_activity.scrollView.smoothScrollTo(0, rect3.top);
                this_activity.highlightView(this_activity.findViewById(R.id.network_level_line));
                return;
            default:
                Rect rect4 = new Rect();
                view.getDrawingRect(rect4);
                this_activity.scrollView.offsetDescendantRectToMyCoords(view, rect4);
                this_activity.scrollView.smoothScrollTo(0, rect4.top);
                view.setFocusable(true);
                // Runs the action now; the FocusOnceListener below adds at most one more run, the
                // first time the window gains focus.
                final ViewAction action = new ViewAction(view, 2);
                action.run();
                // Repeat the action once the window gains focus.
                if (!view.hasWindowFocus()) {
                    view.getViewTreeObserver().addOnWindowFocusChangeListener(new FocusOnceListener(view, action));
                }
                return;
        }
    }
}
