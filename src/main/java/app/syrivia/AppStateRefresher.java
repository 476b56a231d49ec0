/*
 * Refreshes SyriViaService, then EndpointCoordinator, then every widget with the true flag, so one
 * call pushes a state change everywhere.
 */
package app.syrivia;

import android.content.Context;

import de.elvinex.syrivia.SyriViaService;
import de.elvinex.syrivia.SyriViaWidget;

public final class AppStateRefresher {
    public static void refreshAll(Context context) {
        SyriViaService.refresh(context);
        EndpointCoordinator.refresh(context);
        SyriViaWidget.refreshAllWidgets(context, true);
    }
}
