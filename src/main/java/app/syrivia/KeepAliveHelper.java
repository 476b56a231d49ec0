/*
 * Provides the static helpers that the screens and the service share, all backed by the app
 * preferences. Each blocklist write copies the stored string set, edits the copy and writes it
 * under the class lock, so concurrent writers do not lose entries. loadWarningState works out the
 * active warnings from permissions and settings, merges them with the stored dismissals and mutes,
 * and drops dismissals that no longer apply. setWarningMuted writes under the same prefsLock.
 * Notification 1 comes from one shared builder in three variants: endpoint found, searching and
 * waiting.
 */
package app.syrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SettingsActivity;
import de.elvinex.syrivia.SyriViaReceiver;
import de.elvinex.syrivia.SyriViaService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keep-alive helpers shared by the screens and the service: the blocklist of access points and
 * network names, the warning state with its dismissals and mutes, the status notification (id 1),
 * the connectivity states shown and reported, and a few screen helpers. Everything is kept in
 * syrivia_prefs.
 */
public abstract class KeepAliveHelper {

    /**
     * Guards every read-modify-write of the warning state, which the force fingerprint joins, so
     * that concurrent writers do not lose updates.
     */
    public static final Object prefsLock = new Object();

    // ──────────────────────────── blocklist ────────────────────────────

    /** The stored form of a BSSID: trimmed and lower-cased, or null for a placeholder. */
    public static String normalizeBssid(String bssid) {
        if (bssid == null) return null;
        String trimmed = bssid.trim();
        // WifiNetworkInfo's BSSID check runs on the trimmed text, before lower-casing, and
        // whatever it rejects is stored nowhere.
        if (!new WifiNetworkInfo(null, trimmed, null).hasValidBssid()) return null;
        // Locale.ROOT makes lower-casing the same in every device language, so " AA:BB:CC:DD:EE:FF
        // " and "aa:bb:cc:dd:ee:ff" map to one key.
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /** The block entry of a normalized BSSID: the BSSID, its SSID at block time and its custom name. */
    public static BlockedBssid loadBlockedBssid(SharedPreferences prefs, String bssid) {
        // Both lookups use the BSSID as the key suffix, so the caller must pass the normalized
        // form or both names come back null.
        return new BlockedBssid(bssid, prefs.getString("blocked_bssid_ssid_" + bssid, null),
                prefs.getString("blocked_bssid_name_" + bssid, null));
    }

    /**
     * Returns 1 when newly blocked, 2 when it already was, and 6 when the BSSID is unusable or the
     * write failed. A custom name given earlier is kept.
     */
    public static int blockBssid(Context context, String bssid, String ssid) {
        String key = normalizeBssid(bssid);
        if (key == null) return 6;
        // The class lock serializes this copy-and-write of the set with removeFromStringSet.
        synchronized (KeepAliveHelper.class) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            Set<String> blocked = new HashSet<>(prefs.getStringSet("blocked_bssids", Collections.emptySet()));
            // add returns false for a BSSID that is already listed, which gives result 2; the set
            // is written again either way.
            boolean added = blocked.add(key);
            SharedPreferences.Editor editor = prefs.edit().putStringSet("blocked_bssids", blocked);
            // An unusable name such as the platform placeholder is not stored, and an SSID stored
            // by an earlier block is then left as it was.
            if (isUsableName(ssid)) {
                editor.putString("blocked_bssid_ssid_" + key, ssid);
            }
            // commit, so that a failed write is reported as 6.
            return editor.commit() ? (added ? 1 : 2) : 6;
        }
    }

