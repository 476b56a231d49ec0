/*
 * Drives the network list, the settings network card and the trust decision screen, and checks
 * that each action reaches the stores that KeepAliveHelper and BackgroundPermissions read and
 * shows up again as a badge or text in the list. A test first makes an access point current with
 * NetworkFixture.connect, then builds an activity and presses buttons found by their visible
 * string, so the string resources also act as selectors. The helpers cardAction and shown both go
 * through listController. cardAction taps the current card and picks a label in the dialog it
 * opens, and shown collects the texts of the list container.
 */
package de.elvinex.syrivia;

import static app.syrivia.NetworkFixture.connect;
import static app.syrivia.NetworkFixture.press;
import static app.syrivia.NetworkFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import app.syrivia.ActivityUtils;
import app.syrivia.BackgroundPermissions;
import app.syrivia.KeepAliveHelper;
import app.syrivia.PrefsHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The network list's actions and the trust decision screen, each stored and shown in the list. */
@RunWith(RobolectricTestRunner.class)
public final class NetworkListTest {
    /**
     * The access point that most tests connect to and then look up in the trust and block stores.
     * Using one constant lets a decision stored by one action be found by the next.
     */
    private static final String HOME = "aa:bb:cc:dd:ee:01";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stores the flag that the first start sets once it opens the guide. commit writes it
        // synchronously, so the activities built right after already read it.
        PrefsHelper.prefs(app).edit().putBoolean("onboarding_shown", true).commit();
    }

    @Test
    public void settingsNetworkCardTrustsTheCurrentAccessPoint() {
        connect("Home", HOME);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The connection line must equal what ActivityUtils builds from the same name and address,
        // so a change to that format is seen on both sides.
        assertEquals(ActivityUtils.formatNetworkLabel(app, "Home", HOME), settings.network.connectionLine.getText().toString());

        // On a network that is not yet decided, the card's status action trusts it. The toast,
        // KeepAliveHelper's list and the first stored trusted network all show this.
        settings.network.statusAction.performClick();
        assertEquals(app.getString(R.string.network_ap_allowed_toast, "Home"), ShadowToast.getTextOfLatestToast());
        assertTrue(KeepAliveHelper.isNetworkListed(app, HOME));
        assertEquals("Home", BackgroundPermissions.loadTrustedNetworks(app).get(0).ssid);
    }

    @Test
    public void decisionScreenOnAnUnreadableNetworkOpensTheList() {
        // Built without a connect call or intent extras, the decision screen cannot read a
        // network, so it finishes at once and starts the list in its place.
        NetworkDecisionActivity decision = Robolectric.buildActivity(NetworkDecisionActivity.class).setup().get();
        assertTrue(decision.isFinishing());
        assertEquals(NetworkListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listActionsAreStoredAndShown() {
        connect("Home", HOME);
        NetworkListActivity list = Robolectric.buildActivity(NetworkListActivity.class).setup().get();
        // Before any action, the current network carries the unknown badge.
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_unknown)));

        // The current network's decision row trusts the access point.
        press(list.listController.container, app.getString(R.string.network_decision_trust));
        assertEquals(app.getString(R.string.network_ap_allowed_toast, "Home"), ShadowToast.getTextOfLatestToast());
        assertTrue(KeepAliveHelper.isNetworkListed(app, HOME));
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_trusted)));

        // Rename opens an AlertDialog whose view is the EditText. The new label is stored only
        // through its positive button.
        cardAction(list, R.string.networks_action_rename);
        AlertDialog rename = (AlertDialog) list.listController.dialog;
        ((EditText) shadowOf(rename).getView()).setText("Office");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog queued on the main looper before the stored label and the
        // list are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Office", BackgroundPermissions.loadTrustedNetworks(app).get(0).label);
        assertTrue(shown(list).contains("Office"));

        // Blocking drops the trust and keeps the custom name on the block entry.
        cardAction(list, R.string.networks_action_block);
        assertEquals(app.getString(R.string.network_decision_blocked_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(KeepAliveHelper.isApBlocked(app, HOME));
        assertFalse(KeepAliveHelper.isNetworkListed(app, HOME));
        assertTrue(shown(list).contains(app.getString(R.string.network_badge_blocked)));
        assertTrue(shown(list).contains("Office"));

        // Trusting the blocked access point lifts the block and takes its custom name back.
        cardAction(list, R.string.network_decision_trust);
        assertFalse(KeepAliveHelper.isApBlocked(app, HOME));
        assertEquals("Office", BackgroundPermissions.loadTrustedNetworks(app).get(0).label);
        assertTrue(shown(list).containsAll(List.of("Office", app.getString(R.string.networks_badge_trusted))));

        // Blocking and then unblocking leaves neither a block nor a trust, so the card falls back
        // to unknown.
        cardAction(list, R.string.networks_action_block);
        cardAction(list, R.string.networks_action_unblock);
        assertFalse(KeepAliveHelper.isApBlocked(app, HOME));
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_unknown)));

        // Trust is stored again from the decision row, so the card offers untrust.
        press(list.listController.container, app.getString(R.string.network_decision_trust));
        cardAction(list, R.string.networks_action_untrust);
        assertEquals(app.getString(R.string.networks_untrusted_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(KeepAliveHelper.isNetworkListed(app, HOME));
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_unknown)));
    }

    @Test
    public void nameBlockAndUnblockAreStoredAndShown() {
        connect("Home", HOME);
        NetworkListActivity list = Robolectric.buildActivity(NetworkListActivity.class).setup().get();
        press(list.listController.container, app.getString(R.string.network_decision_trust));

        // The block-name label is formatted with the network name, so Home is passed as the format
        // argument to find the right string.
        cardAction(list, R.string.network_decision_block_name, "Home");
        assertTrue(KeepAliveHelper.isNameBlocked(app, "Home"));
        assertEquals(app.getString(R.string.networks_name_blocked_toast, "Home"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_name_blocked)));

        // Unblocking a name asks for confirmation, and the positive button of
        // listController.dialog gives it.
        cardAction(list, R.string.networks_action_unblock_name);
        ((AlertDialog) list.listController.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(KeepAliveHelper.isNameBlocked(app, "Home"));
        assertEquals(app.getString(R.string.networks_name_unblocked_toast, "Home"), ShadowToast.getTextOfLatestToast());
        // The trust stored before the name block outlives it, so the badge returns to trusted and
        // not unknown.
        assertTrue(shown(list).contains(app.getString(R.string.networks_badge_trusted)));
    }

    @Test
    public void decisionScreenChoicesAreStoredAndListed() {
        // One main screen serves all four decisions. decide clears the started activities before
        // each tap, so the intent it reads back belongs to that network.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(decide(main, "Home", HOME, R.id.decision_trust).isFinishing());
        assertTrue(decide(main, "Cafe", "aa:bb:cc:dd:ee:02", R.id.decision_block_ap).isFinishing());
        assertTrue(decide(main, "Guest", "aa:bb:cc:dd:ee:03", R.id.decision_block_name).isFinishing());
        assertTrue(decide(main, "Park", "aa:bb:cc:dd:ee:04", R.id.decision_later).isFinishing());

        assertTrue(KeepAliveHelper.isNetworkListed(app, HOME));
        assertTrue(KeepAliveHelper.isApBlocked(app, "aa:bb:cc:dd:ee:02"));
        assertTrue(KeepAliveHelper.isNameBlocked(app, "Guest"));
        // Deciding later stores nothing.
        assertEquals(1, BackgroundPermissions.loadTrustedNetworks(app).size());
        assertFalse(KeepAliveHelper.isBlocked(app, "aa:bb:cc:dd:ee:04", "Park"));

        // A trusted network's row opens the list instead of the decision screen.
        connect("Home", HOME);
        // Home is now trusted, so the row starts the list. That intent is passed to the new list
        // activity, so the list opens as it would from the row.
        main.findViewById(R.id.main_network_row).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkListActivity.class.getName(), open.getComponent().getClassName());
        List<String> shown = shown(Robolectric.buildActivity(NetworkListActivity.class, open).setup().get());
        // The list shows every stored decision, not just the current network: trusted, access
        // point blocked and name blocked, each with its badge.
        assertTrue(shown.containsAll(List.of("Home", "Cafe", "Guest", app.getString(R.string.networks_badge_trusted),
                app.getString(R.string.network_badge_blocked), app.getString(R.string.networks_badge_name_blocked))));
    }

    /** Opens the decision screen from the main screen's network row and presses one choice. */
    private NetworkDecisionActivity decide(MainActivity main, String ssid, String bssid, int button) {
        // Makes the given network current before the row is tapped, so the row acts on it.
        connect(ssid, bssid);
        // Empties the queue of started activities, so the next read returns only what this tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Drops what the main screen started before.
        }
        main.findViewById(R.id.main_network_row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkDecisionActivity.class.getName(), intent.getComponent().getClassName());
        NetworkDecisionActivity activity = Robolectric.buildActivity(NetworkDecisionActivity.class, intent).setup().get();
        // The screen shows the name carried by the intent, which confirms the intent is for this
        // network.
        assertEquals(ssid, ((android.widget.TextView) activity.findViewById(R.id.decision_name)).getText().toString());
        activity.findViewById(button).performClick();
        // Every choice finishes the screen without starting another activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        return activity;
    }

    /** Taps the current network's card and presses one action of its dialog. */
    private static void cardAction(NetworkListActivity list, int action, Object... args) {
        // currentLayout is the current network's card. Tapping it sets listController.dialog, and
        // its decor view is then searched for the action's label formatted with args.
        list.listController.currentLayout.performClick();
        press(list.listController.dialog.getWindow().getDecorView(), list.getString(action, args));
        // Lets the action's queued work and the list refresh run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Texts of the views under the list container, as NetworkFixture.texts collects them.
     */
    private static List<String> shown(NetworkListActivity list) {
        return texts(list.listController.container);
    }
}
