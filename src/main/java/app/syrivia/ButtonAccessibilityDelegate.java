/*
 * Makes accessibility services announce the view it is set on as a Button, while keeping the
 * default node info.
 */
package app.syrivia;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

public final class ButtonAccessibilityDelegate extends View.AccessibilityDelegate {
	@Override
	public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(view, info);
		info.setClassName(Button.class.getName());
	}
}
