/*
 * Covers settings actions that each end in a store or a hand-off to another app: the language
 * menu, the privacy toggle on the main screen, the diagnostics export, the issue report dialog and
 * the webhook URL. Journal entries written with Analytics.log before a screen is built must reach
 * the export and the report with their host and network name removed, while the area, action and
 * result stay. The webhook test runs a local JDK HttpServer that answers 204, so a valid URL can
 * be saved and switched on. The server is stopped in finally whatever the outcome.
 */
package de.elvinex.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocaleManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toolbar;

import app.syrivia.Analytics;
import app.syrivia.PrefsHelper;
import app.syrivia.WebhookSettingsController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Language, privacy mode, diagnostics export, issue report and the webhook URL. */
@RunWith(RobolectricTestRunner.class)
public final class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void languageMenuItemStoresTheChoiceForTheApp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Toolbar toolbar = settings.findViewById(R.id.settings_toolbar);
        // performIdentifierAction returns true when the item's action ran, and here that action
        // opens languageDialog.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.settings_language_menu_item, 0));
        // Row 2 is Deutsch; from API 33 the system applies the app's locale list to its context.
        shadowOf(settings.languageDialog).clickOnItem(2);
        // The choice goes both to LocaleManager's application locales and to PrefsHelper.
        assertEquals("de", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals("de", PrefsHelper.getAppLanguage(settings));
        // Reopened, the dialog checks the row of the stored language.
        toolbar.getMenu().performIdentifierAction(R.id.settings_language_menu_item, 0);
        assertEquals(2, settings.languageDialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void mainMenuPrivacyToggleHidesTheNetworkName() {
        // The location permission and a WifiInfo with a name and BSSID let the main screen read
        // the current network's name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("HomeNet".getBytes()).setBssid("aa:bb:cc:dd:ee:01").build());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("HomeNet", main.networkNameView.getText().toString());

        main.findViewById(R.id.btn_open_settings).performClick();
        // Row 1 of the overflow menu is the privacy mode toggle.
        assertTrue(((ListPopupWindow) main.menu.learn).performItemClick(1));
        // With privacy mode on, the name view shows a placeholder. A settings screen built
        // afterwards hides the connection line and shows the privacy hint, so the mode is read
        // from stored state when a screen is built.
        assertEquals(app.getString(R.string.network_privacy_name_hidden), main.networkNameView.getText().toString());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.network.connectionLine.getVisibility());
        assertEquals(View.VISIBLE, settings.network.privacyHint.getVisibility());
    }

    @Test
    public void diagnosticsExportSharesTheRedactedJournal() {
        // The logged detail holds a host and a network name. The export must drop both and keep
        // the area/action and the result.
        Analytics.log(app, "webhook", "settings", "failed", "http://192.168.1.5:8080/hook ssid=HomeNet");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_diagnostics_export).performClick();
        // The export starts a chooser whose wrapped intent carries the journal as EXTRA_TEXT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        String text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("webhook/settings failed"));
        assertFalse(text, text.contains("192.168.1.5") || text.contains("HomeNet"));
    }

    @Test
    public void issueReportTogglesDiagnosticsAndIsSharedAndCopied() {
        // The detail's host must stay out of the report, even once diagnostics are added.
        Analytics.log(app, "endpoint", "probe", "success", "host=10.1.2.3 port=5555");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_issue_report).performClick();
        // The dialog is shown through the main looper, so it is read only after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        // UsbProfilesTest.find returns the first match depth-first, so these are the dialog's
        // first EditText and first CheckBox.
        EditText preview = (EditText) UsbProfilesTest.find(root, v -> v instanceof EditText);
        CheckBox diagnostics = (CheckBox) UsbProfilesTest.find(root, v -> v instanceof CheckBox);
        String report = preview.getText().toString();
        // Without diagnostics, the report opens with the problem type section and names the
        // build's version.
        assertTrue(report, report.startsWith("## Problem type") && report.contains("App version: 1.0 (1)"));

        // Checking the box rebuilds the preview at once with a diagnostics section.
        diagnostics.performClick();
        String withDiagnostics = preview.getText().toString();
        assertTrue(withDiagnostics, withDiagnostics.contains("## Diagnostics") && withDiagnostics.contains("endpoint/probe"));
        assertFalse(withDiagnostics, withDiagnostics.contains("10.1.2.3"));
        // The neutral button shares the preview text exactly as shown.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(withDiagnostics, share.getStringExtra(Intent.EXTRA_TEXT));

        // Unchecking gives back the exact earlier report, so the diagnostics section is removed
        // again and does not linger.
        diagnostics.performClick();
        assertEquals(report, preview.getText().toString());
        // The positive button copies the report to the clipboard and opens the feedback page with
        // the issue type and app version as query parameters.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        String feedback = shadowOf(settings).getNextStartedActivity().getDataString();
        assertTrue(feedback, feedback.startsWith("https://feedback.example/feedback?issueType=bug")
                && feedback.contains("appVersion=1.0"));
    }

    @Test
    public void webhookUrlIsValidatedAndStored() throws Exception {
        // Port 0 lets the system pick a free port, and its number goes into the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means no response body, so the 204 answer is complete.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
        try {
            WebhookSettingsController webhook = Robolectric.buildActivity(SettingsActivity.class).setup().get().webhook;
            webhook.urlField.setText(url);
            // Saving a reachable http URL switches the toggle on.
            webhook.activity.findViewById(R.id.settings_webhook_save).performClick();
            assertTrue(webhook.toggle.isChecked());

            // An ftp scheme and an empty field each show their own error. Neither replaces the
            // stored URL, as the fresh screen below shows.
            webhook.urlField.setText("ftp://127.0.0.1/hook");
            webhook.activity.findViewById(R.id.settings_webhook_save).performClick();
            assertEquals(app.getString(R.string.settings_webhook_error_invalid_url), webhook.errorView.getText().toString());
            assertEquals(View.VISIBLE, webhook.errorView.getVisibility());
            webhook.urlField.setText("");
            webhook.activity.findViewById(R.id.settings_webhook_save).performClick();
            assertEquals(app.getString(R.string.settings_webhook_error_missing_url), webhook.errorView.getText().toString());

            // A new settings screen shows what was stored: the valid URL, still on.
            webhook = Robolectric.buildActivity(SettingsActivity.class).setup().get().webhook;
            assertEquals(url, webhook.urlField.getText().toString());
            assertTrue(webhook.toggle.isChecked());
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