    /** Blocks a network name; the same results as blockBssid. */
    public static int blockSsid(Context context, String ssid) {
        // The name is stored as given, without trimming, so it matches only an exactly equal SSID
        // in isNameBlocked.
        if (!isUsableName(ssid)) return 6;
        synchronized (KeepAliveHelper.class) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            Set<String> blocked = new HashSet<>(prefs.getStringSet("blocked_ssids", Collections.emptySet()));
            boolean added = blocked.add(ssid);
            return prefs.edit().putStringSet("blocked_ssids", blocked).commit() ? (added ? 1 : 2) : 6;
        }
    }

    /** A null or blank name removes the custom name, which the rename dialog's reset sends. */
    public static void renameBlockedBssid(Context context, String bssid, String name) {
        // The name is stored under the normalized BSSID, the key loadBlockedBssid reads, and an
        // unusable BSSID changes nothing.
        String key = normalizeBssid(bssid);
        if (key == null) return;
        SharedPreferences.Editor editor = PrefsHelper.prefs(context).edit();
        if (name == null || name.trim().isEmpty()) {
            editor.remove("blocked_bssid_name_" + key);
        } else {
            // isUsableName is not applied here, so any non-blank text is kept after trimming.
            editor.putString("blocked_bssid_name_" + key, name.trim());
        }
        // Unlike the block methods this uses apply, so a failed write is not reported.
        editor.apply();
    }

    /**
     * Removes a value from a string set, dropping the key once the set is empty, and removes the
     * extra keys with it. Returns true only if the value was in the set.
     */
    public static boolean removeFromStringSet(Context context, String setKey, String value, String... extraKeys) {
        synchronized (KeepAliveHelper.class) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            // The set returned by the preferences must not be changed, so a copy is edited.
            Set<String> values = new HashSet<>(prefs.getStringSet(setKey, Collections.emptySet()));
            boolean removed = values.remove(value);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the key when the set is empty means a later getStringSet returns the
            // caller's default instead of a stored empty set.
            if (values.isEmpty()) {
                editor.remove(setKey);
            } else {
                editor.putStringSet(setKey, values);
            }
            // The extra keys are removed even when value was not in the set.
            for (String extraKey : extraKeys) {
                editor.remove(extraKey);
            }
            editor.apply();
            // The method returns before the background write ends, so the result only tells
            // whether the value was present.
            return removed;
        }
    }

    /** A name that can be shown and matched: not blank, not the platform placeholder, printable. */
    public static boolean isUsableName(String name) {
        // PrintableCharPredicate is applied to every code point, so a single failing character
        // rejects the whole name.
        return name != null && !name.trim().isEmpty() && !"<unknown ssid>".equals(name)
                && name.codePoints().allMatch(new PrintableCharPredicate());
    }

    public static boolean isNameBlocked(Context context, String name) {
        // The comparison is exact, with no trimming or case folding, unlike the BSSID checks.
        return name != null && PrefsHelper.prefs(context)
                .getStringSet("blocked_ssids", Collections.emptySet()).contains(name);
    }

    public static boolean isApBlocked(Context context, String bssid) {
        // The BSSID is normalized the same way blockBssid stored it, so case and surrounding
        // spaces do not matter.
        String key = normalizeBssid(bssid);
        return key != null && PrefsHelper.prefs(context)
                .getStringSet("blocked_bssids", Collections.emptySet()).contains(key);
    }

    public static boolean isBlocked(Context context, String bssid, String ssid) {
        // A blocked access point alone is enough; the name is consulted only when it is usable.
        return isApBlocked(context, bssid) || (isUsableName(ssid) && isNameBlocked(context, ssid));
    }

    /** The BSSID is in the trusted list. */
    public static boolean isNetworkListed(Context context, String bssid) {
        return BackgroundPermissions.findByBssid(BackgroundPermissions.loadTrustedNetworks(context), bssid) != null;
    }

    // ──────────────────────────── warning state ────────────────────────────

    /**
     * The stored warning state: one JSON object with "<SECTION>_dismissed" and "muted" (comma-joined
     * MenuFeature names) and "force_dismissed_episode". Never null.
     */
    public static JSONObject load(SharedPreferences prefs) {
        // A missing key also falls through to the empty object.
        String raw = prefs.getString("warning_state", null);
        if (raw != null) {
            try {
                return new JSONObject(raw);
            } catch (JSONException e) {
                // An unreadable state counts as empty, so every warning shows again.
            }
        }
        return new JSONObject();
    }

    /** Returns the result of commit, so callers change the screen only after a stored change. */
    public static boolean save(SharedPreferences prefs, JSONObject state) {
        // commit writes synchronously, so the calling thread waits for the disk write.
        return prefs.edit().putString("warning_state", state.toString()).commit();
    }

    public static void putJsonValue(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Only a null key is refused, and every caller passes a fixed one.
        }
    }

    public static String joinWarningNames(Set<MenuFeature> features) {
        StringBuilder names = new StringBuilder();
        for (MenuFeature feature : features) {
            // Names are joined with commas and no spaces in the set's iteration order, which for
            // an EnumSet is the declaration order.
            if (names.length() > 0) names.append(',');
            names.append(feature.name());
        }
        return names.toString();
    }

    /**
     * Reads comma-joined warning names, skipping unknown ones. A null section accepts every
     * section; listedOnly keeps only warnings that can be muted.
     */
    public static EnumSet<MenuFeature> parseFeatures(String raw, MenuSection section, boolean listedOnly) {
        EnumSet<MenuFeature> features = EnumSet.noneOf(MenuFeature.class);
        // optString returns "" for a missing key, which splits into one empty name that matches no
        // feature, so the result is also empty.
        if (raw == null) return features;
        for (String name : raw.split(",")) {
            // Each name is compared with every feature, and a name that fails the section or
            // listed test is dropped without notice.
            for (MenuFeature feature : MenuFeature.values()) {
                if (feature.name().equals(name.trim()) && (section == null || feature.section == section)
                        && (!listedOnly || feature.listed)) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    /**
     * Evaluates the warnings and returns them with what the user hid. The model holds the active
     * warnings, the hidden ones (dismissed or muted), the muted ones, the force episode and a detail
     * per active warning. A dismissal lasts while its warning stays active, and a force dismissal
     * only for its episode, so the stored dismissals that no longer hold are dropped here.
     */
    public static SettingsModel loadWarningState(Context context) {
        synchronized (prefsLock) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            EnumMap<MenuFeature, String> details = new EnumMap<>(MenuFeature.class);
            // The setting is read once, so every check in this pass sees the same keep-alive
            // value.
            boolean keepAlive = PrefsHelper.isKeepAliveEnabled(context);
            if (!ServiceStateHelper.hasWriteSecureSettings(context)) {
                details.put(MenuFeature.SYSTEM_PERMISSION, "");
            }
            EnumSet<SettingFlag> flags = ActivityUtils.warningSet(context);
            String episode = "";
            if (flags.contains(SettingFlag.FORCE_MODE)) {
                // The episode is the activation count as text, for example "3" after the third
                // activation, and it becomes the force warning's detail.
                episode = String.valueOf(prefs.getLong("force_fingerprint", 0L));
                details.put(MenuFeature.FORCE_MODE, episode);
            }
            if (flags.contains(SettingFlag.PROTECTION_ALL_WIFI)) {
                details.put(MenuFeature.PROTECTION_ALL_WIFI, "");
            }
            if (flags.contains(SettingFlag.NOTIFICATION_DETAILS)) {
                details.put(MenuFeature.NOTIFICATION_DETAILS, "");
            }
            if (flags.contains(SettingFlag.WEBHOOK_CLEARTEXT)) {
                // Another cleartext URL is another warning.
                details.put(MenuFeature.WEBHOOK_CLEARTEXT, PrefsHelper.getRegisterWebhookUrl(context));
            }
            if (keepAlive && ServiceStateHelper.isDisabledByUser(context)) {
                details.put(MenuFeature.KEEP_ALIVE_PAUSED, "");
            }
            if (PrefsHelper.isNotificationPermissionMissing(context)) {
                details.put(MenuFeature.NOTIFICATIONS_BLOCKED, "");
            }
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                details.put(MenuFeature.LOCATION_MISSING, "");
            }
            // Background location and the battery exemption only matter while keep-alive works in
            // the background.
            if (keepAlive && !hasBackgroundLocation(context)) {
                details.put(MenuFeature.BACKGROUND_LOCATION_MISSING, "");
            }
            PowerManager power = context.getSystemService(PowerManager.class);
            // Without a PowerManager the battery warning stays off rather than on.
            if (keepAlive && power != null && !power.isIgnoringBatteryOptimizations(context.getPackageName())) {
                details.put(MenuFeature.BATTERY_RESTRICTED, "");
            }

            JSONObject state = load(prefs);
            // Only listed features count as muted here; an unlisted name stays in the stored
            // string until the next setWarningMuted rewrites it.
            EnumSet<MenuFeature> muted = parseFeatures(state.optString("muted"), null, true);
            // EnumSet.copyOf of an EnumSet works even when that set is empty.
            EnumSet<MenuFeature> hidden = EnumSet.copyOf(muted);
            boolean changed = false;
            for (MenuSection section : MenuSection.values()) {
                String key = section.name() + "_dismissed";
                EnumSet<MenuFeature> dismissed = parseFeatures(state.optString(key), section, false);
                int stored = dismissed.size();
                // Dismissals of warnings that are no longer active are dropped, so such a warning
                // shows again when it comes back.
                dismissed.retainAll(details.keySet());
                // Example: a force dismissal stored in episode "2" is cleared once a new
                // activation makes the episode "3", or once force is off and the episode is "".
                if (section == MenuSection.FORCE && !episode.equals(state.optString("force_dismissed_episode"))) {
                    dismissed.clear();
                }
                // Comparing sizes is enough, because the set can only shrink, and an unchanged
                // section is not rewritten.
                if (dismissed.size() != stored) {
                    putJsonValue(state, key, joinWarningNames(dismissed));
                    changed = true;
                }
                hidden.addAll(dismissed);
            }
            if (changed) {
                // The result of save is ignored; after a failed write the same pruning simply runs
                // again on the next load.
                save(prefs, state);
            }
            EnumSet<MenuFeature> active = EnumSet.noneOf(MenuFeature.class);
            // noneOf plus addAll is used because EnumSet.copyOf of a plain collection throws when
            // the collection is empty, and details can be empty.
            active.addAll(details.keySet());
            return new SettingsModel(active, hidden, muted, episode, details);
        }
    }

    /** The warning is active in both models with the same detail, so it is the same occurrence. */
    public static boolean sameWarningEpisode(SettingsModel shown, SettingsModel current, MenuFeature feature) {
        // Example: a force warning with detail "3" in both models is the same episode, while "3"
        // against "4" is not, and a warning active in only one model never matches.
        return ((Set) shown.enabledFeatures).contains(feature) && ((Set) current.enabledFeatures).contains(feature)
                && Objects.equals(((Map) shown.descriptions).get(feature), ((Map) current.descriptions).get(feature));
    }

    /** Only listed warnings can be muted; muting another one changes nothing. */
    public static void setWarningMuted(Context context, MenuFeature feature, boolean muted) {
        synchronized (prefsLock) {
            SharedPreferences prefs = PrefsHelper.prefs(context);
            JSONObject state = load(prefs);
            EnumSet<MenuFeature> features = parseFeatures(state.optString("muted"), null, true);
            // Muting adds only listed features and reports whether the set grew, while unmuting
            // removes any feature; an unchanged set is not written.
            boolean changed = muted ? feature.listed && features.add(feature) : features.remove(feature);
            if (changed) {
                putJsonValue(state, "muted", joinWarningNames(features));
                save(prefs, state);
            }
        }
    }

    /**
     * Counts force activations in the caller's editor. A new activation gets a new episode, so
     * the force warning shows again even after the last one was dismissed. The count is kept when
     * force ends, so an episode number is never reused.
     */
    public static SharedPreferences.Editor updateForceFingerprint(SharedPreferences prefs, SharedPreferences.Editor editor,
            String oldState, String newState, boolean activated) {
        // The count rises only when the state changes while activated, so writing the same state
        // again does not start a new episode; example: count 2 and a new active state put 3 into
        // the editor.
        if (activated && newState != null && !newState.equals(oldState)) {
            // The count is read from prefs, not from the editor, so two calls on one editor before
            // it is saved both write the same number.
            editor.putLong("force_fingerprint", prefs.getLong("force_fingerprint", 0L) + 1);
        }
        return editor;
    }

    /** The screen that fixes a warning. */
    public static Intent createIntent(Context context, MenuFeature feature) {
        // Mode 1 opens onboarding through createIntent with 3 and a focus extra, mode 2 the
        // settings screen with the focus name as a true extra, and any other mode the main screen.
        switch (feature.mode) {
            case 1:
                return OnboardingActivity.createIntent(context, 3).putExtra("onboarding_focus_item", feature.focus);
            case 2:
                return new Intent(context, SettingsActivity.class).putExtra(feature.focus, true);
            default:
                // CLEAR_TOP together with SINGLE_TOP reuses a running main screen instead of
                // stacking a new one.
                return new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    /** The setup prompt of the main screen leads to the missing system permission. */
    public static void promptSetup(MainActivity activity) {
        activity.startActivity(createIntent(activity, MenuFeature.SYSTEM_PERMISSION));
    }

    // ──────────────────────────── force mode ────────────────────────────

    public static String forceLevelName(Context context) {
        // Every other mode, including any added later, gets the legacy names text.
        switch (ActivityUtils.currentSecurityMode(context)) {
            case MAXIMUM_SECURITY:
                return context.getString(R.string.force_level_maximum);
            case BALANCED:
                return context.getString(R.string.force_level_balanced);
            case LEGACY_ALL_WIFI:
                return context.getString(R.string.force_level_legacy_all);
            default:
                return context.getString(R.string.force_level_legacy_names);
        }
    }

    /** The force status line, or null while no force is active. */
    public static String getForceNotificationText(Context context) {
        TimedValue force = AppStateUtils.getActiveForce(context);
        if (force == null) return null;
        // The force code is the span, so only span 5 shows the unlimited text.
        return ChoiceKeys.isUnlimited(force.code)
                ? context.getString(R.string.force_status_unlimited)
                : context.getString(R.string.force_status_until, AppStateUtils.formatForceEnd(context, force));
    }

    public static void showForceEndedToast(Context context) {
        Toast.makeText(context, R.string.force_ended_toast, Toast.LENGTH_SHORT).show();
    }

    // ──────────────────────────── status notification (id 1) ────────────────────────────

    public static boolean canPostNotifications(Context context) {
        return !PrefsHelper.isNotificationPermissionMissing(context);
    }

    public static void createEndpointChannel(Context context, NotificationManager manager) {
        // IMPORTANCE_LOW shows the status without sound.
        NotificationChannel channel = new NotificationChannel("syrivia_status",
                context.getString(R.string.status_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.status_channel_desc));
        // Creating an existing channel again only updates its name and description.
        manager.createNotificationChannel(channel);
    }

    /**
     * The endpoint card. The address is shown only with notification details on, and masked in
     * privacy mode. The extra marks the card, so a redraw knows it is still showing.
     */
    public static Notification buildEndpointNotification(int port, Context context, String host) {
        // Texts come from a context set to the app's chosen language instead of the system
        // language.
        Context ctx = PrefsHelper.applyAppLanguageContext(context);
        String text = ctx.getString(R.string.tile_state_connected);
        if (PrefsHelper.isNotificationDetailsEnabled(ctx)) {
            text = EndpointDiscoverer.formatAddress(host, port);
            if (PrefsHelper.isPrivacyModeEnabled(ctx)) {
                text = PrefsHelper.maskHostAndPort(text);
            }
        }
        Notification.Builder builder = statusBuilder(ctx, R.string.widget_text_on, text, false);
        // getExtras returns the builder's own bundle, so the flag goes into the built
        // notification.
        builder.getExtras().putBoolean("de.elvinex.syrivia.EXTRA_ENDPOINT_CARD", true);
        return builder.build();
    }

    /** Shows the endpoint card, or removes notification 1 while the user hides it. */
    public static void refreshKeepAliveNotification(int port, Context context, String host) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without the permission nothing is posted and nothing is cancelled.
        if (manager == null || !canPostNotifications(context)) return;
        // Hiding is only possible while keep-alive is off, because keep-alive runs in the service
        // whose notification this is.
        if (!PrefsHelper.isKeepAliveEnabled(context)
                && PrefsHelper.prefs(context).getBoolean("hide_notification_enabled", false)) {
            manager.cancel(1);
            return;
        }
        createEndpointChannel(PrefsHelper.applyAppLanguageContext(context), manager);
        // Using id 1 replaces whichever of the three cards is showing.
        manager.notify(1, buildEndpointNotification(port, context, host));
    }

    /** Wireless debugging is on and its endpoint is being looked for. */
    public static void showSearchingNotification(Context context) {
        Context ctx = PrefsHelper.applyAppLanguageContext(context);
        post(ctx, statusBuilder(ctx, R.string.widget_text_on, ctx.getString(R.string.tile_state_searching), false).build());
    }

    /** Wireless debugging is off and keep-alive waits to turn it on again. */
    public static void showDisabledNotification(Context context) {
        Context ctx = PrefsHelper.applyAppLanguageContext(context);
        post(ctx, statusBuilder(ctx, R.string.widget_text_off, ctx.getString(R.string.tile_state_keep_alive_waiting), true).build());
    }

    /** Redraws notification 1 from the current state, after a setting it shows has changed. */
    public static void updateNotification(Context context) {
        EndpointInfo endpoint = EndpointCoordinator.currentEndpoint();
        // A found endpoint wins over everything else; then keep-alive off removes the card, and
        // finally the stored ADB state picks searching or waiting.
        if (endpoint.isValid()) {
            refreshKeepAliveNotification(endpoint.port, context, endpoint.address);
        } else if (!PrefsHelper.isKeepAliveEnabled(context)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(1);
        } else if (Boolean.TRUE.equals(ServiceStateHelper.readAdbState(context, "notification"))) {
            showSearchingNotification(context);
        } else {
            showDisabledNotification(context);
        }
    }

    private static void post(Context context, Notification notification) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !canPostNotifications(context)) return;
        createEndpointChannel(context, manager);
        manager.notify(1, notification);
    }

    /**
     * The common part of the three cards: each opens the main screen, and the waiting card also
     * offers to turn wireless debugging on through SyriViaReceiver.
     */
    private static Notification.Builder statusBuilder(Context context, int titleRes, String text, boolean offerEnable) {
        // Request code 1 with FLAG_UPDATE_CURRENT makes every card share one PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from filling in the intent.
        PendingIntent open = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, "syrivia_status")
                .setSmallIcon(offerEnable ? R.drawable.ic_syrivia_disconnected : R.drawable.ic_syrivia)
                .setContentTitle(context.getString(titleRes))
                .setContentText(text)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_STATUS)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (offerEnable) {
            Intent enable = new Intent(context, SyriViaReceiver.class).setAction(SyriViaReceiver.ACTION_ENABLE_ADB);
            // The broadcast uses request code 2, so it does not overwrite the content intent with
            // code 1.
            Notification.Action.Builder action = new Notification.Action.Builder(null,
                    context.getString(R.string.notification_action_turn_on),
                    PendingIntent.getBroadcast(context, 2, enable,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Turning wireless debugging on from the lock screen needs the device unlocked first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                NotificationActionHelper.requireAuthentication(action);
            }
            builder.addAction(action.build());
        }
        return builder;
    }

    // ──────────────────────────── connectivity states ────────────────────────────

    /**
     * The ways to reach wireless debugging now, as a holder whose target is a List of
     * StoredConnectivityState: id 1 the Wi-Fi endpoint, 2 a VPN address with the same port, 3 USB (no
     * address). The first record is flagged as the primary one, the first a client would try.
     */
    public static DelayedRunner collectConnectivityStates(Context context) {
        ArrayList<StoredConnectivityState> records = new ArrayList<>();
        long now = System.currentTimeMillis();
        EndpointInfo endpoint = EndpointCoordinator.currentEndpoint();
        if (endpoint.isValid()) {
            // The endpoint's generation is the time it was verified; 0 means not yet.
            records.add(new StoredConnectivityState(1, endpoint.address, endpoint.port,
                    endpoint.generation > 0 ? endpoint.generation : now, true));
        }
        // The VPN record reuses the endpoint's port whenever it is positive, even if the endpoint
        // is not valid, and takes only the first local IPv4 address.
        if (endpoint.port > 0 && PrefsHelper.isVpnActive(context)) {
            ArrayList addresses = PrefsHelper.getLocalIpv4Addresses(context);
            if (!addresses.isEmpty()) {
                // records.isEmpty() makes this record primary only when no Wi-Fi record came
                // before it.
                records.add(new StoredConnectivityState(2, (String) addresses.get(0), endpoint.port, now, records.isEmpty()));
            }
        }
        if (SyriViaService.isUsbMode(context)) {
            // The USB record has no address and port 0, and it is primary only when neither
            // earlier record exists.
            records.add(new StoredConnectivityState(3, null, 0, now, records.isEmpty()));
        }
        return new DelayedRunner(records, 0);
    }

    /**
     * A URL that leaves the webhook cleanup queue keeps no retry: a register retry planned for it
     * is cancelled.
     */
    public static void clearRetryState(Context context, String url) {
        synchronized (Persistence.class) {
            DeferredRegisterTask pending = Persistence.deferredTask;
            // Only an exactly equal URL cancels the retry; a retry planned for another URL is left
            // alone.
            if (pending != null && pending.webhookUrl != null && pending.webhookUrl.equals(url)) {
                Persistence.cancelScheduledRegister();
                Persistence.retryCount = 0;
            }
        }
    }

    // ──────────────────────────── screens ────────────────────────────

    public static boolean hasBackgroundLocation(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Without a settings screen there is nothing to open.
        }
    }

    /**
     * Draws the screen edge to edge: the header takes the status bar and cutout insets, the scroll
     * view the navigation bar and keyboard.
     */
    public static void applyWindowInsets(Window window, View header, View scroll) {
        // With false the app receives the insets instead of the system fitting the content, so the
        // two listeners below must pad the views.
        window.setDecorFitsSystemWindows(false);
        // Each listener gets the view's own padding as it is at setup time.
        header.setOnApplyWindowInsetsListener(new WindowInsetsPadding(header.getPaddingLeft(),
                header.getPaddingTop(), header.getPaddingRight(), header.getPaddingBottom()));
        scroll.setOnApplyWindowInsetsListener(new InsetsPaddingListener(false, scroll.getPaddingLeft(),
                scroll.getPaddingTop(), scroll.getPaddingRight(), scroll.getPaddingBottom(), 0));
    }

    /**
     * A rename dialog, not yet shown. Saving passes the text to the consumer, resetting passes
     * null; either then runs onChanged.
     */
    public static AlertDialog buildRenameDialog(Activity activity, String title, String current,
            Consumer consumer, Runnable onChanged) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        // setSingleLine and the filter are used together, so typed and pasted text both stay on
        // one line.
        input.setFilters(new InputFilter[]{new SingleLineInputFilter()});
        if (current != null) {
            input.setText(current);
            // The cursor is placed after the current name, ready for editing.
            input.setSelection(current.length());
        }
        // The reset listener is not given the input field, so it never reads the text.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new InputClickListener(consumer, input, onChanged))
                .setNeutralButton(R.string.network_rename_reset, new DialogActionListener(consumer, onChanged, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
