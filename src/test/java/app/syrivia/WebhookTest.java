package app.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.elvinex.syrivia.R;
import de.elvinex.syrivia.ReportHistoryActivity;
import de.elvinex.syrivia.SettingsActivity;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registering the endpoint with the user's webhook, its failures, retries and URL changes. */
@RunWith(RobolectricTestRunner.class)
public final class WebhookTest {
    private Application app;
    private ServerSocket adbd;
    private SettingsActivity settings;
    private final List<Hook> hooks = new ArrayList<>();

    /** A local webhook receiver on 127.0.0.1 that answers every request with the given status. */
    private final class Hook {
        final HttpServer server;
        final List<String> bodies = new CopyOnWriteArrayList<>();
        final String url;

        Hook(int status) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/hook", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
            hooks.add(this);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetState();
        // Wireless debugging is on and its endpoint, a local adbd, is already known.
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        adbd = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        synchronized (EndpointCoordinator.class) {
            EndpointCoordinator.serviceName = "127.0.0.1";
            EndpointCoordinator.port = adbd.getLocalPort();
            EndpointCoordinator.generation = System.currentTimeMillis();
        }
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        resetState();
        for (Hook hook : hooks) hook.server.stop(0);
        adbd.close();
    }

    @Test
    public void knownEndpointIsPostedAndHistoryShowsStatus() throws Exception {
        Hook hook = new Hook(200);
        // The settings drop the user info and fragment and lower-case the scheme before storing.
        saveUrl("  HTTP://user:secret@" + hook.url.substring("http://".length()) + "#top ");
        assertEquals(hook.url, settings.webhook.urlField.getText().toString());
        assertEquals(hook.url, PrefsHelper.getRegisterWebhookUrl(app));
        awaitRegister(hook, 1);

        JSONObject body = new JSONObject(hook.bodies.get(0));
        assertEquals("wifi", body.getString("event"));
        assertEquals("127.0.0.1:" + adbd.getLocalPort(), body.getString("endpoint"));
        assertEquals("success", PrefsHelper.getRegisterWebhookLastStatus(app));
        String history = historyText();
        assertTrue(history, history.contains(app.getString(R.string.report_history_event_report_ok)));
        assertTrue(history, history.contains("127.0.0.1:" + adbd.getLocalPort() + " · HTTP 200"));
    }

    @Test
    public void failedRegisterRetriesWithUserProfileAndCount() throws Exception {
        PrefsHelper.prefs(app).edit().putString("register_webhook_retry_profile", "fast")
                .putInt("register_webhook_retry_count", 2).apply();
        Hook hook = new Hook(503);
        saveUrl(hook.url);
        awaitRegister(hook, 1);
        assertEquals("failed", PrefsHelper.getRegisterWebhookLastStatus(app));
        // The fast profile waits 5 s before retry 1 and 10 s before retry 2; then the count is used up.
        idle(Duration.ofSeconds(5));
        awaitRegister(hook, 2);
        idle(Duration.ofSeconds(10));
        awaitRegister(hook, 3);
        idle(Duration.ofMinutes(15));
        Thread.sleep(200);
        assertEquals(3, hook.bodies.size());
        assertNull(Persistence.deferredTask);
        String history = historyText();
        assertTrue(history, history.contains("HTTP 503 · " + app.getString(R.string.report_history_retry, 1, 10)));
        assertTrue(history, history.contains("HTTP 503 · " + app.getString(R.string.report_history_retry_open, 2)));
        assertFalse(history, history.contains(app.getString(R.string.report_history_event_report_ok)));
    }

    @Test
    public void refusedConnectionIsReportedAndNotRetriedWithCountZero() throws Exception {
        PrefsHelper.prefs(app).edit().putInt("register_webhook_retry_count", 0).apply();
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        saveUrl("http://127.0.0.1:" + closedPort + "/hook");
        idle(Duration.ofMillis(500));
        EndpointDiscoveryTest.await(() -> !inFlight() && "failed".equals(PrefsHelper.getRegisterWebhookLastStatus(app)));
        assertEquals("error=ConnectException", Persistence.lastResultState);
        assertNull(Persistence.deferredTask);
        String history = historyText();
        assertTrue(history, history.contains(app.getString(R.string.report_history_event_report_failed)));
        assertTrue(history, history.contains(app.getString(R.string.report_history_outcome_refused)));
    }

