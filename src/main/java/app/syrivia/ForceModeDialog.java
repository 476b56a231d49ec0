/*
 * Builds and drives the dialog where the user picks how long force mode lasts. show inflates the
 * layout and stores its views in fields. It preselects a span and wires the radio group, checkbox
 * and both buttons to listener objects that call back into this instance, then shows an
 * AlertDialog. updateViews needs those view fields set; it maps the selected span to warning
 * visibility, checkbox visibility and the confirm button's text and enabled state. selectedSpan
 * turns the checked radio id back into a span, which ForceDialogClickListener reads on confirm.
 */
package app.syrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import de.elvinex.syrivia.R;

public final class ForceModeDialog {
    public final Activity activity;
    public final Runnable onConfirm;
    public AlertDialog dialog;
    public RadioGroup spanGroup;
    public CheckBox ackCheckBox;
    public Button confirmButton;
    public View daysWarning;
    public View unlimitedWarning;

    public ForceModeDialog(Activity activity, Runnable onConfirm) {
        this.activity = activity;
        this.onConfirm = onConfirm;
    }

    /**
     * Goes through ChoiceKeys.ordinal; an ordinal outside 0 to 4 falls back to the one-hour
     * button.
     */
    public static int idForSpan(int span) {
        int index = ChoiceKeys.ordinal(span);
        switch (index) {
            case 0: return R.id.force_span_1h;
            case 1: return R.id.force_span_24h;
            case 2: return R.id.force_span_7d;
            case 3: return R.id.force_span_30d;
            case 4: return R.id.force_span_unlimited;
            default: return R.id.force_span_1h;
        }
    }

    /** Syncs the warning cards, the acknowledgement checkbox and the confirm button to the current span. */
    public final void updateViews() {
        int span = selectedSpan();
        int severity;
        // Spans 1 and 2 show no warning, 3 and 4 show the days warning, and 5 shows both warnings;
        // any other span throws.
        switch (span) {
            case 1:
            case 2:
                severity = 1;
                break;
            case 3:
            case 4:
                severity = 2;
                break;
            case 5:
                severity = 3;
                break;
            default:
                throw null;
        }
        daysWarning.setVisibility(severity >= 2 ? View.VISIBLE : View.GONE);
        unlimitedWarning.setVisibility(severity >= 3 ? View.VISIBLE : View.GONE);
        boolean ackNeeded = ChoiceKeys.isUnlimited(span);
        ackCheckBox.setVisibility(ackNeeded ? View.VISIBLE : View.GONE);
        // Unchecking a hidden box keeps a stale acknowledgement from carrying over when the user
        // leaves unlimited and later returns to it.
        if (!ackNeeded && ackCheckBox.isChecked()) {
            ackCheckBox.setChecked(false);
        }
        int confirmText;
        switch (ChoiceKeys.ordinal(span)) {
            case 0: confirmText = R.string.force_confirm_1h; break;
            case 1: confirmText = R.string.force_confirm_24h; break;
            case 2: confirmText = R.string.force_confirm_7d; break;
            case 3: confirmText = R.string.force_confirm_30d; break;
            case 4: confirmText = R.string.force_confirm_unlimited; break;
            default: confirmText = R.string.force_confirm_1h; break;
        }
        confirmButton.setText(confirmText);
        // Any timed span enables confirm, and unlimited does so only once acknowledged; when
        // disabled, the button is dimmed to 45% opacity.
        boolean confirmEnabled = !ChoiceKeys.isUnlimited(span) || ackCheckBox.isChecked();
        confirmButton.setEnabled(confirmEnabled);
        float confirmAlpha = confirmEnabled ? 1.0f : 0.45f;
        confirmButton.setAlpha(confirmAlpha);
    }

    public final int selectedSpan() {
        int checked = spanGroup.getCheckedRadioButtonId();
        // Tries the five span values in order and returns the first whose radio id matches; with
        // no match, such as -1 when nothing is checked, it returns ChoiceKeys.defaultSpan.
        for (int span : ChoiceKeys.spanValues(5)) {
            if (idForSpan(span) == checked) return span;
        }
        return ChoiceKeys.defaultSpan;
    }

    public final void show(int preselect, boolean preAcked) {
            // A call while the dialog is visible is ignored, so at most one is shown.
            if (dialog != null && dialog.isShowing()) return;
            Context ctx = activity;
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View root = inflater.inflate(R.layout.dialog_force_mode, null);
            spanGroup = root.findViewById(R.id.force_dialog_spans);
            ackCheckBox = root.findViewById(R.id.force_dialog_ack);
            confirmButton = root.findViewById(R.id.force_dialog_confirm);
            daysWarning = root.findViewById(R.id.force_dialog_warning_days);
            unlimitedWarning = root.findViewById(R.id.force_dialog_warning_unlimited);
            boolean keepAlive = PrefsHelper.isKeepAliveEnabled(ctx);
            root.findViewById(R.id.force_dialog_keepalive_hint)
                    .setVisibility(keepAlive ? View.GONE : View.VISIBLE);
            spanGroup.check(idForSpan(preselect));
            // A prior acknowledgement is kept only when the preselected span is unlimited.
            ackCheckBox.setChecked(preAcked && ChoiceKeys.isUnlimited(preselect));
            // Listeners are attached after the initial check and setChecked, so those preset calls
            // trigger none of them.
            spanGroup.setOnCheckedChangeListener(new RadioChangeListener(this));
            ackCheckBox.setOnCheckedChangeListener(new CheckedChangeRouter(this, 0));
            confirmButton.setOnClickListener(new ForceDialogClickListener(this, 0));
            root.findViewById(R.id.force_dialog_cancel)
                    .setOnClickListener(new ForceDialogClickListener(this, 1));
            // Run by hand once because no listener has fired for the preset state.
            updateViews();
            AlertDialog dlg = new AlertDialog.Builder(ctx).setView(root).create();
            Window dialogWindow = dlg.getWindow();
            dialogWindow.setTitle(ctx.getString(R.string.force_dialog_title));
            dialog = dlg;
            dlg.setOnDismissListener(new DismissClearListener(this, 1));
            dlg.show();
    }
}
