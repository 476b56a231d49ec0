/*
 * Handles the two buttons of the force-mode dialog, chosen by kind: 0 confirms, and 1 or any other
 * value only dismisses. Confirming reads the chosen span from the owning ForceModeDialog. It
 * refuses an unacknowledged unlimited span, and refuses a timed span when the boot count is
 * negative. Otherwise it builds a ForceActivation and commits it to syrivia_prefs under
 * KeepAliveHelper.prefsLock. A successful commit turns keep-alive on, refreshes app state, logs
 * and notifies the change, closes the dialog and runs the owner's onConfirm callback; logged
 * refusals and a failed commit end in a toast instead.
 */
package app.syrivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import de.elvinex.syrivia.R;

public final class ForceDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final ForceModeDialog owner;

    public ForceDialogClickListener(ForceModeDialog dialog, int kind) {
        this.kind = kind;
        this.owner = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                final int span = owner.selectedSpan();
                // An unacknowledged unlimited span returns here with no log and no toast;
                // updateViews keeps the confirm button disabled in that state.
                if (ChoiceKeys.isUnlimited(span) && !owner.ackCheckBox.isChecked()) {
                    return;
                }
                Context appContext = owner.activity.getApplicationContext();
                if (ChoiceKeys.isUnlimited(span) && !owner.ackCheckBox.isChecked()) {
                    Analytics.log(appContext, "force_mode", "app", "refused", "unlimited_not_acknowledged");
                } else {
                    int bootCount = PrefsHelper.getBootCount(appContext);
                    // A negative boot count blocks only timed spans; an unlimited activation is
                    // stored with whatever count was read.
                    if (!ChoiceKeys.isUnlimited(span) && bootCount < 0) {
                        Analytics.log(appContext, "force_mode", "app", "refused", "boot_count_unreadable");
                    } else {
                        ForceActivation activation = new ForceActivation(span, ChoiceKeys.endTimeFor(span), System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount);
                        boolean saved;
                        // The lock makes reading the previous force_state, updating the
                        // fingerprint and committing one step relative to other holders of
                        // prefsLock.
                        synchronized (KeepAliveHelper.prefsLock) {
                            SharedPreferences prefs = appContext.getSharedPreferences("syrivia_prefs", 0);
                            String previousState = prefs.getString("force_state", null);
                            String serializedNew = AppStateUtils.serialize(activation);
                            SharedPreferences.Editor batch = prefs.edit();
                            batch = KeepAliveHelper.updateForceFingerprint(prefs, batch, previousState, serializedNew, true);
                            // commit is synchronous and its boolean decides success; the same
                            // batch also clears any pending expiry notice and its reason.
                            saved = batch.putString("force_state", AppStateUtils.serialize(activation)).remove("force_expired_notice_pending").remove("force_expired_reason").commit();
                        }
                        if (!saved) {
                            Analytics.log(appContext, "force_mode", "app", "failed", "state_not_stored");
                        } else {
                            if (!PrefsHelper.isKeepAliveEnabled(appContext)) {
                                PrefsHelper.setKeepAliveEnabled(appContext, true);
                            }
                            AppStateRefresher.refreshAll(appContext);
                            Analytics.log(appContext, "force_mode", "app", "activated", "span=" + ChoiceKeys.spanKey(span));
                            AppStateUtils.notifyForceChanged(appContext, true);
                            if (owner.dialog != null && owner.dialog.isShowing()) {
                                owner.dialog.dismiss();
                            }
                            // The reference is cleared even when the dialog was not showing, so
                            // the next show builds a fresh dialog.
                            owner.dialog = null;
                            owner.onConfirm.run();
                            return;
                        }
                    }
                }
                Toast.makeText(owner.activity, R.string.force_not_started_toast, Toast.LENGTH_LONG).show();
                return;

            default:
                // Kind 1, the cancel button, lands here and only dismisses; nothing is stored or
                // logged.
                owner.dialog.dismiss();
                return;
        }
    }
}
