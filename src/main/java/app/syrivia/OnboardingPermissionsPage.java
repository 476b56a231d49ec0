/*
 * Renders the onboarding step that reports up to five permission states, each as a panel with a
 * badge: secure-settings write access, notifications (only where PrefsHelper requires it), fine
 * location, background location and battery-optimization exemption. rebuildPanels clears the
 * container and rebuilds every panel from live checks. buildViews calls it first, and permission
 * results and resume call it again once rendered is set. Each rebuild compares badge texts with
 * the previous render to announce changes, then focuses the panel named by focusKey. getSummary
 * counts missing core permissions independently of the panels.
 */
package app.syrivia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// The permissions page: one panel per permission, each with a state badge
// whose text is also spoken, so status is not conveyed by colour alone.
public final class OnboardingPermissionsPage extends OnboardingPage {
    /**
     * Set in onClick; every builder below reads it, so none of them may run before the page is
     * inflated.
     */
    public OnboardingActivity activity;
    /**
     * Key of the panel to focus after each render, such as "location". A key with no panel in the
     * current render, like "notifications" where that panel is not required, is ignored.
     */
    public String focusKey;
    /**
     * Every panel is added to this group, and rebuildPanels empties it at the start of each
     * render.
     */
    public ViewGroup container;
    /**
     * Decides whether the system panel draws its extra commands and troubleshooting section. It
     * lives on the page rather than in views, so it survives rebuilds.
     */
    public boolean multiDeviceExpanded;
    // Last rendered badge text per panel, kept across re-renders so a state
    // change can be announced.
    public final HashMap<String, String> lastPanelStates = new HashMap<>();
    // Set once the panels were built; lifecycle callbacks only re-render after that.
    public boolean rendered;

    public OnboardingPermissionsPage() {
        super(3, R.string.onboarding_permissions_title, R.string.onboarding_permissions_question);
    }

    @Override
    public void buildViews(OnboardingActivity activity, ViewGroup container) {
        // Both fields must be set before rebuildPanels, since every builder reads them.
        this.activity = activity;
        this.container = container;
        rebuildPanels();
    }

    /**
     * Before onClick the activity and container are null, so the rebuild waits until the panels
     * have been built once.
     */
    @Override
    public void onPermissionResult() {
        if (rendered) rebuildPanels();
    }

    @Override
    public void onResume(OnboardingActivity activity) {
        // Re-render every status the user may have changed outside the app.
        if (rendered) rebuildPanels();
        // The service refresh runs on every resume, even before the first render.
        SyriViaService.refresh(activity);
    }

    @Override
    public void setFocusKey(String query) {
        focusKey = query;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public void commitChoice(Context appContext) {
        // Nothing to apply on this page.
    }

    @Override
    public String getSummary(OnboardingActivity activity) {
        int missing = 0;
        if (activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) missing++;
        if (PrefsHelper.isNotificationPermissionMissing(activity)) missing++;
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) missing++;
        return missing == 0
                ? activity.getString(R.string.onboarding_permissions_summary_done)
                : activity.getString(R.string.onboarding_permissions_summary_missing, missing);
    }

    public final TextView createBodyText(String text) {
        return ActivityUtils.createTextView(activity, text, 14, R.color.night_text, 8);
    }

