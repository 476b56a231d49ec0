/*
 * Runs one of two jobs chosen by kind. Kind 0 toggles the adb_wifi_enabled global setting: it
 * writes 0, waits 800 ms, then writes 1. Each write happens under the ServiceStateHelper class
 * lock, and only if the intent token still matches, the tracker is not paused, no newer user
 * intent exists and the ShutdownCondition still holds. Each stage is read back and logged. Any
 * other kind redraws the transport rows of a MainActivity, provided the screen is live and
 * intentId still equals its transport generation.
 */
package app.syrivia;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvinex.syrivia.MainActivity;
import de.elvinex.syrivia.R;
import de.elvinex.syrivia.SyriViaTileService;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public final class WifiRecoveryTask implements Runnable {
    /**
     * 0 selects the setting toggle in run; any other value selects the transport-row rendering.
     */
    public final int kind;
    public final Context context;
    public final long intentId;
    /**
     * A ShutdownCondition for kind 0; for other kinds, a DelayedRunner holding the records.
     */
    public final Object payload;

    public WifiRecoveryTask(Context context, long intentId, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.intentId = intentId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Turns wireless debugging off and, after a short pause, on again.
                ShutdownCondition check = (ShutdownCondition) payload;
                boolean disableRejected;
                boolean disableActual;
                boolean disableFailed;
                // The checks and the write share one hold of the class lock, so no other code
                // taking that lock can run between them.
                synchronized (ServiceStateHelper.class) {
                    boolean superseded;
                    // A token mismatch means a later intent replaced this one; a paused tracker or
                    // a newer user intent cancels it too, and all three abort as
                    // newer_user_intent.
                    if (ServiceStateHelper.intentTracker.matchesToken(intentId)) {
                        boolean cancelled;
                        synchronized (ServiceStateHelper.intentTracker) {
                            cancelled = ServiceStateHelper.intentTracker.paused;
                        }
                        superseded = cancelled || ServiceStateHelper.hasNewerUserIntent(context);
                    } else {
                        superseded = true;
                    }
                    if (superseded) {
                        ServiceStateHelper.reportAborted(intentId, context, "disable", "newer_user_intent");
                        return;
                    }
                    // Preconditions are checked again right before the write, so a changed
                    // condition cancels the toggle instead of applying it.
                    if (!check.isSatisfied(context)) {
                        ServiceStateHelper.reportAborted(intentId, context, "disable", "preconditions_changed");
                        return;
                    }
                    try {
                        // putInt returns false when the write is refused, while a
                        // SecurityException marks the whole stage as failed.
                        disableRejected = !Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 0);
                        long now = SystemClock.elapsedRealtime();
                        synchronized (ServiceStateHelper.intentTracker) {
                            // Stores the write time from elapsedRealtime, a monotonic clock that
                            // wall-clock changes do not affect.
                            ServiceStateHelper.intentTracker.lastWriteAt = now;
                        }
                        // Read-back: the disable stage is logged as success only if the write was
                        // accepted and the value no longer reads 1.
                        disableActual = Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
                        disableFailed = false;
                    } catch (SecurityException e) {
                        disableActual = false;
                        disableRejected = true;
                        disableFailed = true;
                    }
                }
                // Each stage is logged with intentId, so disable and enable entries can be paired.
                if (disableFailed) {
                    Analytics.log(context, "recovery_attempt", "endpoint", "failed",
                            "intentId=" + intentId + " stage=disable reason=security_exception");
                    // A security failure ends the task before the enable stage, with tile and app
                    // state refreshed afterwards.
                    SyriViaTileService.refreshIfListening();
                    AppStateRefresher.refreshAll(context);
                } else {
                    Analytics.log(context, "recovery_state", "endpoint",
                            !disableRejected && !disableActual ? "success" : "state_mismatch",
                            "intentId=" + intentId + " stage=disable actual=" + disableActual
                                    + " writeAccepted=" + !disableRejected);
                    // The enable stage runs only after an accepted disable. From here on, every
                    // exit calls AppStateRefresher.refreshAll.
                    if (!disableRejected) {
                        try {
                            // The pause runs outside the class lock, so other holders are not
                            // blocked for the 800 ms.
                            Thread.sleep(800L);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so code further up the thread can still
                            // see the interruption.
                            Thread.currentThread().interrupt();
                            ServiceStateHelper.reportAborted(intentId, context, "sleep", "interrupted");
                            AppStateRefresher.refreshAll(context);
                            return;
                        }
                        boolean enableRejected;
                        boolean enableActual;
                        boolean enableFailed;
                        synchronized (ServiceStateHelper.class) {
                            boolean superseded;
                            // The intent is checked again because it may have been replaced or
                            // paused during the sleep.
                            if (ServiceStateHelper.intentTracker.matchesToken(intentId)) {
                                boolean cancelled;
                                synchronized (ServiceStateHelper.intentTracker) {
                                    cancelled = ServiceStateHelper.intentTracker.paused;
                                }
                                superseded = cancelled || ServiceStateHelper.hasNewerUserIntent(context);
                            } else {
                                superseded = true;
                            }
                            if (superseded) {
                                ServiceStateHelper.reportAborted(intentId, context, "enable", "newer_user_intent");
                                AppStateRefresher.refreshAll(context);
                                return;
                            }
                            if (!check.isSatisfied(context)) {
                                ServiceStateHelper.reportAborted(intentId, context, "enable", "preconditions_changed");
                                AppStateRefresher.refreshAll(context);
                                return;
                            }
                            try {
                                enableRejected = !Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 1);
                                long now = SystemClock.elapsedRealtime();
                                synchronized (ServiceStateHelper.intentTracker) {
                                    ServiceStateHelper.intentTracker.lastWriteAt = now;
                                }
                                // Unlike the disable stage, success here needs an accepted write
                                // and a read-back of 1; anything else is logged as state_mismatch.
                                enableActual = Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
                                enableFailed = false;
                            } catch (SecurityException e) {
                                enableActual = false;
                                enableRejected = true;
                                enableFailed = true;
                            }
                        }
                        if (enableFailed) {
                            Analytics.log(context, "recovery_attempt", "endpoint", "failed",
                                    "intentId=" + intentId + " stage=enable reason=security_exception");
                            SyriViaTileService.refreshIfListening();
                            AppStateRefresher.refreshAll(context);
                        } else {
                            Analytics.log(context, "recovery_attempt", "endpoint",
                                    !enableRejected && enableActual ? "success" : "state_mismatch",
                                    "intentId=" + intentId + " stage=enable actual=" + enableActual
                                            + " writeAccepted=" + !enableRejected);
                            AppStateRefresher.refreshAll(context);
                        }
                    }
                }
                break;
            }
            default: {
                // Here context must be a MainActivity, and payload a DelayedRunner whose target is
                // a List<StoredConnectivityState>.
                MainActivity main = (MainActivity) this.context;
                // Skips the render if the activity is no longer in use or a newer transport
                // generation has started, so an older render does not overwrite a newer one.
                if (main.uiActive && intentId == main.transportGeneration && !main.isFinishing() && !main.isDestroyed()) {
                    main.transportContainer.removeAllViews();
                    // Read once per render, so every row uses the same webhook setting.
                    boolean webhookEnabled = PrefsHelper.isRegisterWebhookEnabled(main);
                    boolean primaryStatic = false;
                    List<StoredConnectivityState> records = (List<StoredConnectivityState>) ((DelayedRunner) payload).target;
                    for (StoredConnectivityState record : records) {
                        // A record with id 1 makes no row; its primary flag only decides the
                        // summary's content description below.
                        if (record.id == 1) {
                            primaryStatic = record.primary;
                            continue;
                        }
                        // Rows with id 2 carry the VPN label and are hidden unless the webhook
                        // is enabled.
                        if (record.id == 2 && !webhookEnabled) {
                            continue;
                        }
                        // Id 2 is labelled as VPN and every other id as USB.
                        String primary = main.getString(record.id == 2 ?
                                R.string.transport_vpn_label : R.string.transport_usb_label);
                        String address;
                        // An address is formatted only when there is a host and a positive port,
                        // and it is masked in privacy mode. Otherwise the row shows the USB active
                        // text.
                        if (record.host != null && record.port > 0) {
                            address = EndpointDiscoverer.formatAddress(record.host, record.port);
                            if (PrefsHelper.isPrivacyModeEnabled(main)) {
                                address = PrefsHelper.maskHostAndPort(address);
                            }
                        } else {
                            address = main.getString(R.string.transport_usb_active_value);
                        }
                        // Medium date and time in the first configured locale, from the record's
                        // epoch-millisecond timestamp.
                        String updatedAt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                DateFormat.MEDIUM,
                                main.getResources().getConfiguration().getLocales().get(0))
                                .format(new Date(record.timestamp));
                        String text = main.getString(R.string.transport_row_format,
                                primary, address, updatedAt);
                        TextView row = new TextView(main);
                        row.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        row.setTypeface(Typeface.MONOSPACE);
                        row.setTextColor(main.getColor(R.color.night_muted));
                        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        row.setText(text);
                        // Primary rows are announced to accessibility services through the primary
                        // format.
                        if (record.primary) {
                            row.setContentDescription(main.getString(
                                    R.string.transport_primary_accessibility_format, text));
                        }
                        main.transportContainer.addView(row);
                    }
                    // Example: records with ids 1 (primary) and 2, with the webhook off, add no
                    // rows, so the container is hidden while the summary still gets the primary
                    // description.
                    main.transportContainer.setVisibility(
                            main.transportContainer.getChildCount() > 0
                                    ? View.VISIBLE : View.GONE);
                    if (primaryStatic) {
                        main.summaryView.setContentDescription(main.getString(
                                R.string.transport_primary_accessibility_format,
                                main.summaryView.getText()));
                    } else {
                        // Clears any primary description left from an earlier render.
                        main.summaryView.setContentDescription(null);
                    }
                }
                break;
            }
        }
    }
}
