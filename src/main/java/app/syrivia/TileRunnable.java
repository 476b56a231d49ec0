/*
 * Each instance holds the tile service and an id and does its work in run, so it can be posted and
 * executed later. Both branches act only through the service and its helpers; the object keeps no
 * state beyond those two fields.
 */
package app.syrivia;

import de.elvinex.syrivia.SyriViaTileService;

/**
 * id 0 re-checks the service state after unlock and either enables or logs a skip. Any other id
 * clears the pending task and releases the tile's endpoint ownership.
 */
public final class TileRunnable implements Runnable {
    public TileRunnable(final SyriViaTileService s, final int id) {
        this.s = s;
        this.id = id;
    }

    @Override
    public void run() {
        final SyriViaTileService s = this.s;
        switch (id) {
            case 0: {
                final int state = ServiceStateHelper.getState(s);
                // The state number is mapped to a name only for the log detail; state 3 logs
                // "after_unlock state=OFF_KEEP_ALIVE_WAITING", and an unmapped value logs
                // state=null.
                if (!ServiceStateHelper.shouldEnable(state)) {
                    final String stateName;
                    switch (state) {
                        case 1:
                            stateName = "PERMISSION_MISSING";
                            break;
                        case 2:
                            stateName = "OFF";
                            break;
                        case 3:
                            stateName = "OFF_KEEP_ALIVE_WAITING";
                            break;
                        case 4:
                            stateName = "ENABLED_DISCONNECTED";
                            break;
                        case 5:
                            stateName = "ENABLED_CONNECTED";
                            break;
                        default:
                            stateName = "null";
                            break;
                    }
                    Analytics.log(s, "user_action", "tile", "skipped", "after_unlock state=".concat(stateName));
                    // Redrawn so the tile matches the state just read.
                    s.refreshTile();
                } else {
                    Analytics.log(s, "user_action", "tile", "enable", "after_unlock");
                    s.applyToggle(true);
                }
                break;
            }
            default:
                // Cleared first so the service no longer holds this task by the time ownership is
                // released.
                s.pendingTask = null;
                EndpointCoordinator.releaseOwner(s);
                break;
        }
    }

    public final SyriViaTileService s;
    public final int id;
}
