package de.elvinex.syrivia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Caps the onboarding page width; comparison pages get a wider limit.
 */
public final class OnboardingPageLayout extends LinearLayout {

    public int pageWidth = 640;

    public OnboardingPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setComparisonPage(boolean comparison) {
        pageWidth = comparison ? 840 : 640;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // pageWidth is in dp. At density 2.0 the 640 cap becomes 1280 px.
        int maxWidthPx = Math.round(pageWidth * getResources().getDisplayMetrics().density);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int sizePx = MeasureSpec.getSize(widthMeasureSpec);
        // Unbounded or over-wide specs are forced to exactly the cap. Narrower specs pass through
        // unchanged.
        if (mode == MeasureSpec.UNSPECIFIED || sizePx > maxWidthPx) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
