/*
 * Enables a button only while at least one checkbox in a shared list is checked, rescanning the
 * whole list on every change.
 */
package app.syrivia;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Iterator;

public final class AnyCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ArrayList checkBoxes;
    public final Button toggleButton;

    public AnyCheckedListener(ArrayList checkBoxes, Button toggleButton) {
        this.checkBoxes = checkBoxes;
        this.toggleButton = toggleButton;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton checkBox, boolean isChecked) {
        boolean any = false;
        Iterator<CheckBox> it = checkBoxes.iterator();
        while (it.hasNext()) {
            // Every box is visited, with no early exit. An empty list leaves any false, which
            // disables the button.
            any |= it.next().isChecked();
        }
        toggleButton.setEnabled(any);
    }
}
