/*
 * Applies window insets to a view: the left and right insets of the system bars and display cutout
 * are added to the base horizontal padding, and the bottom inset goes either into the bottom
 * padding or into the bottom margin. Top padding stays at its base value whatever the insets.
 */
package app.syrivia;

import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final boolean adjustMargin;
    public final int paddingStart;
    public final int paddingTop;
    public final int paddingEnd;
    public final int paddingBottom;
    public final int marginBase;

    public InsetsPaddingListener(
            boolean adjustMargin,
            int paddingStart,
            int paddingTop,
            int paddingEnd,
            int paddingBottom,
            int marginBase
    ) {
        this.adjustMargin = adjustMargin;
        this.paddingStart = paddingStart;
        this.paddingTop = paddingTop;
        this.paddingEnd = paddingEnd;
        this.paddingBottom = paddingBottom;
        this.marginBase = marginBase;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets content = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // Uses the larger bottom inset rather than the sum, because an open keyboard covers the
        // navigation bar. For example, a 48 px bar with a 300 px keyboard gives 300; with no
        // keyboard it gives 48. The result is never below zero.
        int extraBottom = Math.max(Math.max(content.bottom, ime.bottom), 0);
        if (adjustMargin) {
            // Bottom inset goes into the margin instead of the padding
            v.setPadding(
                    paddingStart + content.left,
                    paddingTop,
                    paddingEnd + content.right,
                    paddingBottom);
            // The view's layout params must be MarginLayoutParams here, or the cast throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int desired = marginBase + extraBottom;
            // Only writes the margin when it changes, since setLayoutParams requests a new layout
            // on every call even when nothing has moved.
            if (mlp.bottomMargin != desired) {
                mlp.bottomMargin = desired;
                v.setLayoutParams(mlp);
            }
        } else {
            v.setPadding(
                    paddingStart + content.left,
                    paddingTop,
                    paddingEnd + content.right,
                    paddingBottom + extraBottom);
        }
        // Returns the insets unconsumed, so child views still receive them.
        return insets;
    }
}