    @Test
    public void urlChangeDeregistersOldUrlOrQueuesItForCleanup() throws Exception {
        Hook first = new Hook(200);
        Hook second = new Hook(200);
        Hook third = new Hook(200);
        saveUrl(first.url);
        awaitRegister(first, 1);

        saveUrl(second.url);
        awaitRegister(second, 1);
        assertEquals(2, first.bodies.size());
        assertTrue(new JSONObject(first.bodies.get(1)).isNull("endpoint"));
        assertTrue(historyText().contains(app.getString(R.string.report_history_event_unregister_ok)));

        // The old receiver is gone: its URL waits in the cleanup queue.
        second.server.stop(0);
        saveUrl(third.url);
        awaitRegister(third, 1);
        assertTrue(PrefsHelper.getPendingWebhookCleanup(app).contains(second.url));
        assertTrue(historyText().contains(app.getString(R.string.report_history_event_unregister_failed)));

        // Turning the webhook off deregisters the current URL and retries the queued one.
        settings.webhook.toggle.performClick();
        assertFalse(PrefsHelper.isRegisterWebhookEnabled(app));
        EndpointDiscoveryTest.await(() -> unregisterEntries() == 4);
        assertEquals(2, third.bodies.size());
        assertTrue(new JSONObject(third.bodies.get(1)).isNull("endpoint"));
        assertEquals("deregistered", PrefsHelper.getRegisterWebhookLastStatus(app));
        assertEquals(Collections.singleton(second.url), PrefsHelper.getPendingWebhookCleanup(app));
    }

    private int unregisterEntries() {
        int count = 0;
        for (Object entry : PrefsHelper.loadReportHistory(app)) {
            if (((ReportHistoryEntry) entry).level == 4) count++;
        }
        return count;
    }

    @Test
    public void urlNormalizationKeepsEscapesAndDropsControlCharacters() {
        // Escaped characters of a token stay escaped, so the receiver gets the token the user entered.
        assertEquals("https://hooks.example.org/a%2Fb?token=x%2By%3D%26z",
                PrefsHelper.normalizeUrl("https://hooks.example.org/a%2Fb?token=x%2By%3D%26z"));
        assertNull(PrefsHelper.normalizeUrl("http://example.org/\u0007hook"));
        PrefsHelper.setRegisterWebhookUrl(app, "http://example.org/a\nb");
        assertNull(PrefsHelper.getRegisterWebhookUrl(app));
    }

    /** Enters the URL in the settings' field and saves it, which also turns the webhook on. */
    private void saveUrl(String url) {
        settings.webhook.urlField.setText(url);
        settings.findViewById(R.id.settings_webhook_save).performClick();
        assertTrue(PrefsHelper.isRegisterWebhookEnabled(app));
    }

    private void awaitRegister(Hook hook, int requests) throws InterruptedException {
        // The registration check waits 500 ms on the main looper, then the register thread posts.
        idle(Duration.ofMillis(500));
        EndpointDiscoveryTest.await(() -> hook.bodies.size() >= requests && !inFlight());
    }

    private static boolean inFlight() {
        synchronized (Persistence.class) {
            return Persistence.inFlight;
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String historyText() {
        ReportHistoryActivity history = Robolectric.buildActivity(ReportHistoryActivity.class).setup().get();
        StringBuilder text = new StringBuilder();
        collect(history.findViewById(R.id.report_history_rows), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void resetState() {
        synchronized (Persistence.class) {
            // A new generation makes any register or retry of an earlier test stale.
            Persistence.currentGeneration++;
            Persistence.cancelScheduledRegister();
            Persistence.inFlight = false;
            Persistence.reattemptPending = false;
            Persistence.retryCount = 0;
            Persistence.registeredUrl = null;
            Persistence.registeredIp = null;
        }
        synchronized (EndpointCoordinator.class) {
            EndpointCoordinator.serviceName = null;
            EndpointCoordinator.port = 0;
            EndpointCoordinator.owner = null;
            EndpointCoordinator.listener = null;
        }
    }
}
