/*
 * Runs a foreground service while keep-alive or a USB feature is on, and brings the device state
 * in line with the settings in one loop on the main thread. refresh is the entry for other
 * components: it starts the service, asks a running one to check at once, or stops it. onCreate
 * registers the Wi-Fi and default-network callbacks, and onStartCommand enters the foreground and
 * calls scheduleCheck. checkState then runs on the main handler and is re-posted through
 * SwitchRunnable until it calls stopSelf. The static instance and the flags are read from other
 * threads and components, hence volatile fields and a concurrent set.
 */
package de.elvinex.syrivia;

import app.syrivia.ActivityUtils;
import app.syrivia.Analytics;
import app.syrivia.ChoiceKeys;
import app.syrivia.DeveloperIntents;
import app.syrivia.EndpointCoordinator;
import app.syrivia.KeepAliveHelper;
import app.syrivia.NetworkMonitor;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceNetworkCallback;
import app.syrivia.ServiceStateHelper;
import app.syrivia.SwitchRunnable;
import app.syrivia.UntrustedShutdown;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keep-alive foreground service (notification id 1). It runs while keep-alive is on: it
 * follows the Wi-Fi networks, turns wireless debugging back on where the network allows it,
 * turns it off on untrusted networks, starts the network trust prompt and keeps the endpoint
 * discovery and the USB receiver going.
 */
public class SyriViaService extends Service {
    /** The running instance, or null; set in onCreate and cleared in onDestroy. */
    public static volatile SyriViaService instance;

    /** Every available Wi-Fi network; the callbacks run on the connectivity thread. */
    public final Set<Network> wifiNetworks = ConcurrentHashMap.newKeySet();
    public volatile Network activeNetwork;
    /** Set once startForeground ran, so network losses before it are ignored. */
    public volatile boolean foreground;
    /** elapsedRealtime of the last re-verification of the endpoint. */
    public long lastReverifyTime;
    /**
     * A handler on the main looper, so checkState and everything posted here run one at a time on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** checkState, re-posted 60 seconds after each run by SwitchRunnable. */
    public final Runnable checkRunnable = new SwitchRunnable(this, 3);

    /**
     * Both callbacks are kept so onDestroy can unregister them; they stay null when there was no
     * ConnectivityManager.
     */
    private ServiceNetworkCallback wifiCallback;
    private ServiceNetworkCallback defaultCallback;
    /**
     * Non-null exactly while the receiver is registered; setUsbReceiverRegistered keeps this
     * pairing.
     */
    private SyriViaUsbReceiver usbReceiver;
    /** The ADB flag seen by the previous check, to notice changes made outside the app. */
    private Boolean lastAdbState;

