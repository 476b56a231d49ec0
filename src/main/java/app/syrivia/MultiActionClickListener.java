/*
 * Dispatches view clicks by action code to an owner and a payload whose types depend on that code.
 * The owners are network settings and list panels, an onboarding permissions page, a details view
 * with its toggle label, and the warnings screen. Each case casts both objects, so the pair given
 * at construction must match the action or the click throws ClassCastException.
 */
package app.syrivia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;
import de.elvinex.syrivia.WarningsActivity;

import java.util.HashSet;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object payload;

    public MultiActionClickListener(Object owner, Object payload, int action) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        Object owner = this.owner;
        switch (this.action) {
            case 0:
                NetworkSettingsPanel settingsPanel = (NetworkSettingsPanel) owner;
                SettingsActivity settings = (SettingsActivity) payload;
                // With background location already granted the button opens the app's settings
                // page; otherwise the explanation dialog comes first.
                if (KeepAliveHelper.hasBackgroundLocation(settings)) {
                    KeepAliveHelper.openAppSettings(settings);
                } else {
                    settingsPanel.showBackgroundLocationDialog();
                }

                return;
            case 1:
                NetworkGroup section = (NetworkGroup) payload;
                ((NetworkListPanel) owner).showGroupDialog(section.name, section);
                return;
            case 2:
                ((NetworkListPanel) owner).showNetworkDetails((NetworkEntry) payload);
                return;
            case 3:
                ((NetworkListPanel) owner).dismissDialog();
                // Dismiss runs first so the follow-up starts with no dialog open; a null payload
                // only closes.
                Runnable afterDismiss = (Runnable) payload;
                if (afterDismiss != null) {
                    afterDismiss.run();
                }

                return;
            case 4:
                NetworkListPanel listPanel = (NetworkListPanel) owner;
                HashSet expandedGroups = listPanel.expandedGroups;
                String group = (String) payload;
                // Toggle the group between expanded and collapsed
                if (!expandedGroups.remove(group)) {
                    expandedGroups.add(group);
                }

                // Rebuilds the list so it reflects the changed expanded set.
                listPanel.refresh();
                return;
            case 5:
                String text = (String) payload;
                OnboardingPermissionsPage page = (OnboardingPermissionsPage) owner;
                try {
                    ClipboardManager clipboard = page.activity.getSystemService(ClipboardManager.class);
                    // Thrown into the catch below so a missing clipboard ends in the same failure
                    // toast.
                    if (clipboard == null) {
                        throw new IllegalStateException("Clipboard unavailable");
                    }

                    clipboard.setPrimaryClip(ClipData.newPlainText(page.activity.getString(R.string.onboarding_perm_system_title), text));
                    // Android 13 (API 33) and later show their own clipboard confirmation, so this
                    // toast is limited to API 32 and below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        Toast.makeText(page.activity, R.string.onboarding_copy_done, Toast.LENGTH_SHORT).show();
                    }
                } catch (RuntimeException e) {
                    Toast.makeText(page.activity, R.string.feedback_copy_failed, Toast.LENGTH_LONG).show();
                }

                return;
            case 6:
                View details = (View) owner;
                // State is read from the view itself, so the label follows visibility: visible
                // becomes GONE with the show label, hidden becomes VISIBLE with the hide label.
                boolean wasVisible = details.getVisibility() == View.VISIBLE;
                details.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
                ((TextView) payload).setText(wasVisible ? R.string.onboarding_customize_show : R.string.onboarding_customize_hide);
                return;
            default:
                WarningsActivity warnings = (WarningsActivity) owner;
                MenuFeature warning = (MenuFeature) payload;
                // Records the opened warning's id and a flag on the activity before starting the
                // intent built for that warning.
                warnings.openedWarningId = warning.id;
                warnings.openedWarning = true;
                warnings.startActivity(KeepAliveHelper.createIntent(warnings, warning));
                return;
        }
    }
}
