package app.syrivia;

import android.view.View;
import android.widget.Switch;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.WarningsActivity;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * One listener serves three click actions, chosen by action. Case 0 dismisses warnings on
 * MainActivity, and 1 opens network details or a group dialog. Any other value mutes a warning
 * from a Switch. The targets are cast per case.
 */
public final class ActionClickListener implements View.OnClickListener {
	public ActionClickListener(Object target, Object payload, Object extra, int action) {
		this.action = action;
		this.target = target;
		this.payload = payload;
		this.extra = extra;
	}

	@Override
	public final void onClick(View view) {
		switch (this.action) {
			case 0: {
				final MainActivity act = (MainActivity) this.target;
				final MenuSection kind = (MenuSection) this.payload;
				final SettingsModel model = (SettingsModel) this.extra;
				boolean saved;
				// The load, change and save of the preferences JSON happen under prefsLock, so
				// concurrent writers do not lose updates.
				synchronized (KeepAliveHelper.prefsLock) {
					SettingsModel current = KeepAliveHelper.loadWarningState(act);
					saved = false;
					JSONObject json = KeepAliveHelper.load(act.getSharedPreferences("syrivia_prefs", 0));
					EnumSet dismissed = model.filterByKind(kind);
					// Only warnings that are still active can be recorded as dismissed.
					dismissed.retainAll((Set) current.enabledFeatures);
					dismissed.removeIf(new ExcludeMatchingFilter(model, current));
					// The card showed only the warnings not dismissed yet, so the earlier dismissals
					// of the section are kept.
					dismissed.addAll(KeepAliveHelper.parseFeatures(json.optString(kind.name() + "_dismissed"), kind, false));
					// A FORCE dismissal only counts for the episode it was shown in.
					if (kind != MenuSection.FORCE || ((String) model.learn).equals((String) current.learn)) {
						KeepAliveHelper.putJsonValue(json, kind.name() + "_dismissed", KeepAliveHelper.joinWarningNames(dismissed));
						if (kind == MenuSection.FORCE) {
							KeepAliveHelper.putJsonValue(json, "force_dismissed_episode", (String) model.learn);
						}
						saved = KeepAliveHelper.save(act.getSharedPreferences("syrivia_prefs", 0), json);
					}
				}
				// The card is re-rendered only after a save. A FORCE card from another episode
				// leaves the screen unchanged.
				if (saved) {
					act.activeSection = kind;
					act.shownSettings = model;
					act.renderWarningCard();
					MainActivity.focusFeedback(act.findViewById(R.id.warning_feedback_text));
					act.refreshWarnings();
				}
				return;
			}
			case 1: {
				final NetworkListPanel panel = (NetworkListPanel) this.target;
				final NetworkEntry entry = (NetworkEntry) this.payload;
				if (entry != null) {
					panel.showNetworkDetails(entry);
					return;
				}
				// Without profile details, the extra must be a CurrentNetwork whose title
				// opens the group dialog.
				panel.showGroupDialog(((CurrentNetwork) this.extra).ssid, null);
				return;
			}
			default: {
				final WarningsActivity wa = (WarningsActivity) this.target;
				final Switch sw = (Switch) this.extra;
				final MenuFeature type = (MenuFeature) this.payload;
				boolean muted = sw.isChecked();
				KeepAliveHelper.setWarningMuted(wa, type, muted);
				wa.changedMode = type.mode;
				wa.modeChanged = true;
				wa.renderWarnings();
				return;
			}
		}
	}

	public final Object target;
	public final Object payload;
	public final Object extra;
	public final int action;
}