    /**
     * The one reconcile method: starts the service when keep-alive or a USB feature is on, stops
     * it when both are off, and makes a running service check the state at once.
     */
    public static void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        SyriViaService service = instance;
        // With both off, a running service is stopped, and one that is not running is left alone,
        // so nothing is started only to be stopped.
        if (!PrefsHelper.isKeepAliveEnabled(appContext) && !isUsbFeatureEnabled(appContext)) {
            if (service != null) {
                appContext.stopService(new Intent(appContext, SyriViaService.class));
            }
            return;
        }
        // An existing instance gets an immediate check instead of a second start.
        if (service != null) {
            service.scheduleCheck();
            return;
        }
        try {
            // A foreground start obliges the service to call startForeground soon; onStartCommand
            // does this through updateForeground.
            appContext.startForegroundService(new Intent(appContext, SyriViaService.class));
        } catch (IllegalStateException | SecurityException e) {
            // Android 12 and later refuse a start from the background; the next start from the
            // app, the tile or boot starts it.
            Log.w("SyriViaService", "Cannot start the service now", e);
        }
    }

    public static boolean isRunning(Context context) {
        // The context is unused; the answer is only whether an instance is live in this process.
        return instance != null;
    }

    /** True while the device has a Wi-Fi network that is not a VPN over Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        // Any entry in the monitor's map that passes isWifi answers true at once.
        for (NetworkCapabilities capabilities : NetworkMonitor.getInstance(context).wifiCapabilities.values()) {
            if (NetworkMonitor.isWifi(capabilities)) {
                return true;
            }
        }
        // The monitor's callbacks arrive a moment after it registers, so the platform is asked
        // as well.
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        // Without an active network the answer is false.
        return network != null && NetworkMonitor.isWifi(manager.getNetworkCapabilities(network));
    }

    /**
     * Wireless debugging is off while keep-alive is on, so the service's notification shows the
     * waiting card; it is ADB state 3 unless the user turned it off.
     */
    public static boolean isKeepAliveWaiting(Context context) {
        // An explicit FALSE and an unknown null both count as waiting; only TRUE ends it.
        return PrefsHelper.isKeepAliveEnabled(context)
                && !Boolean.TRUE.equals(ServiceStateHelper.readAdbState(context, "keep_alive"));
    }

    /**
     * The USB notification, the profile notification or the handover is on, so the service keeps
     * the USB receiver registered.
     */
    public static boolean isUsbFeatureEnabled(Context context) {
        SharedPreferences prefs = PrefsHelper.prefs(context);
        // The handover counts as on for every mode but "off", a null mode included.
        return prefs.getBoolean("usb_notification_enabled", false)
                || prefs.getBoolean("usb_profile_notification_enabled", false)
                || !"off".equals(PrefsHelper.getUsbWlanHandoverMode(context));
    }

    /** True while the device is connected by USB with USB debugging on (the sticky USB_STATE). */
    public static boolean isUsbMode(Context context) {
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // USB_STATE intent, or null when none was sent. Both extras default to false.
        Intent state = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(SyriViaUsbReceiver.ACTION_USB_STATE));
        return state != null && state.getBooleanExtra("connected", false) && state.getBooleanExtra("adb", false);
    }

    /** Wireless debugging may be turned on now: the permission is there and the network allows it. */
    public static boolean canToggleAdb(Context context) {
        return ServiceStateHelper.hasWriteSecureSettings(context)
                && ChoiceKeys.allowsAdb(ActivityUtils.networkDecision(context));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so refresh calls made during setup see a running service and
        // schedule a check instead of starting another.
        instance = this;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager != null) {
            // The second argument gives each callback its role: 0 for the Wi-Fi request, 1 for the
            // default network.
            wifiCallback = new ServiceNetworkCallback(this, 0);
            defaultCallback = new ServiceNetworkCallback(this, 1);
            try {
                manager.registerNetworkCallback(new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifiCallback);
                manager.registerDefaultNetworkCallback(defaultCallback);
            } catch (RuntimeException e) {
                // A failed registration leaves the callbacks non-null; onDestroy then catches the
                // exception that unregistering them throws.
                Log.w("SyriViaService", "Cannot watch the networks", e);
            }
        }
        Analytics.log(this, "service", "keep_alive", "started", "created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService needs its own startForeground, which also checks at once.
        updateForeground();
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read here, so a null one on restart makes no difference.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance and foreground are cleared first, so refresh and the callbacks no longer treat
        // the service as running while it shuts down.
        instance = null;
        foreground = false;
        // Removing the pending check ends the 60-second chain; otherwise checkState would run
        // again on a destroyed service.
        handler.removeCallbacks(checkRunnable);
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager != null) {
            for (ServiceNetworkCallback callback : new ServiceNetworkCallback[]{wifiCallback, defaultCallback}) {
                if (callback != null) {
                    try {
                        manager.unregisterNetworkCallback(callback);
                    } catch (RuntimeException ignored) {
                        // Never registered.
                    }
                }
            }
        }
        // Unregisters the USB receiver when it is registered, so it does not outlive the service.
        setUsbReceiverRegistered(false);
        wifiNetworks.clear();
        // The removal flag also takes notification 1 off the screen; EndpointCoordinator.refresh
        // below redraws the state without the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        Analytics.log(this, "service", "keep_alive", "stopped", "destroyed");
        // Notification, widgets and tile now show the state without the service.
        EndpointCoordinator.refresh(this);
        SyriViaWidget.refreshAllWidgets(this, false);
        SyriViaTileService.refreshIfListening();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Promotes the service with notification 1; runs on every start and every new Wi-Fi network. */
    public void updateForeground() {
        Notification notification = foregroundNotification();
        try {
            // The connected-device type must be among the types declared for the service, or
            // startForeground throws; the failure is logged and foreground stays false.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            foreground = true;
        } catch (RuntimeException e) {
            Log.w("SyriViaService", "Cannot enter the foreground", e);
        }
        // A new network is checked at once rather than at the next 60-second tick.
        scheduleCheck();
    }

    /** Runs checkState now; SwitchRunnable posts the next run 60 seconds later. */
    public void scheduleCheck() {
        // Removing first keeps one 60-second chain, as each run re-posts itself.
        handler.removeCallbacks(checkRunnable);
        // post, not a direct call, so a check requested from a network callback still runs on the
        // main thread.
        handler.post(checkRunnable);
    }

    /**
     * USB receiver, keep-alive, untrusted shutdown, trust prompt and endpoint in one pass. It
     * stops the service once keep-alive and the USB features are off.
     */
    public void checkState() {
        // With keep-alive off only the USB receiver matters; the service stops itself once no USB
        // feature is left.
        boolean usb = isUsbFeatureEnabled(this);
        if (!PrefsHelper.isKeepAliveEnabled(this)) {
            setUsbReceiverRegistered(usb);
            if (!usb) {
                stopSelf();
            }
            return;
        }
        // This runs before the network checks, so the USB receiver follows the switches even when
        // nothing else below applies.
        setUsbReceiverRegistered(usb);
        boolean wifi = isWifiConnected(this);
        // An unknown (null) flag means the device has no wireless debugging to keep alive.
        if (wifi && Boolean.FALSE.equals(ServiceStateHelper.readAdbState(this, ServiceStateHelper.SOURCE_KEEP_ALIVE))
                && !ServiceStateHelper.isDisabledByUser(this) && canToggleAdb(this)) {
            // All four conditions must hold: Wi-Fi is up, the flag reads exactly FALSE, the user
            // has not turned it off, and the permission and network decision allow ADB.
            ServiceStateHelper.setEnabled(this, true, ServiceStateHelper.SOURCE_KEEP_ALIVE, null);
        }
        // Runs on every pass, whatever the step above did; "service_check" names this caller.
        UntrustedShutdown.onUntrustedShutdown(this, "service_check");
        if (wifi && PrefsHelper.isNetworkPromptEnabled(this) && ActivityUtils.getNetworkState(this) == 3) {
            // The chain rechecks twice before it prompts; a running chain is left alone.
            synchronized (DeveloperIntents.class) {
                // Testing and scheduling under one lock keeps two callers that take the lock from
                // both seeing null and starting two chains.
                if (DeveloperIntents.pendingRunnable == null) {
                    DeveloperIntents.scheduleRetry(this, 0);
                }
            }
        }
        // The endpoint is looked for again when the flag changed, also from outside the app, and
        // while it is on without a known endpoint.
        Boolean adb = ServiceStateHelper.readAdbState(this, ServiceStateHelper.SOURCE_KEEP_ALIVE);
        // Worked cases: null to null is unchanged, null to FALSE is changed, TRUE to TRUE is
        // unchanged, and TRUE to null is changed. lastAdbState starts null, so the first pass with
        // a known flag counts as a change.
        boolean changed = adb == null ? lastAdbState != null : !adb.equals(lastAdbState);
        lastAdbState = adb;
        // While the flag is on without a connection, the endpoint is looked for on every pass, so
        // every 60 seconds.
        if (changed || (Boolean.TRUE.equals(adb) && !ServiceStateHelper.isConnected())) {
            EndpointCoordinator.refresh(this);
        }
        if (changed) {
            SyriViaWidget.refreshAllWidgets(this, false);
            SyriViaTileService.refreshIfListening();
        }
    }

    private void setUsbReceiverRegistered(boolean registered) {
        // Calling this again with the same value does nothing, because usbReceiver being non-null
        // marks the registered state.
        if (registered && usbReceiver == null) {
            usbReceiver = new SyriViaUsbReceiver();
            // USB_STATE is a protected system broadcast, so no other app can send it; its
            // current sticky value arrives at once.
            registerReceiver(usbReceiver, new IntentFilter(SyriViaUsbReceiver.ACTION_USB_STATE));
        } else if (!registered && usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * The card that KeepAliveHelper shows under id 1 for the current state (endpoint, searching
     * or waiting), so that entering the foreground keeps it.
     */
    private Notification foregroundNotification() {
        // KeepAliveHelper posts the card first; reusing that posted card keeps startForeground
        // from replacing it with a different one.
        KeepAliveHelper.updateNotification(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // getActiveNotifications lists only this app's notifications, so id 1 is the card just
            // posted.
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (posted.getId() == 1) {
                    return posted.getNotification();
                }
            }
            // This runs only when no card with id 1 is showing, before the fallback below is
            // built; without a NotificationManager the fallback is still built.
            KeepAliveHelper.createEndpointChannel(PrefsHelper.applyAppLanguageContext(this), manager);
        }
        // Without the notification permission nothing was posted, but the service still needs a
        // notification on the status channel.
        return new Notification.Builder(this, "syrivia_status")
                .setSmallIcon(R.drawable.ic_syrivia)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }
}
