/*
 * Tests the configuration tasks. Export lists every setting as userPref name and value entries,
 * import validates a proposed set and returns a commitId, and commit with that id applies it.
 * userPref may be an object of names to values or an array of name and value entries; invalid
 * entries are dropped, and an import that changes nothing returns an empty commitId. Reboot,
 * power-off and factory reset are checked through recorded device events, and the reboot schedule
 * is stored and read back.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.norrelio.adapi.HostTestBase;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TaskTest extends HostTestBase {
    private JSONArray export() throws Exception {
        return get("/v2/task/exportConfiguration").json().getJSONArray("userPref");
    }

    /**
     * The userPref text is inserted as it is, so the argument must already be a JSON object or
     * array.
     */
    private JSONObject importConfig(String userPref) throws Exception {
        return post("/v2/task/importConfiguration", "{\"userPref\":" + userPref + "}").json();
    }

    /**
     * Sends back the commitId that a prior import returned, so import must come first.
     */
    private JSONObject commit(JSONObject imported) throws Exception {
        return post("/v2/task/commitConfiguration", "{\"commitId\":\"" + imported.getString("commitId") + "\"}").json();
    }

    @Test
    public void exportGivesEveryPartOfTheConfiguration() throws Exception {
        // An app start and a reboot schedule are set first so their values appear in the export.
        post("/v2/app/start", "{\"packageName\":\"com.example.player\"}");
        post("/v2/task/schedule/reboot", "{\"days\":[\"MON\",\"FRI\"],\"time\":\"03:00\"}");
        JSONArray prefs = export();
        // Each of these names must be present in the export even when the setting has never been
        // set.
        for (String name : new String[] {"info.playerName", "system.locale", "net.proxy.host", "net.proxy.port", "hardware.videoOut.0.margin",
                "app.settings.com.norrelio.console.disableAutoStart", "hardware.audioOut.0.masterSoundLevel", "net.wifi.enabled",
                "net.ethernet.dhcp.enabled", "net.mobile.preferredNetwork", "time.timeZone", "debug.adb.tcp.enabled"}) {
            assertNotNull(name, JSONUtil.getFromUserPref(name, prefs));
        }
        assertEquals("com.example.player", JSONUtil.getFromUserPref("app.start.packageName", prefs));
        // A list of days is exported joined by a bar, so MON and FRI become MON|FRI.
        assertEquals("MON|FRI", JSONUtil.getFromUserPref("schedule.reboot.days", prefs));
        // Ethernet address and DNS servers come from the device's lease properties, with several
        // servers joined by a comma.
        assertEquals("127.0.0.10", JSONUtil.getFromUserPref("net.ethernet.ip", prefs));
        assertEquals("127.0.0.53,127.0.0.54", JSONUtil.getFromUserPref("net.ethernet.dnsServers", prefs));
    }

    @Test
    public void importThenCommitAppliesEverySetting() throws Exception {
        JSONObject imported = importConfig("{\"info.playerName\":\"lobby\",\"net.mobile.apn\":\"apn.example\",\"net.mobile.user\":\"u1\",\"net.mobile.pin\":\"1234\","
                + "\"schedule.reboot.days\":\"SUN|SAT\",\"schedule.reboot.time\":\"04:30\",\"time.timeZone\":\"europe/london\","
                + "\"debug.adb.tcp.enabled\":true,\"app.fallback.action\":\"android.intent.action.MAIN\",\"hardware.videoOut.0.format\":\"CEA_1080P60\","
                + "\"security.users.admin.password\":\"s3cret\",\"net.proxy.host\":\"127.0.0.1\",\"net.proxy.port\":\"3128\","
                + "\"app.settings.com.norrelio.console.hideIpAddress\":true,\"hardware.audioOut.0.masterSoundLevel\":\"100%\","
                + "\"net.ethernet.dhcp.enabled\":false,\"net.ethernet.ip\":\"127.0.0.20\",\"net.ethernet.netmask\":\"255.255.255.0\","
                + "\"net.ethernet.gateway\":\"127.0.0.1\",\"net.ethernet.dnsServers\":\"127.0.0.53\"}");
        // The import answers a 32-character commitId, says a restart is needed and echoes the
        // proposed values, while the export still shows the current, empty player name until
        // commit.
        assertEquals(32, imported.getString("commitId").length());
        assertTrue(imported.getBoolean("restartRequired"));
        assertEquals("lobby", JSONUtil.getFromUserPref("info.playerName", imported.getJSONArray("userPref")));
        assertEquals("", JSONUtil.getFromUserPref("info.playerName", export()));

        // Commit echoes the commitId. Values are stored in canonical form: the time zone in its
        // usual capitals, the format as CEA_1080p60, 100% as 1.0 and booleans as strings. The
        // admin password does not appear in the export, so it is checked by a token grant instead.
        assertEquals(imported.getString("commitId"), commit(imported).getString("commitId"));
        JSONArray prefs = export();
        String[][] expected = {{"info.playerName", "lobby"}, {"net.mobile.apn", "apn.example"}, {"net.mobile.user", "u1"},
                {"schedule.reboot.days", "SUN|SAT"}, {"schedule.reboot.time", "04:30"}, {"time.timeZone", "Europe/London"},
                {"debug.adb.tcp.enabled", "true"}, {"app.fallback.action", "android.intent.action.MAIN"},
                {"hardware.videoOut.0.format", "CEA_1080p60"}, {"net.proxy.host", "127.0.0.1"}, {"net.proxy.port", "3128"},
                {"app.settings.com.norrelio.console.hideIpAddress", "true"}, {"hardware.audioOut.0.masterSoundLevel", "1.0"},
                {"net.ethernet.dhcp.enabled", "false"}, {"net.ethernet.ip", "127.0.0.20"}, {"net.ethernet.dnsServers", "127.0.0.53"}};
        for (String[] pref : expected) {
            assertEquals(pref[0], pref[1], JSONUtil.getFromUserPref(pref[0], prefs));
        }
        assertTrue(form("/v2/oauth2/token", "grant_type=password&username=admin&password=s3cret").json().has("access_token"));
    }

    @Test
    public void importDropsInvalidValuesAndCommitsTheRest() throws Exception {
        // Array form. The rotation value, the unknown key under app.start, the PIN containing a
        // letter, the unknown time zone and the unknown locale are all dropped. The APN, sent in
        // the same import as that PIN, is dropped as well.
        JSONObject imported = importConfig("[{\"name\":\"hardware.videoOut.0.rotation\",\"value\":\"sideways\"},"
                + "{\"name\":\"hardware.videoOut.0.margin\",\"value\":\"10px 5%\"},{\"name\":\"app.start.color\",\"value\":\"red\"},"
                + "{\"name\":\"net.mobile.pin\",\"value\":\"12a4\"},{\"name\":\"net.mobile.apn\",\"value\":\"apn.example\"},"
                + "{\"name\":\"time.timeZone\",\"value\":\"Mars/Base\"},{\"name\":\"system.locale\",\"value\":\"xx_YY\"},"
                + "{\"name\":\"info.playGroup\",\"value\":\"east\"}]");
        JSONArray prefs = imported.getJSONArray("userPref");
        for (String dropped : new String[] {"hardware.videoOut.0.rotation", "app.start.color", "net.mobile.pin", "net.mobile.apn",
                "time.timeZone", "system.locale"}) {
            assertNull(dropped, JSONUtil.getFromUserPref(dropped, prefs));
        }
        // Committing applies what remained: the play group and the margin are stored, and the APN
        // stays empty.
        commit(imported);
        prefs = export();
        assertEquals("east", JSONUtil.getFromUserPref("info.playGroup", prefs));
        assertEquals("10px 5%", JSONUtil.getFromUserPref("hardware.videoOut.0.margin", prefs));
        assertEquals("", JSONUtil.getFromUserPref("net.mobile.apn", prefs));
    }

    @Test
    public void aWrongOrMissingCommitIdAppliesNothing() throws Exception {
        JSONObject imported = importConfig("{\"net.mobile.apn\":\"apn.example\",\"info.playerName\":\"lobby\"}");
        // An unknown commitId and a missing one give different errors, and an import without
        // userPref is refused. None of these apply anything, and the pending import keeps its
        // commitId.
        assertEquals("commit id not valid", post("/v2/task/commitConfiguration", "{\"commitId\":\"0123\"}").json().getString("error"));
        assertEquals("parameters missed", post("/v2/task/commitConfiguration", "{}").json().getString("error"));
        assertEquals("parameters missed", post("/v2/task/importConfiguration", "{}").json().getString("error"));
        JSONArray prefs = export();
        assertEquals("", JSONUtil.getFromUserPref("net.mobile.apn", prefs));
        assertEquals("", JSONUtil.getFromUserPref("info.playerName", prefs));
        assertFalse(imported.getString("commitId").isEmpty());
    }

    @Test
    public void aCommitThatFailsIsReportedAsAnError() throws Exception {
        // A proxy host with an empty port passes import but fails when committed, and this is
        // reported as an error.
        JSONObject imported = importConfig("{\"net.proxy.host\":\"127.0.0.1\",\"net.proxy.port\":\"\",\"info.playerName\":\"p1\"}");
        assertEquals("settings not applied", commit(imported).getString("error"));
    }

    @Test
    public void anOpenWifiNetworkIsAppliedWithoutKeysAndNotAgain() throws Exception {
        // An open network is saved with key management NONE. Importing the same settings again
        // changes nothing, so the commitId is empty.
        String wifi = "{\"net.wifi.enabled\":true,\"net.wifi.ssid\":\"lobby\",\"net.wifi.authentication\":\"OPEN\"}";
        commit(importConfig(wifi));
        assertEquals("OPEN", JSONUtil.getFromUserPref("net.wifi.authentication", export()));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifiManager.getConfiguredNetworks().get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("", importConfig(wifi).getString("commitId"));
    }

    @Test
    public void ethernetReadsTheWholeLeaseAndKeepsItsMode() throws Exception {
        // Sets the ethernet lease properties. The mask is read from them, and an empty second DNS
        // leaves a single server.
        ReflectionUtil.setSystemProperty("dhcp.eth0.mask", "255.255.0.0");
        ReflectionUtil.setSystemProperty("dhcp.eth0.dns2", "");
        JSONArray prefs = export();
        assertEquals("255.255.0.0", JSONUtil.getFromUserPref("net.ethernet.netmask", prefs));
        assertEquals("127.0.0.53", JSONUtil.getFromUserPref("net.ethernet.dnsServers", prefs));
        commit(importConfig("{\"net.ethernet.dhcp.enabled\":false,\"net.ethernet.ip\":\"127.0.0.20\",\"net.ethernet.netmask\":\"255.255.255.0\","
                + "\"net.ethernet.gateway\":\"127.0.0.1\",\"net.ethernet.dnsServers\":\"127.0.0.53\"}"));
        // Disabling ethernet after a static setup keeps DHCP off and keeps the static address.
        commit(importConfig("{\"net.ethernet.enabled\":false}"));
        prefs = export();
        assertEquals("false", JSONUtil.getFromUserPref("net.ethernet.dhcp.enabled", prefs));
        assertEquals("127.0.0.20", JSONUtil.getFromUserPref("net.ethernet.ip", prefs));
        // A DNS list made only of a comma does not stop an import that also changes the player
        // name from yielding a commit.
        assertFalse(importConfig("{\"net.ethernet.dnsServers\":\",\",\"info.playerName\":\"p2\"}").getString("commitId").isEmpty());
    }

    @Test
    public void muteIsAChangeWhateverLevelComesWithIt() throws Exception {
        post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"100%\"}");
        // The level is already 100%, yet the same name given again as mute in a later entry makes
        // the import a change, so the commitId is not empty.
        JSONObject imported = importConfig("[{\"name\":\"hardware.audioOut.0.masterSoundLevel\",\"value\":\"100%\"},"
                + "{\"name\":\"hardware.audioOut.0.masterSoundLevel\",\"value\":\"mute\"}]");
        assertFalse(imported.getString("commitId").isEmpty());
    }

    @Test
    public void anImportLikeTheCurrentStateNeedsNoCommit() throws Exception {
        // Values that match the current state need no commit, and a power change on hardware.rtc.0
        // does not require a restart.
        JSONObject imported = importConfig("{\"net.mobile.preferredNetwork\":\"AUTO\",\"info.playerName\":\"\"}");
        assertEquals("", imported.getString("commitId"));
        assertFalse(importConfig("{\"hardware.rtc.0.power\":\"off\"}").getBoolean("restartRequired"));
    }

    @Test
    public void rebootPowerOffAndFactoryResetAreAskedOfTheDevice() throws Exception {
        // Each task answers {}. Reboot is recorded as a reboot request, power-off as an
        // ACTION_REQUEST_SHUTDOWN intent and factory reset as a MASTER_CLEAR broadcast; an unknown
        // task answers 400.
        assertEquals("{}", post("/v2/task/reboot", "{}").body);
        assertEquals("reboot: reboot", event("reboot:"));
        assertEquals("{}", post("/v2/task/powerOff", "{}").body);
        assertNotNull(event("action=android.intent.action.ACTION_REQUEST_SHUTDOWN"));
        assertEquals("{}", post("/v2/task/factoryReset", "{}").body);
        assertTrue(event("android.intent.action.MASTER_CLEAR").startsWith("broadcast:"));
        assertEquals(400, post("/v2/task/format", "{}").status);
    }

    @Test
    public void theRebootScheduleIsStoredAndReturned() throws Exception {
        // With no schedule stored the reply is {}. A stored schedule is returned in the same form
        // it was posted, and a shutdown schedule is not served.
        assertEquals("{}", get("/v2/task/schedule/reboot").body);
        post("/v2/task/schedule/reboot", "{\"days\":[\"SUN\"],\"time\":\"02:15\"}");
        assertEquals("{\"days\":[\"SUN\"],\"time\":\"02:15\"}", get("/v2/task/schedule/reboot").body);
        assertEquals(400, get("/v2/task/schedule/shutdown").status);
    }
}
