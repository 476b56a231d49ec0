/*
 * Makes accessibility services announce a card as a checkable radio button. Its checked state is
 * read from ChoiceCard.checked each time node info is built, so select must keep that flag
 * current.
 */
package app.syrivia;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;

public final class RadioAccessibilityDelegate extends View.AccessibilityDelegate {

    public final ChoiceCard choice;

    public RadioAccessibilityDelegate(final ChoiceCard choice) {
        this.choice = choice;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(RadioButton.class.getName());
        info.setCheckable(true);
        info.setChecked(this.choice.checked);
    }
}
