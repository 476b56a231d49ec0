/*
 * Runs a Quick Settings tile that toggles a service through ServiceStateHelper and shows its
 * connection state as a label, subtitle and icon. A static instance guarded by LOCK lets other
 * code redraw the tile through refreshIfListening: onStartListening registers this object, and
 * onStopListening and onDestroy unregister it. A tap either refreshes the EndpointCoordinator,
 * when the state is 4, or toggles the service, asking the user to unlock first when enabling on a
 * locked device. When the tile stops listening, a TileRunnable is posted to run 3 seconds later.
 * It is cancelled if listening resumes or the service is destroyed first.
 */
package de.elvinex.syrivia;

import app.syrivia.ChoiceKeys;
import app.syrivia.EndpointInfo;
import app.syrivia.PrefsHelper;
import app.syrivia.ServiceStateHelper;
import app.syrivia.TileRunnable;
import app.syrivia.Analytics;
import app.syrivia.EndpointCoordinator;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

public class SyriViaTileService extends TileService {

    /**
     * Guards instance and every listening flag, because these are read by static callers and
     * written by the lifecycle callbacks.
     */
    public static final Object LOCK = new Object();
    /**
     * Most recently started listener; onStopListening and onDestroy clear it only when it is still
     * this object, so an older service cannot unset a newer one.
     */
    public static SyriViaTileService instance;

    /**
     * Posts to the main looper, so pendingTask always runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one delayed task at a time; every path that posts a task or tears down cancels the
     * previous one first.
     */
    public TileRunnable pendingTask;
    public boolean listening;

    public static void refreshIfListening() {
        // Holding LOCK during the refresh keeps instance and listening from being cleared while
        // the tile is redrawn.
        synchronized (LOCK) {
            SyriViaTileService service = instance;
            if (service != null && service.listening) {
                try {
                    service.refreshTile();
                } catch (RuntimeException e) {
                    // Tile refresh failures are ignored.
                }
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context so every getString call in this service resolves in the app's
        // chosen language.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onClick() {
        int serviceState = ServiceStateHelper.getState(this);
        // In state 4 a tap does not toggle; it updates the endpoint coordinator and redraws the tile.
        if (serviceState == 4) {
            Analytics.log(this, "user_action", "tile", "reconnect", "tap");
            synchronized (EndpointCoordinator.class) {
                EndpointCoordinator.update(this, this);
            }
            refreshTile();
            return;
        }
        boolean shouldEnable = ServiceStateHelper.shouldEnable(serviceState);
        if (shouldEnable) {
            // Only enabling checks the lock; disabling goes through on a locked device.
            // unlockAndRun asks the user to unlock before running the task.
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null && km.isDeviceLocked()) {
                Analytics.log(this, "user_action", "tile", "unlock_required", "device_locked");
                unlockAndRun(new TileRunnable(this, 0));
                return;
            }
        }
        Analytics.log(this, "user_action", "tile",
                shouldEnable ? "enable" : "disable", "tap");
        applyToggle(shouldEnable);
    }

    public final void applyToggle(boolean shouldEnable) {
        int result = ServiceStateHelper.setEnabled(this, shouldEnable, "tile", null);
        if (!ChoiceKeys.isSuccess(result)) {
            String message = ChoiceKeys.isPermissionError(result)
                    ? getString(R.string.tile_permission_error, getString(R.string.app_name))
                    : getString(R.string.toggle_failed_toast);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the toggle succeeded, so the service, tile, widgets and coordinator
        // show the real state after a failure too.
        SyriViaService.refresh(this);
        refreshTile();
        SyriViaWidget.refreshAllWidgets(this, true);
        EndpointCoordinator.refresh(this);
    }

    @Override
    public final void onDestroy() {
        synchronized (LOCK) {
            listening = false;
            if (instance == this) {
                instance = null;
            }
        }
        // Cancels the delayed task so it cannot run against a destroyed service.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        EndpointCoordinator.releaseOwner(this);
        super.onDestroy();
    }

    @Override
    public final void onStartListening() {
        // A stop followed by a start within 3 seconds cancels the task that onStopListening
        // posted.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        synchronized (LOCK) {
            // Marks the previous instance as not listening, so refreshIfListening reaches only
            // this one.
            if (instance != null && instance != this) {
                instance.listening = false;
            }
            instance = this;
            listening = true;
        }
        synchronized (EndpointCoordinator.class) {
            EndpointCoordinator.update(this, this);
        }
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        synchronized (LOCK) {
            listening = false;
            if (instance == this) {
                instance = null;
            }
        }
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        // Posted 3000 ms ahead; onStartListening or onDestroy removes it if either comes first.
        pendingTask = new TileRunnable(this, 1);
        handler.postDelayed(pendingTask, 3000L);
        super.onStopListening();
    }

    public final void refreshTile() {
        // getQsTile can be null, for example when no tile is bound, so there is nothing to draw.
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }

        int serviceState = ServiceStateHelper.getState(this);

        tile.setLabel(getString(R.string.tile_label));

        // Tile states: 0 = permission missing, 1 = off, 2 = keep-alive waiting, 3 = searching, 4 = connected
        switch (ChoiceKeys.ordinal(serviceState)) {
            case 1:
                tile.setState(Tile.STATE_INACTIVE);
                tile.setSubtitle(getString(R.string.tile_state_off));
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia));
                break;

            case 2:
                tile.setState(Tile.STATE_INACTIVE);
                tile.setSubtitle(getString(R.string.tile_state_keep_alive_waiting));
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia_disconnected));
                break;

            case 3:
                tile.setState(Tile.STATE_ACTIVE);
                // A null result is treated as false.
                Boolean flag = ServiceStateHelper.readAdbState(this, "tile");
                boolean enabled = flag != null && flag;
                // With the flag true and the service not running, the subtitle reads disconnected;
                // otherwise it reads searching. Both cases use the disconnected icon.
                if (enabled && !SyriViaService.isRunning(this)) {
                    tile.setSubtitle(getString(R.string.tile_state_disconnected));
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia_disconnected));
                } else {
                    tile.setSubtitle(getString(R.string.tile_state_searching));
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia_disconnected));
                }
                break;

            case 4:
                tile.setState(Tile.STATE_ACTIVE);
                EndpointInfo endpoint = EndpointCoordinator.currentEndpoint();
                if (endpoint.address != null && endpoint.port > 0) {
                    String displayAddr = endpoint.address;
                    if (PrefsHelper.isPrivacyModeEnabled(this)) {
                        displayAddr = PrefsHelper.maskHost(displayAddr);
                    }
                    if (displayAddr.contains(":") && !displayAddr.startsWith("[")) {
                        displayAddr = "[" + displayAddr + "]";
                    }
                    tile.setSubtitle(getString(R.string.tile_state_connected_format, displayAddr, endpoint.port));
                } else {
                    tile.setSubtitle(getString(R.string.tile_state_connected));
                }
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia));
                break;

            case 0:
                tile.setState(Tile.STATE_UNAVAILABLE);
                tile.setSubtitle(getString(R.string.tile_state_permission_missing));
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_syrivia_disconnected));
                break;
        }

        // Replaces any subtitle set above whenever an action is pending. The check is on the raw
        // serviceState, not the ordinal used by the switch.
        if (serviceState != 1 && ServiceStateHelper.isPending()) {
            tile.setSubtitle(getString(R.string.state_pending));
        }

        // The setters only change the local Tile object; this call sends the changes to the system
        // UI.
        tile.updateTile();
    }
}
