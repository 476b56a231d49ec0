/*
 * Handles the buttons of a network decision view, chosen by action. Action 1 blocks the pending
 * network by tag and label, and action 2 blocks it by label if the label is usable. Both pass the
 * result to onDecisionResult. Action 0 trusts the network and reports the outcome in toasts. Any
 * other action closes the activity. The view's network field is the shared state: every action
 * reads it, and a completed trust clears it.
 */
package app.syrivia;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import de.elvinex.syrivia.SyriViaReceiver;
import de.elvinex.syrivia.NetworkDecisionActivity;
import de.elvinex.syrivia.NetworkDecisionView;
import de.elvinex.syrivia.R;

public final class NetworkDecisionClickListener implements View.OnClickListener {
    public NetworkDecisionClickListener(NetworkDecisionView view, int action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case ACTION_BLOCK_PRIMARY -> {
                LanguageOption captured = this.view.network;
                if (captured != null) {
                    this.view.onDecisionResult(KeepAliveHelper.blockBssid(this.view.getContext(), captured.tag, captured.label));
                }
            }
            case ACTION_BLOCK_SECONDARY -> {
                LanguageOption captured = this.view.network;
                if (captured != null && KeepAliveHelper.isUsableName(captured.label)) {
                    this.view.onDecisionResult(KeepAliveHelper.blockSsid(this.view.getContext(), captured.label));
                }
            }
            case ACTION_TRUST -> {
                NetworkDecisionView decisionView = this.view;
                LanguageOption captured = decisionView.network;
                if (captured != null) {
                    Context ctx = decisionView.getContext();
                    String bssid = captured.tag;
                    // When the label is null the tag is used as the name for trustNetwork and the
                    // toast.
                    String ssid = captured.label != null ? captured.label : bssid;
                    FlagPair flags = SyriViaReceiver.trustNetwork(ctx, bssid, ssid);
                    StateFlags decision;
                    // If the network is listed after trusting, mode 1 carries the flags from
                    // trustNetwork. Otherwise the mode is 2 if the network is blocked and 3 if
                    // not, with both flags false.
                    if (KeepAliveHelper.isNetworkListed(ctx, bssid)) {
                        decision = new StateFlags(1, flags.enabled, flags.attempted);
                    } else {
                        decision = new StateFlags(
                                KeepAliveHelper.isBlocked(ctx, bssid, captured.label) ? 2 : 3,
                                false, false
                        );
                    }
                    NetworkDecisionView self = decisionView;
                    // Ordinal 0 shows the allowed toast and ordinal 1 the refused toast. Any other
                    // ordinal shows the failed toast. Only the first two go on to clear the
                    // pending network.
                    switch (ChoiceKeys.ordinal(decision.mode)) {
                        case 0 -> {
                            String message = ctx.getString(R.string.network_ap_allowed_toast,
                                    ActivityUtils.formatNetworkLabel(ctx, ssid != null ? ssid : bssid, bssid));
                            self.showToast(message, Toast.LENGTH_SHORT);
                            // A second, longer toast naming the package is shown when the enabled
                            // flag is false and the visible flag is set.
                            if (!decision.enabled && decision.visible) {
                                self.showToast(ctx.getString(R.string.permission_error_toast, ctx.getPackageName()), Toast.LENGTH_LONG);
                            }
                        }
                        case 1 -> self.showToast(ctx.getString(R.string.network_decision_trust_refused_toast), Toast.LENGTH_LONG);
                        default -> {
                            // A failed decision keeps the network pending.
                            self.showToast(ctx.getString(R.string.network_decision_failed_toast), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    // After this, the block and trust buttons do nothing until a new network is
                    // set.
                    decisionView.network = null;
                    if (decisionView.listener != null) decisionView.listener.reset();
                }
            }
            default -> {
                NetworkDecisionView decisionView = this.view;
                // Closing needs a pending network and a listener of kind 4, whose target is cast
                // to the activity.
                if (decisionView.network != null && decisionView.listener != null
                        && decisionView.listener.kind == 4) {
                    ((NetworkDecisionActivity) decisionView.listener.target).finish();
                }
            }
        }
    }

    private static final int ACTION_TRUST = 0;
    private static final int ACTION_BLOCK_PRIMARY = 1;
    private static final int ACTION_BLOCK_SECONDARY = 2;

    public final NetworkDecisionView view;
    public final int action;
}