    /**
     * Builds a full-width button with a 48 dp minimum height and a 12 dp top margin. primary
     * selects both the background drawable and the text colour.
     */
    public final Button createButton(String label, boolean primary, View.OnClickListener listener) {
        Context ctx = activity;
        Button b = new Button(ctx);
        b.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn_secondary);
        b.setMinHeight(ActivityUtils.dpToPx(ctx, 48));
        b.setPadding(ActivityUtils.dpToPx(ctx, 16), ActivityUtils.dpToPx(ctx, 8), ActivityUtils.dpToPx(ctx, 16), ActivityUtils.dpToPx(ctx, 8));
        b.setTextColor(ctx.getColor(primary ? R.color.title_yellow : R.color.text_yellow));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setAllCaps(false);
        b.setText(label);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ActivityUtils.dpToPx(ctx, 12);
        b.setLayoutParams(lp);
        return b;
    }

    public final TextView createSubheading(String text) {
        TextView v = ActivityUtils.createTextView(activity, text, 13, R.color.night_text, 12);
        v.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return v;
    }

    public final TextView createMutedText(String text) {
        return ActivityUtils.createTextView(activity, text, 13, R.color.night_muted, 8);
    }

    public final void rebuildPanels() {
        // Set first so later lifecycle callbacks re-render. removeAllViews makes each call a full
        // rebuild. panels maps each key to its view for focusing, and panelTitles maps each key to
        // its badge text, not its title.
        rendered = true;
        container.removeAllViews();
        HashMap<String, String> panelTitles = new HashMap<>();
        boolean keepAliveOn = PrefsHelper.isKeepAliveEnabled(activity);
        boolean forceActive = AppStateUtils.isForceActive(activity);
        HashMap<String, View> panels = new HashMap<>();
        boolean systemGranted = activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        LinearLayout sysPanel = addPanel(panels, panelTitles, "system", R.string.onboarding_perm_system_title,
                systemGranted ? STATE_OK : STATE_MISSING);
        if (!systemGranted) {
            // Once granted, the panel shows only its header.
            sysPanel.addView(createBodyText(activity.getString(R.string.onboarding_perm_system_body)));
            // The command is built from the package name, and the same string goes to the copy
            // button's listener.
            String cmd = activity.getString(R.string.setup_command, activity.getPackageName());
            TextView cmdView = ActivityUtils.createTextView(activity, cmd, 13, R.color.text_yellow, 4);
            cmdView.setTypeface(Typeface.MONOSPACE);
            // Selectable so the command can also be copied by hand.
            cmdView.setTextIsSelectable(true);
            sysPanel.addView(cmdView);
            sysPanel.addView(createButton(activity.getString(R.string.onboarding_copy_command), false, new MultiActionClickListener(this, cmd, 5)));
            sysPanel.addView(createButton(activity.getString(R.string.setup_refresh), false, new OnboardingPermissionsClickListener(this, 4)));
            // The multi-device and troubleshooting section is collapsed by default.
            TextView reviewToggle = createBodyText(activity.getString(R.string.onboarding_perm_system_more)
                    + (multiDeviceExpanded ? "  \u25b4" : "  \u25be"));
            reviewToggle.setTextColor(activity.getColor(R.color.text_yellow));
            reviewToggle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            reviewToggle.setMinHeight(ActivityUtils.dpToPx(activity, 48));
            reviewToggle.setGravity(Gravity.CENTER_VERTICAL);
            reviewToggle.setClickable(true);
            reviewToggle.setFocusable(true);
            reviewToggle.setStateDescription(activity.getString(multiDeviceExpanded
                    ? R.string.card_state_expanded : R.string.card_state_collapsed));
            reviewToggle.setOnClickListener(new OnboardingPermissionsClickListener(this, 5));
            sysPanel.addView(reviewToggle);
            if (multiDeviceExpanded) {
                sysPanel.addView(createBodyText(activity.getString(R.string.setup_body)));
                sysPanel.addView(createSubheading(activity.getString(R.string.setup_multi_device_label)));
                String multiCmd = activity.getString(R.string.setup_command_multi, activity.getPackageName());
                TextView multiCmdView = ActivityUtils.createTextView(activity, multiCmd, 13, R.color.text_yellow, 4);
                multiCmdView.setTypeface(Typeface.MONOSPACE);
                multiCmdView.setTextIsSelectable(true);
                sysPanel.addView(multiCmdView);
                sysPanel.addView(createMutedText(activity.getString(R.string.setup_multi_device_hint)));
                // Troubleshooting guide
                sysPanel.addView(createSubheading(activity.getString(R.string.setup_state_offline_title)));
                sysPanel.addView(createBodyText(activity.getString(R.string.setup_state_offline_body)));
                sysPanel.addView(createSubheading(activity.getString(R.string.setup_state_unauthorized_title)));
                sysPanel.addView(createBodyText(activity.getString(R.string.setup_state_unauthorized_body)));
            }
        }

        // Where notifications are not required, no "notifications" key is recorded, so there is
        // nothing to announce or focus for it.
        if (PrefsHelper.isPostNotificationsRequired()) {
            boolean notificationsMissing = PrefsHelper.isNotificationPermissionMissing(activity);
            LinearLayout notificationsPanel = addPanel(panels, panelTitles, "notifications",
                    R.string.notification_permission_panel_title, notificationsMissing ? STATE_MISSING : STATE_OK);
            if (notificationsMissing) {
                notificationsPanel.addView(createBodyText(activity.getString(R.string.notification_permission_panel_body)));
                // A state value of 2 switches the label to the settings-button text, and any other
                // value uses the request label. Both buttons use listener mode 0.
                int notificationState = PrefsHelper.getNotificationPermissionState(activity);
                notificationsPanel.addView(createButton(activity.getString(
                        notificationState == 2
                                ? R.string.notification_permission_settings_button
                                : R.string.notification_permission_request_button), true, new OnboardingPermissionsClickListener(this, 0)));
            }
        }

        boolean locationGranted = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LinearLayout locPanel = addPanel(panels, panelTitles, "location", R.string.onboarding_perm_location_title,
                locationGranted ? STATE_OK : STATE_MISSING);
        if (!locationGranted) {
            locPanel.addView(createBodyText(activity.getString(R.string.onboarding_perm_location_body)));
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so the stored "asked" flags tell the two apart. Never
            // asked gives the grant label. Asked with rationale true also gives the grant label.
            // Asked with rationale false gives the settings label. Either stored flag counts as
            // asked.
            boolean locationAsked = activity.getPreferences(Context.MODE_PRIVATE)
                    .getBoolean("networks_location_requested", false)
                    || activity.getSharedPreferences("syrivia_permission_asks",
                            Context.MODE_PRIVATE).getBoolean("location_asked", false);
            boolean rationale = activity.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            locPanel.addView(createButton(activity.getString(
                    locationAsked && !rationale
                            ? R.string.location_permission_settings_button
                            : R.string.location_permission_panel_grant_button),
                    true, new OnboardingPermissionsClickListener(this, 1)));
        }
        // The force note is added whether or not location is granted.
        if (forceActive) locPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_force_note)));

        boolean bgLocGranted = KeepAliveHelper.hasBackgroundLocation(activity);
        // This panel never shows as missing. Granted gives OK. Otherwise keep-alive on gives
        // recommended, and keep-alive off gives optional, with only the keep-alive note and no
        // button.
        int bgTone = bgLocGranted ? STATE_OK : (keepAliveOn ? STATE_RECOMMENDED : STATE_OPTIONAL);
        LinearLayout bgPanel = addPanel(panels, panelTitles, "background_location",
                R.string.onboarding_perm_background_title, bgTone);
        if (!bgLocGranted) {
            if (!keepAliveOn) {
                bgPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_keep_alive_only)));
            } else {
                bgPanel.addView(createBodyText(activity.getString(R.string.onboarding_perm_background_body)));
                // The background-location settings button appears only once foreground location is
                // granted; until then a blocked note shows instead.
                if (locationGranted) {
                    bgPanel.addView(createButton(activity.getString(R.string.location_permission_settings_button),
                            false, new OnboardingPermissionsClickListener(this, 2)));
                } else {
                    bgPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_background_blocked)));
                }
            }
        }
        if (forceActive) bgPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_force_note)));

        // A missing PowerManager or a SecurityException both leave the app counted as not exempt.
        boolean batteryExempt = false;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                batteryExempt = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            } catch (SecurityException ignored) {
            }
        }
        int batteryTone = batteryExempt ? STATE_OK : (keepAliveOn ? STATE_RECOMMENDED : STATE_OPTIONAL);
        LinearLayout batPanel = addPanel(panels, panelTitles, "battery", R.string.onboarding_perm_battery_title, batteryTone);
        if (!batteryExempt) {
            if (!keepAliveOn) {
                batPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_keep_alive_only)));
            } else {
                batPanel.addView(createBodyText(activity.getString(R.string.battery_optimization_body)));
                batPanel.addView(createButton(activity.getString(R.string.battery_optimization_button), false, new OnboardingPermissionsClickListener(this, 3)));
            }
        }
        // The VPN note is added whenever webhook registration is enabled, regardless of exemption.
        if (PrefsHelper.isRegisterWebhookEnabled(activity)) {
            batPanel.addView(createMutedText(activity.getString(R.string.onboarding_perm_battery_vpn_note)));
        }

        // Announce badge changes since the last render to screen readers.
        HashMap<String, String> oldStates = lastPanelStates;
        ArrayList<String> changes = null;
        // Only keys present in both renders are compared, so a panel that newly appears or
        // disappears is not announced. Example: location going from the missing badge to the done
        // badge announces "location title: done text". HashMap order makes the order of several
        // announcements unspecified.
        for (Map.Entry<String, String> entry : panelTitles.entrySet()) {
            String before = oldStates.get(entry.getKey());
            if (before != null && !before.equals(entry.getValue())) {
                String key = entry.getKey();
                int titleRes = switch (key) {
                    case "system" -> R.string.onboarding_perm_system_title;
                    case "background_location" -> R.string.onboarding_perm_background_title;
                    case "notifications" -> R.string.notification_permission_panel_title;
                    case "location" -> R.string.onboarding_perm_location_title;
                    // "battery" is the only other key passed to addPanel in this method.
                    default -> R.string.onboarding_perm_battery_title;
                };
                if (changes == null) changes = new ArrayList<>();
                changes.add(activity.getString(titleRes) + ": " + entry.getValue());
            }
        }
        if (changes != null) {
            for (String line : changes) container.announceForAccessibility(line);
        }
        // The old map is replaced even when nothing changed, so the next render compares against
        // this one.
        oldStates.clear();
        oldStates.putAll(panelTitles);

        // focusKey is not cleared here, so the focus request and posted ViewAction repeat on every
        // rebuild while it is set. The post runs the action after the current layout pass.
        View anchor = focusKey == null ? null : panels.get(focusKey);
        if (anchor != null) {
            anchor.setFocusable(true);
            anchor.setFocusableInTouchMode(true);
            anchor.requestFocus();
            anchor.post(new ViewAction(anchor, 1));
        }
    }

    /**
     * Badge states accepted by addPanel; any other value makes its switches throw.
     */
    static final int STATE_OK = 1, STATE_MISSING = 2, STATE_RECOMMENDED = 3, STATE_OPTIONAL = 4;

    /**
     * Builds one panel with a title row, appends it to the container, and records the key's view
     * and badge text. Callers then add body views to the returned panel, so panels appear in the
     * order they are added.
     */
    public final LinearLayout addPanel(HashMap<String, View> panels, HashMap<String, String> panelTitles,
            String key, int titleRes, int state) {
        Context ctx = activity;
        int badgeTextRes = switch (state) {
            case STATE_OK -> R.string.onboarding_badge_done;
            case STATE_MISSING -> R.string.onboarding_badge_missing;
            case STATE_RECOMMENDED -> R.string.onboarding_badge_recommended;
            case STATE_OPTIONAL -> R.string.onboarding_badge_optional;
            default -> throw new NullPointerException();
        };
        String badgeText = ctx.getString(badgeTextRes);
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_panel);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = ActivityUtils.dpToPx(ctx, 8);
        panel.setLayoutParams(plp);

        String title = ctx.getString(titleRes);
        TextView titleView = ActivityUtils.createTextView(ctx, title, 16, R.color.night_text, 0);
        titleView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // Screen reader users can jump between panels by heading.
        titleView.setAccessibilityHeading(true);
        // Screen readers hear the title and badge together, for example "title, done text".
        titleView.setContentDescription(title + ", " + badgeText);

        TextView badge = new TextView(ctx);
        badge.setText(badgeText);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        badge.setPadding(ActivityUtils.dpToPx(ctx, 6), ActivityUtils.dpToPx(ctx, 2),
                ActivityUtils.dpToPx(ctx, 6), ActivityUtils.dpToPx(ctx, 2));
        badge.setBackgroundResource(switch (state) {
            case STATE_OK -> R.drawable.bg_badge_ok;
            case STATE_MISSING -> R.drawable.bg_badge_warn;
            case STATE_RECOMMENDED, STATE_OPTIONAL -> R.drawable.bg_badge_neutral;
            default -> throw new NullPointerException();
        });
        badge.setTextColor(ctx.getColor(switch (state) {
            case STATE_OK -> R.color.status_ok_green;
            case STATE_MISSING -> R.color.text_yellow;
            case STATE_RECOMMENDED, STATE_OPTIONAL -> R.color.night_muted;
            default -> throw new NullPointerException();
        }));
        // The title's content description already speaks the badge text.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Badge wraps under the title at large font or narrow width.
        boolean stackedLayout = ctx.getResources().getConfiguration().fontScale >= 1.3f
                || ctx.getResources().getConfiguration().screenWidthDp < 360;
        LinearLayout titleRow = new LinearLayout(ctx);
        if (stackedLayout) {
            titleRow.setOrientation(LinearLayout.VERTICAL);
            titleRow.addView(titleView);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.topMargin = ActivityUtils.dpToPx(ctx, 4);
            titleRow.addView(badge, blp);
        } else {
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 gives the title all leftover space, so a long title wraps
            // instead of pushing the badge off the row.
            titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.setMarginStart(ActivityUtils.dpToPx(ctx, 8));
            titleRow.addView(badge, blp);
        }
        panel.addView(titleRow);
        container.addView(panel);
        panels.put(key, panel);
        panelTitles.put(key, badgeText);
        return panel;
    }
}
