/*
 * Tests the app endpoints over HTTP: storing the start, fallback and wallpaper descriptions,
 * switching between home, start and fallback modes, and exec. The asserts check both the JSON
 * replies and the host's recorded launch events, including the intent URI text and the player-id
 * placeholder that is filled in.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class AdapiAppTest extends HostTestBase {
    /**
     * JSON members, without braces, that name the launcher activity; the tests splice them into
     * request bodies.
     */
    private static final String LAUNCHER =
            "\"packageName\":\"com.norrelio.console\",\"className\":\"com.norrelio.console.SignageLauncher\"";

    @Test
    public void launchDescriptionsAreStoredWithoutEmptyAttributes() throws Exception {
        // When no action is sent, VIEW is filled in, and the empty uri and the blank type are left
        // out of what is stored.
        JSONObject start = post("/v2/app/start", "{" + LAUNCHER + ",\"uri\":\"\",\"type\":\" \"}").json();
        assertEquals("android.intent.action.VIEW", start.getString("action"));
        assertFalse(start.has("uri") || start.has("type"));
        // The GET returns exactly what the POST stored.
        assertEquals(start.toString(), get("/v2/app/start").json().toString());

        JSONObject fallback = post("/v2/app/fallback", "{" + LAUNCHER + ",\"action\":\"\"}").json();
        // Sent empty, the action is removed from the fallback and not replaced by a default.
        assertFalse(fallback.has("action"));
        assertEquals("com.norrelio.console", get("/v2/app/fallback").json().getString("packageName"));

        // The wallpaper uri is echoed in the reply and reads back unchanged.
        assertEquals("file:///logo.png", post("/v2/app/wallpaper", "{\"uri\":\"file:///logo.png\"}").json().getString("uri"));
        assertEquals("file:///logo.png", get("/v2/app/wallpaper").json().getString("uri"));
    }

    @Test
    public void switchHomeLaunchesTheLauncherThroughAutoRecoverer() throws Exception {
        JSONObject home = post("/v2/app/switch", "{\"mode\":\"home\"}").json();
        assertEquals("com.norrelio.console.SignageLauncher", home.getString("className"));
        // The home launch is recorded as ending through AutoRecoverer, with the launcher named as
        // the intent's component.
        String launch = event("launch_mode=home");
        assertTrue(launch.contains("com.norrelio.console.AutoRecoverer;end launching"));
        assertTrue(launch.contains("component=com.norrelio.console/.SignageLauncher"));

        // With x-stay-home true, the switch to fallback is refused with the X-STAY-HOME error.
        assertEquals("X-STAY-HOME", post("/v2/app/switch", "{\"mode\":\"fallback\",\"x-stay-home\":true}").json().getString("error"));
        assertEquals("not supported mode", post("/v2/app/switch", "{\"mode\":\"away\"}").json().getString("error"));
        // A body without mode is an invalid parameter, while an unknown mode is an unsupported
        // one.
        assertEquals("invalid parameter", post("/v2/app/switch", "{}").json().getString("error"));
    }

    @Test
    public void switchStartNeedsAResolvableActivityAndFillsInThePlayerId() throws Exception {
        post("/v2/app/start", "{\"packageName\":\"com.example.missing\",\"className\":\"com.example.missing.Main\"}");
        Reply missing = post("/v2/app/switch", "{\"mode\":\"start\"}");
        assertEquals(400, missing.status);
        // An activity that does not resolve gives 400 with INVALID_INTENT, and no launch event is
        // recorded.
        assertEquals("INVALID_INTENT", missing.json().getString("error"));
        assertNull(event("launch_mode=start"));

        // The extra's value holds the {$player-id} placeholder.
        post("/v2/app/start", "{" + LAUNCHER + ",\"action\":\"android.intent.action.MAIN\",\"extras\":[{\"name\":\"id\",\"value\":\"{$player-id}\"}]}");
        JSONObject started = post("/v2/app/switch", "{\"mode\":\"start\"}").json();
        assertTrue(started.getJSONArray("extras").toString().contains("PLAYER-0001"));
        // The placeholder is replaced by the player id both in the reply and in the started
        // intent, where S. marks a string extra in the intent URI.
        assertTrue(event("launch_mode=start").contains("S.id=PLAYER-0001"));
    }

    @Test
    public void execStartsTheDescribedIntentWithItsExtras() throws Exception {
        JSONObject exec = post("/v2/app/exec",
                "{\"action\":\"android.intent.action.VIEW\",\"uri\":\"http://localhost/page\",\"extras\":[{\"name\":\"k\",\"value\":\"v\"}]}").json();
        assertEquals("http://localhost/page", exec.getString("uri"));
        String started = event("launch_mode=exec");
        // The recorded event starts with the data uri, followed by the intent URI's "#Intent;"
        // part.
        assertTrue(started.startsWith("activity start: http://localhost/page#Intent;"));
        assertTrue(started.contains("S.k=v"));
    }
}
