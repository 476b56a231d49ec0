/*
 * Handles dialog clicks for three jobs chosen by kind. Kind 0 applies the app language picked from
 * PrefsHelper.languages, kind 1 opens the USB profile edit dialog, and any other kind requests
 * permission revocation and then clears all app data. Each branch casts target, so it must be an
 * Activity, a UsbProfileDialogs or a SettingsActivity to match.
 */
package app.syrivia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.LocaleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.LocaleList;

import de.elvinex.syrivia.SyriViaUsbReceiver;
import de.elvinex.syrivia.SyriViaWidget;
import de.elvinex.syrivia.SettingsActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The languages argument is not stored; clicks index the static PrefsHelper.languages, so the
     * dialog must list its items in that array's order.
     */
    public DialogClickListener(final LanguageOption[] languages, final Activity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public DialogClickListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Object target;
        switch (kind) {
            case 0:
                target = this.target;
                final LanguageOption[] languages = PrefsHelper.languages;
                dialog.dismiss();
                final String tag = languages[which].tag.trim();
                // An empty tag clears the per-app locale so the system language applies. From API
                // 33 the locale goes to LocaleManager and the stored preference is blanked; older
                // versions keep the tag in preferences and recreate the activity to apply it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    final LocaleManager lm = ((Activity)target).getSystemService(LocaleManager.class);
                    if (lm != null) {
                        if (tag.isEmpty()) lm.setApplicationLocales(LocaleList.getEmptyLocaleList());
                        else lm.setApplicationLocales(LocaleList.forLanguageTags(tag));
                        PrefsHelper.setAppLanguage(((Activity)target), "");
                    }
                } else {
                    PrefsHelper.setAppLanguage(((Activity)target), tag);
                    ((Activity)target).recreate();
                }
                // Widgets, endpoint and USB notification are refreshed in both branches so their
                // text picks up the new language.
                SyriViaWidget.refreshAllWidgets(((Activity)target), true);
                EndpointCoordinator.refresh(((Activity)target));
                SyriViaUsbReceiver.refreshNotification(((Activity)target));
                break;
            case 1:
                target = this.target;
                ((UsbProfileDialogs) target).showEditDialog(null, null, null, null, null);
                break;
            default:
                target = this.target;
                try {
                    // Revocation takes effect only when the process dies, so it is requested
                    // before clearApplicationUserData, which wipes the data and kills the app;
                    // failures are swallowed so the clearing still runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionRevoker.revokeNotificationPermission(((SettingsActivity)target));
                        PermissionRevoker.revokeFineLocation(((SettingsActivity)target));
                        PermissionRevoker.revokeCoarseLocation(((SettingsActivity)target));
                    }
                } catch (Exception ignored) {
                }
                final ActivityManager am = (ActivityManager) ((SettingsActivity)target).getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    am.clearApplicationUserData();
                }
                break;
        }
    }

    public final int kind;
    public final Object target;
}
