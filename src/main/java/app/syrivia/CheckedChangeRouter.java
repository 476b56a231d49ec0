/*
 * Handles checked-change events for several unrelated screens through one listener, choosing the
 * behavior by the integer type fixed at construction. Type 0 refreshes a ForceModeDialog's views.
 * Type 1 stores and logs the trust-by-name switch, then runs the panel's change callback. Any
 * other type maps the switch onto a ProtectionStep's level selector. The target must match its
 * type, or the cast throws ClassCastException.
 */
package app.syrivia;

import android.app.Activity;
import android.widget.CompoundButton;

/**
 * Dispatches checked-change events to the owning component selected by {@code type}.
 */
public final class CheckedChangeRouter implements android.widget.CompoundButton.OnCheckedChangeListener {
	/**
	 * Selects the branch in onCheckedChanged: 0 expects a ForceModeDialog target, 1 a
	 * NetworkListPanel, and any other value a ProtectionStep.
	 */
	public final int type;
	public final Object target;

	public CheckedChangeRouter(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
		switch (type) {
			case 0: {
				ForceModeDialog state = (ForceModeDialog) target;
				state.updateViews();
				break;
			}
			case 1: {
				NetworkListPanel state = (NetworkListPanel) target;
				Activity act = state.activity;
				ActivityUtils.setTrustByName(act, checked);
				Analytics.log(act, "user_action", "network_list", checked ? "enable" : "disable", "trust_by_name");
				// Runs only after the setting call and the log.
				state.onChanged.run();
				break;
			}
			default: {
				ProtectionStep state = (ProtectionStep) target;
				// Skip when the switch was flipped programmatically.
				if (state.suppressListener) break;
				ChoiceGroup levelSelector = state.levelSelector;
				// Checked maps to BALANCED and unchecked to MAXIMUM_SECURITY, and the level's
				// position in this step's list becomes the selector index.
				int idx = state.levels.indexOf(checked ? SecurityMode.BALANCED : SecurityMode.MAXIMUM_SECURITY);
				// Selecting does not notify the listener, so notify it directly.
				if (idx != levelSelector.selected) {
					levelSelector.select(idx);
					SelectionListener listener = levelSelector.listener;
					if (listener != null) {
						listener.onSelect(idx);
					}
				}
				break;
			}
		}
	}
}
