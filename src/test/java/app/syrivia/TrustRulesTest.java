/*
 * Tests BackgroundPermissions.evaluate, which turns a WifiNetworkInfo and four boolean facts into
 * a cause code. It also covers ActivityUtils.networkDecision, the ChoiceKeys code helpers and
 * KeepAliveHelper's block lists. setUp connects to Home over the default PSK security and trusts
 * it by its access point, so every test starts on a trusted current network. cause() quotes the
 * SSID and passes all facts as true, leaving the outcome to the trust, block, name and security
 * rules. assertDecision() checks that the decision and the cause of the connected network agree on
 * ADB.
 */
package app.syrivia;

import static app.syrivia.BackgroundPermissions.evaluate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;

import de.elvinex.syrivia.SyriViaReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trust evaluation of a Wi-Fi network and the int codes that carry its result. */
@RunWith(RobolectricTestRunner.class)
public final class TrustRulesTest {
    private static final String HOME = "aa:bb:cc:dd:ee:01";
    /**
     * Differs from HOME only in its last byte.
     */
    private static final String OTHER = "aa:bb:cc:dd:ee:02";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NetworkFixture.connect("Home", HOME);
        SyriViaReceiver.addTrustedNetwork(app, HOME, "Home", "Home");
    }

    @Test
    public void unreadableNetworkIsExplainedByTheFirstMissingFact() {
        WifiNetworkInfo unreadable = new WifiNetworkInfo("<unknown ssid>", "02:00:00:00:00:00", null);
        // Each false fact yields its own cause, and the first false one in argument order decides:
        // with the second and third both false the result is 2, not 3.
        assertEquals(1, evaluate(app, unreadable, false, true, true, true));
        assertEquals(2, evaluate(app, unreadable, true, false, false, true));
        assertEquals(3, evaluate(app, unreadable, true, true, false, true));
        assertEquals(4, evaluate(app, unreadable, true, true, true, false));
        assertEquals(6, BackgroundPermissions.describe(4).action);
        assertEquals(3, BackgroundPermissions.describe(2).action);
        // trustState takes the permission of this moment.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine location is withdrawn, trustState returns 2.
        assertEquals(2, BackgroundPermissions.trustState(app, unreadable));
        set("trusted_network_mode", "all");
        // In all mode the unreadable network gets 5 even with the last three facts false, so those
        // facts no longer decide.
        assertEquals(5, evaluate(app, unreadable, true, false, false, false));
    }

    @Test
    public void blockWinsOverTrust() {
        // The trusted Home gives 9; blocking its SSID gives 7.
        assertEquals(9, cause("Home", HOME, 2));
        KeepAliveHelper.blockSsid(app, "Home");
        assertEquals(7, cause("Home", HOME, 2));
        KeepAliveHelper.removeFromStringSet(app, "blocked_ssids", "Home");
        // The bssid is blocked in upper case and still matches the lower-case one.
        KeepAliveHelper.blockBssid(app, HOME.toUpperCase(), null);
        assertEquals(7, cause("Home", HOME, 2));
        set("trusted_network_mode", "all");
        // Not even all mode overrides a block, and a blocked network cannot be added as trusted.
        assertEquals(7, cause("Home", HOME, 2));
        assertNull(SyriViaReceiver.addTrustedNetwork(app, HOME, "Home", "Home"));
    }

    @Test
    public void accessPointFirstAndNamesOnlyWhereTheLevelAllows() {
        // The access point is matched first: a renamed SSID on the trusted bssid, given in upper
        // case, still gives 9.
        assertEquals(9, cause("Renamed", HOME.toUpperCase(), 2));
        PrefsHelper.prefs(app).edit().putBoolean("trusted_network_ssid_matching", true).commit();
        // With SSID matching on, the trusted name on another access point gives 10; an unknown
        // name there stays 6 until all mode turns it into 11.
        assertEquals(10, cause("Home", OTHER, 2));
        assertEquals(6, cause("Guest", OTHER, 2));
        set("trusted_network_mode", "all");
        assertEquals(11, cause("Guest", OTHER, 2));
        assertEquals(9, cause("Home", HOME, 2));
    }

    @Test
    public void securityMismatchCountsOnlyWithTheCheckOn() {
        // Trusted while connected over WPA2, so the record keeps that security group.
        assertEquals(Integer.valueOf(2), BackgroundPermissions.loadTrustedNetworks(app).get(0).security);
        // While the check is off, a security value of 1 that differs from the stored 2 changes
        // nothing.
        assertEquals(9, cause("Home", HOME, 1));
        PrefsHelper.prefs(app).edit().putBoolean("trusted_network_security_check", true)
                .putBoolean("trust_by_name", true).commit();
        // With the check and trust_by_name on, a differing security gives 8 on the trusted bssid
        // and on a same-name access point, while the matching 2 and an unknown null still give 9.
        assertEquals(8, cause("Home", HOME, 1));
        assertEquals(8, cause("Home", OTHER, 1));
        assertEquals(9, cause("Home", HOME, 2));
        assertEquals(9, cause("Home", HOME, null));
    }

    @Test
    public void onlyTrustedDecisionsAllowAdb() {
        // The connected Home gives decision 1; each later step changes one thing and checks the
        // new decision.
        assertDecision(1);
        NetworkFixture.connect("Guest", OTHER);
        assertDecision(7);
        KeepAliveHelper.blockBssid(app, OTHER, "Guest");
        assertDecision(5);
        NetworkFixture.connect("Cafe", "aa:bb:cc:dd:ee:03");
        KeepAliveHelper.blockSsid(app, "Cafe");
        assertDecision(6);
        // The same Home reconnected over open security, once the check is on, gives 9.
        NetworkFixture.connect("Home", HOME, WifiInfo.SECURITY_TYPE_OPEN);
        PrefsHelper.prefs(app).edit().putBoolean("trusted_network_security_check", true).commit();
        assertDecision(9);
        NetworkFixture.connect("Park", "aa:bb:cc:dd:ee:04");
        set("trusted_network_mode", "all");
        // An unknown Park network in all mode is decision 3, which still allows ADB.
        assertDecision(3);
    }

    @Test
    public void spansAreOneBasedWithTheirLengths() {
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, ChoiceKeys.spanValues(5));
        long[] hours = {1, 24, 7 * 24, 30 * 24};
        String[] keys = {"1h", "24h", "7d", "30d", "unlimited"};
        for (int span = 1; span <= 5; span++) {
            assertEquals(keys[span - 1], ChoiceKeys.spanKey(span));
            assertEquals(span == 5, ChoiceKeys.isUnlimited(span));
            if (span < 5) {
                // Each timed span must end its length ahead of now, within one minute; for
                // example, span 3 is 168 h, that is 604,800,000 ms.
                long left = ChoiceKeys.endTimeFor(span) - System.currentTimeMillis();
                assertTrue(Math.abs(left - hours[span - 1] * 3_600_000L) < 60_000L);
            }
        }
        // Unlimited ends at Long.MAX_VALUE, so no clock reaches it.
        assertEquals(Long.MAX_VALUE, ChoiceKeys.endTimeFor(5));
        assertEquals(ChoiceKeys.defaultSpan, ChoiceKeys.spanValues(5)[0]);
    }

    /** The decision of the current network, and that its cause and decision codes agree on ADB. */
    private void assertDecision(int expected) {
        int decision = ActivityUtils.networkDecision(app);
        assertEquals(expected, decision);
        // Decisions 1 to 4 allow ADB, and the cause of the same network must count as trusted in
        // exactly those cases.
        assertEquals(expected <= 4, ChoiceKeys.allowsAdb(decision));
        assertEquals(expected <= 4, ChoiceKeys.isTrusted(ActivityUtils.currentCause(app)));
    }

    private int cause(String ssid, String bssid, Integer security) {
        return evaluate(app, new WifiNetworkInfo("\"" + ssid + "\"", bssid, security), true, true, true, true);
    }

    private void set(String key, String value) {
        PrefsHelper.prefs(app).edit().putString(key, value).commit();
    }
}
