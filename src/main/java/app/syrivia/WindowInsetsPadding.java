package app.syrivia;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Pads a view by its base padding plus the system-bar and display-cutout insets. */
public final class WindowInsetsPadding implements View.OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /**
     * The base padding is captured once, so repeated inset dispatches do not accumulate. For
     * example, base top 16 plus status bar 63 gives 79 on every pass.
     */
    public WindowInsetsPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Keep the initial padding as a baseline and add the combined system-bar and cutout insets on the
        // left, top and right; the bottom keeps its base padding. The insets are passed on unchanged.
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        v.setPadding(/* left   */ paddingLeft + bars.left,
                     /* top    */ paddingTop + bars.top,
                     /* right  */ paddingRight + bars.right,
                     paddingBottom);
        return insets;
    }
}
