/*
 * Binds the settings screen's force-mode status text and buttons to the current active force
 * value, and carries the force dialog's open state across activity recreation. The constructor
 * looks up the views and wires activate and change to RetryClickListener modes 0 and 1, and end to
 * PrivacyActionListener mode 0. refresh reads AppStateUtils.getActiveForce and switches the text
 * and button visibility. saveState records whether the dialog is showing, its span key and its
 * acknowledgement box, and restoreState reopens the dialog from those keys.
 */
package app.syrivia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.elvinex.syrivia.R;

/** Status and controls of the force-mode panel. */
public final class ForceModePanel {
    public final Activity activity;
    public final ForceModeDialog dialogController;
    public final View panel;
    public final TextView statusText;
    public final Button activateButton;
    public final Button endButton;
    public final Button changeButton;

    /**
     * The activity's content view must already contain these settings views, because a null result
     * from findViewById would make the setOnClickListener calls fail. onForceStateChanged goes to
     * both the dialog controller and the end button, so either path can trigger a re-render.
     */
    public ForceModePanel(Activity activity, Runnable onForceStateChanged) {
        this.activity = activity;
        this.dialogController = new ForceModeDialog(activity, onForceStateChanged);
        panel = activity.findViewById(R.id.settings_force_panel);
        statusText = activity.findViewById(R.id.settings_force_status);
        activateButton = activity.findViewById(R.id.settings_force_activate);
        endButton = activity.findViewById(R.id.settings_force_end);
        changeButton = activity.findViewById(R.id.settings_force_change);
        activateButton.setOnClickListener(new RetryClickListener(this, 0));
        changeButton.setOnClickListener(new RetryClickListener(this, 1));
        endButton.setOnClickListener(new PrivacyActionListener(activity, onForceStateChanged, 0));
    }

    /**
     * Three status cases. With no active value, the off text shows and only activate is visible.
     * When ChoiceKeys treats the code as unlimited, the unlimited text shows. Otherwise the end
     * time from formatForceEnd fills the "until" string. End and change are visible exactly when
     * activate is hidden.
     */
    public final void refresh() {
        Context activity = this.activity;
        TimedValue active = AppStateUtils.getActiveForce(activity);
        if (active == null) {
            statusText.setText(R.string.force_status_off);
        } else if (ChoiceKeys.isUnlimited(active.code)) {
            statusText.setText(R.string.force_status_unlimited);
        } else {
            statusText.setText(activity.getString(R.string.force_status_until, AppStateUtils.formatForceEnd(activity, active)));
        }
        activateButton.setVisibility(active == null ? View.VISIBLE : View.GONE);
        endButton.setVisibility(active == null ? View.GONE : View.VISIBLE);
        changeButton.setVisibility(active == null ? View.GONE : View.VISIBLE);
    }

    public final void restoreState(Bundle state) {
        ForceModeDialog controller = this.dialogController;
        // A null bundle, as on a fresh launch, or a dialog that was closed when saved, leaves the
        // dialog closed.
        if ((state != null) && state.getBoolean("force_dialog_showing", false)) {
            String spanValue = state.getString("force_dialog_span");
            int span;
            int[] spans = ChoiceKeys.spanValues(5);
            int length = spans.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    span = 0;
                    break;
                }
                int s = spans[index];
                if (ChoiceKeys.spanKey(s).equals(spanValue)) {
                    span = s;
                    break;
                }
                index++;
            }
            controller.show(span == 0 ? ChoiceKeys.defaultSpan : span, state.getBoolean("force_dialog_ack", false));
        }
    }

    public final void saveState(Bundle state) {
        ForceModeDialog controller = this.dialogController;
        Dialog dialog = controller.dialog;
        // The span and ack keys are written only while the dialog is showing; restoreState checks
        // the showing flag first, so it never reads them otherwise.
        boolean showing = dialog != null && dialog.isShowing();
        state.putBoolean("force_dialog_showing", showing);
        if (showing) {
            state.putString("force_dialog_span", ChoiceKeys.spanKey(controller.selectedSpan()));
            state.putBoolean("force_dialog_ack", controller.ackCheckBox.isChecked());
        }
    }
}
