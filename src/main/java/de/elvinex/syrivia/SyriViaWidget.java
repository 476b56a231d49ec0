/*
 * Home-screen widget that shows the service state as a label and toggles the service when tapped.
 * refreshAllWidgets moves onto the main thread and redraws every placed instance through
 * updateWidget. updateWidget picks the label from ServiceStateHelper and EndpointCoordinator and
 * wires the tap to a broadcast back to this provider. onReceive handles that broadcast by flipping
 * the state, showing a toast on failure, then refreshing the service, widgets, endpoints and quick
 * settings tile.
 */
package de.elvinex.syrivia;

import app.syrivia.Analytics;
import app.syrivia.ServiceStateHelper;
import app.syrivia.EndpointCoordinator;
import app.syrivia.ChoiceKeys;
import app.syrivia.PrefsHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SyriViaWidget extends AppWidgetProvider {
    /**
     * Shared handler on the main looper, used to re-post refreshAllWidgets when it is called from
     * another thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void refreshAllWidgets(Context context, boolean refreshEndpoints) {
        // Off the main thread, the call re-posts itself with the same arguments and returns, so
        // widget updates always run on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> refreshAllWidgets(context, refreshEndpoints));
            return;
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null) {
            return;
        }
        // Only instances of this provider are listed; with none placed there is nothing to draw.
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, SyriViaWidget.class));
        if (widgetIds == null || widgetIds.length == 0) {
            return;
        }
        for (int id : widgetIds) {
            updateWidget(context, widgetManager, id, refreshEndpoints);
        }
    }

    public static void updateWidget(Context context,
                                    AppWidgetManager manager, int appWidgetId, boolean refreshEndpoints) {
        // Strings come from the app-language context, while state, package name and the
        // PendingIntent use the original context.
        Context localizedContext = PrefsHelper.applyAppLanguageContext(context);
        int status = ServiceStateHelper.getState(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_syrivia);

        String buttonText;
        // Example: if ordinal gives 4 and connectedCount is 3, the label uses the connected format
        // with 3; with a count of 0 it falls back to the plain "on" text.
        switch (ChoiceKeys.ordinal(status)) {
            case 0 -> buttonText = localizedContext.getString(R.string.widget_text_permission_missing, localizedContext.getString(R.string.app_name));
            case 1 -> buttonText = localizedContext.getString(R.string.widget_text_off);
            case 2 -> buttonText = localizedContext.getString(R.string.widget_text_keep_alive_waiting);
            case 3 -> buttonText = localizedContext.getString(R.string.widget_text_disconnected);
            case 4 -> {
                int count = EndpointCoordinator.getInstance().connectedCount;
                if (count > 0) {
                    buttonText = localizedContext.getString(R.string.widget_text_connected_format, count);
                } else {
                    buttonText = localizedContext.getString(R.string.widget_text_on);
                }
            }
            default -> buttonText = localizedContext.getString(R.string.widget_text_off);
        }
        // A pending state change overrides the status text
        if (status != 1 && ServiceStateHelper.isPending()) {
            // Applied after the switch, so it replaces whatever label was chosen; the raw status,
            // not its ordinal, is compared with 1.
            buttonText = localizedContext.getString(R.string.widget_text_pending);
        }

        views.setTextViewText(R.id.widget_label, buttonText);
        // Accessibility services read the same text that is shown.
        views.setContentDescription(R.id.widget_label, buttonText);

        // This action string must match the check in onReceive for taps to be handled.
        Intent toggleIntent = new Intent(context, SyriViaWidget.class).setAction("com.example.syrivia.TOGGLE");
        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance one shared
        // PendingIntent.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_label, togglePendingIntent);

        manager.updateAppWidget(appWidgetId, views);
        // When the flag is set, the endpoint refresh runs once per widget, after that widget's
        // views are pushed.
        if (refreshEndpoints) {
            EndpointCoordinator.refresh(context);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts are dispatched by the superclass, for example to onUpdate;
        // the custom toggle action is checked below.
        super.onReceive(context, intent);
        Context localizedContext = PrefsHelper.applyAppLanguageContext(context);

        if ("com.example.syrivia.TOGGLE".equals(intent.getAction())) {
            Analytics.log(context, "user_action", "widget", "toggle", "tap");
            // The target state is derived from the current state by shouldEnable.
            int result = ServiceStateHelper.setEnabled(context, ServiceStateHelper.shouldEnable(ServiceStateHelper.getState(context)), "widget", null);
            if (!ChoiceKeys.isSuccess(result)) {
                String errorMsg = ChoiceKeys.isPermissionError(result)
                        ? localizedContext.getString(R.string.permission_error_toast, context.getPackageName())
                        : localizedContext.getString(R.string.toggle_failed_toast);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
            // These refreshes run whether or not the toggle succeeded, so every surface shows the
            // resulting state.
            SyriViaService.refresh(context);
            refreshAllWidgets(context, true);
            EndpointCoordinator.refresh(context);
            SyriViaTileService.refreshIfListening();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // System-driven update: every listed id is redrawn and endpoints are refreshed for each.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, manager, appWidgetId, true);
        }
    }
}
