/*
 * Makes the force mode dialog update its views on every radio selection change.
 */
package app.syrivia;

import android.widget.RadioGroup;

public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
    public RadioChangeListener(ForceModeDialog dialog) { this.dialog = dialog; }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        dialog.updateViews();
    }
    public final ForceModeDialog dialog;
}
