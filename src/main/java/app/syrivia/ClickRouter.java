/*
 * Handles every click on a NetworkListPanel through one listener, choosing the response by the
 * action number fixed at construction. Actions 0 to 6 request location permission, run the change
 * callback, open location settings, open app settings, click the privacy toggle, flip the
 * glossary, or open the network list screen. Any other value, including a negative one, opens
 * Wi-Fi settings.
 */
package app.syrivia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import de.elvinex.syrivia.NetworkListActivity;
import de.elvinex.syrivia.R;

/**
 * Dispatches click events of the network list panel by {@code action}.
 */
public final class ClickRouter implements android.view.View.OnClickListener {
	/**
	 * Must match one of the cases in onClick; a value outside 0 to 6 falls to the Wi-Fi settings
	 * branch.
	 */
	public final int action;
	public final NetworkListPanel state;

	public ClickRouter(NetworkListPanel state, int action) {
		this.action = action;
		this.state = state;
	}

	@Override
	public void onClick(android.view.View v) {
		NetworkListPanel state = this.state;
		switch (action) {
			case 0: {
				Activity act = state.activity;
				PrefsHelper.requestLocationPermission(act);
				break;
			}
			case 1: {
				state.onChanged.run();
				break;
			}
			case 2: {
				Activity act = state.activity;
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// A settings screen may have no handler or be refused; either failure is
				// swallowed, so the click simply does nothing.
				try { act.startActivity(intent); }
				catch (android.content.ActivityNotFoundException | SecurityException ignored) {}
				break;
			}
			case 3: {
				Activity act = state.activity;
				KeepAliveHelper.openAppSettings(act);
				break;
			}
			case 4: {
				Activity act = state.activity;
				// Looked up in the activity's whole layout; if it has no such view, the click is
				// ignored.
				android.view.View privacyToggle = act.findViewById(R.id.btn_toggle_privacy_mode);
				if (privacyToggle != null) privacyToggle.performClick();
				break;
			}
			case 5: {
				state.glossaryExpanded = !state.glossaryExpanded;
				// Flipping the flag alone changes nothing on screen, so the panel is refreshed
				// with the new value.
				state.refresh();
				break;
			}
			case 6: {
				Activity act = state.activity;
				Intent intent = new Intent(act, NetworkListActivity.class);
				act.startActivity(intent);
				break;
			}
			default: {
				Activity act = state.activity;
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				try { act.startActivity(intent); }
				catch (android.content.ActivityNotFoundException | SecurityException ignored) {}
				break;
			}
		}
	}
}
