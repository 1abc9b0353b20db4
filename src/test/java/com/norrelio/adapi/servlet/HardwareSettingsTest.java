/*
 * Tests the hardware settings endpoints for audio out, video out, display, light, serial ports and
 * RS-232. Each POST answers with the resulting settings as a JSON array. With evalOnly true a
 * value is validated and echoed but not stored, as the GET that follows shows. Settings persist in
 * the shared preferences named adapi_hardware_settings, which the serial test seeds before the
 * host reads them, and display values go through the host's driver manager. Failures come back as
 * a JSON object with an error string.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrelio.adapi.HostTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HardwareSettingsTest extends HostTestBase {
    @Test
    public void audioOutSetsTheMasterSoundLevel() throws Exception {
        // masterSoundLevel is stored as a fraction: 100% becomes "1.0", -20dB becomes 10^(-20/20)
        // = 0.1, and a plain 1 becomes "1.0".
        assertEquals("[{\"id\":0,\"masterSoundLevel\":\"1.0\"}]", post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"100%\"}").body);
        String level = post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"-20dB\"}").array().getJSONObject(0).getString("masterSoundLevel");
        assertEquals(0.1, Double.parseDouble(level), 1e-9);
        assertEquals("[{\"id\":0,\"masterSoundLevel\":\"1.0\"}]", post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"1\"}").body);
        // When evalOnly false is sent, the reply carries id as a string and uses the lowercase key
        // mastersoundlevel, and these exact texts are compared. MUTE is stored as 0.0, which the
        // next GET returns.
        assertEquals("[{\"id\":\"0\",\"mastersoundlevel\":\"0.0\"}]",
                post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"MUTE\",\"evalOnly\":false}").body);
        assertEquals("[{\"id\":0,\"masterSoundLevel\":\"0.0\"}]", get("/v2/hardware/audioOut").body);
        // With evalOnly true the 100% level is not stored, so the level stays at 0.0.
        post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"100%\",\"evalOnly\":true}");
        assertEquals("[{\"id\":0,\"masterSoundLevel\":\"0.0\"}]", get("/v2/hardware/audioOut").body);
    }

    @Test
    public void audioOutRefusesBadLevels() throws Exception {
        // A word, a level above 100% and a positive dB value are all invalid. The level is passed
        // as the assertion message so a failure names it.
        for (String level : new String[] {"loud", "150%", "3dB"}) {
            assertEquals(level, "data is not valid", post("/v2/hardware/audioOut", "{\"id\":0,\"masterSoundLevel\":\"" + level + "\"}").json().getString("error"));
        }
        assertEquals("id is not specified", post("/v2/hardware/audioOut", "{\"masterSoundLevel\":\"1\"}").json().getString("error"));
    }

    @Test
    public void videoOutSetsFormatMarginRotationAndCec() throws Exception {
        // The format is matched without regard to case and returned as CEA_720p50. A margin may
        // mix px and percent, and rotation and cecEnabled are strings.
        JSONObject out = post("/v2/hardware/videoOut",
                "{\"id\":0,\"format\":\"cea_720p50\",\"margin\":\"10px 2.5%\",\"rotation\":\"90\",\"cecEnabled\":\"false\"}").array().getJSONObject(0);
        assertEquals("CEA_720p50", out.getString("format"));
        assertEquals("10px 2.5%", out.getString("margin"));
        assertEquals("90", out.getString("rotation"));
        assertEquals("false", out.getString("cecEnabled"));
        // A post that sets only rotation leaves cecEnabled false, so fields that a post does not
        // name keep their values.
        post("/v2/hardware/videoOut", "{\"id\":0,\"rotation\":\"auto\",\"evalOnly\":false}");
        out = get("/v2/hardware/videoOut").array().getJSONObject(0);
        assertEquals("auto", out.getString("rotation"));
        assertEquals("false", out.getString("cecEnabled"));
        // The evalOnly format change is not stored, so the earlier format remains.
        post("/v2/hardware/videoOut", "{\"id\":0,\"format\":\"CEA_2160P60\",\"evalOnly\":true}");
        assertEquals("CEA_720p50", get("/v2/hardware/videoOut").array().getJSONObject(0).getString("format"));
    }

    @Test
    public void videoOutRefusesBadValues() throws Exception {
        // Each field has its own error text, and these texts are compared exactly, spacing and
        // capitals included.
        assertEquals("Value of \"format\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"format\":\"VGA\"}").json().getString("error"));
        assertEquals("Value of \"margin\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"margin\":\"wide\"}").json().getString("error"));
        assertEquals("Value of\"Rotation\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"rotation\":\"45\"}").json().getString("error"));
        assertEquals("Value of \"cecEnabled\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"cecEnabled\":\"yes\"}").json().getString("error"));
        assertEquals("id is not specified", post("/v2/hardware/videoOut", "{\"format\":\"auto\"}").json().getString("error"));
    }

    @Test
    public void displayIsReadAndChangedThroughTheDriverManager() throws Exception {
        // The display model name is the one the driver manager in the test host reports.
        JSONObject display = get("/v2/hardware/display").array().getJSONObject(0);
        assertEquals("Stand-in display", display.getString("modelName"));
        // Brightness given as "55%" comes back as the number 55.0, and power and mute are read
        // back by the next GET.
        JSONObject changed = post("/v2/hardware/display", "{\"id\":0,\"power\":\"standby\",\"brightness\":\"55%\",\"mute\":true}").array().getJSONObject(0);
        assertEquals(55.0, changed.getDouble("brightness"), 0);
        display = get("/v2/hardware/display").array().getJSONObject(0);
        assertEquals("standby", display.getString("power"));
        assertTrue(display.getBoolean("mute"));
        // A missing id and an id with no display, such as 5, give different errors.
        assertEquals("id is not specified", post("/v2/hardware/display", "{\"power\":\"on\"}").json().getString("error"));
        assertEquals("Failed to POST data to hardware/display", post("/v2/hardware/display", "{\"id\":5,\"power\":\"on\"}").json().getString("error"));
    }

    @Test
    public void lightIsReadAndChangedByIdOrName() throws Exception {
        // The host has one light, id 0 named status, and its defaults are compared as exact JSON
        // text.
        assertEquals("[{\"id\":0,\"name\":\"status\",\"brightness\":100,\"color\":\"#00ff00\",\"trigger\":\"none\"}]", get("/v2/hardware/light").body);
        // The first post selects the light by name and sets color, a TIMER trigger and its on and
        // off times. The second selects it by id; its brightness is applied, but on stays 500 in
        // the result although 9 was sent.
        post("/v2/hardware/light", "{\"name\":\"status\",\"color\":\"#ff0000\",\"trigger\":\"TIMER\",\"on\":500,\"off\":250}");
        post("/v2/hardware/light", "{\"id\":0,\"brightness\":40,\"on\":9}");
        assertEquals("[{\"id\":0,\"name\":\"status\",\"brightness\":40,\"color\":\"#ff0000\",\"trigger\":\"TIMER\",\"on\":500,\"off\":250}]",
                get("/v2/hardware/light").body);
        // Neither id nor name selects a light, so the post is refused.
        assertEquals("id or name is not specified", post("/v2/hardware/light", "{\"color\":\"#fff\"}").json().getString("error"));
    }

    @Test
    public void serialSettingsAreStoredAndTheirDriversBoundAtStart() throws Exception {
        // Seeds the preferences directly. Key serial3 holds a valid port, and key serial4 holds an
        // entry whose id is 5; only the id 3 port is listed, with an empty options array and the
        // slash escaped by the JSON writer.
        RuntimeEnvironment.getApplication().getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE).edit()
                .putString("serial3", "{\"id\":3,\"driver\":\"com.example.serial/.Driver\"}").putString("serial4", "{\"id\":5,\"driver\":\"X\"}").commit();
        assertEquals("[{\"id\":3,\"driver\":\"com.example.serial\\/.Driver\",\"options\":[]}]", get("/v2/hardware/serial").body);
        get("/v2/hardware/display"); // queued behind the bind messages
        // The short driver form with a leading dot is expanded to a component whose class name is
        // prefixed by the package.
        assertEquals("[com.example.serial/com.example.serial.Driver]", host.driverManager.boundDrivers.toString());

        // The parity option has no value and is left out of the stored options. Posting only id 3
        // removes that port and answers [], and a post without an id answers 400.
        assertEquals("[{\"id\":1,\"driver\":\"Plain\",\"options\":[{\"name\":\"baud\",\"value\":\"9600\"}]}]",
                post("/v2/hardware/serial", "{\"id\":1,\"driver\":\"Plain\",\"options\":[{\"name\":\"baud\",\"value\":\"9600\"},{\"name\":\"parity\"}]}").body);
        assertEquals("[]", post("/v2/hardware/serial", "{\"id\":3}").body);
        assertEquals("[{\"id\":1,\"driver\":\"Plain\",\"options\":[{\"name\":\"baud\",\"value\":\"9600\"}]}]", get("/v2/hardware/serial").body);
        assertEquals(400, post("/v2/hardware/serial", "{\"driver\":\"Plain\"}").status);
    }

    @Test
    public void rs232SendsAControlOrItsSettings() throws Exception {
        // A control is echoed back. A full settings set is echoed as well, but a baudrate alone
        // ends in an error starting with JSONException. GET is not served, and an unknown function
        // such as fan gives a non-empty error.
        assertEquals("[{\"control\":\"POWER_ON\"}]", post("/v2/hardware/rs232", "{\"control\":\"POWER_ON\"}").body);
        assertEquals("[{\"baudrate\":\"19200\",\"repeatCount\":\"2\",\"repeatInterval\":\"100\",\"controls\":[{\"name\":\"on\",\"code\":\"AA01\"}]}]",
                post("/v2/hardware/rs232", "{\"baudrate\":\"19200\",\"repeatCount\":\"2\",\"repeatInterval\":\"100\",\"controls\":[{\"name\":\"on\",\"code\":\"AA01\"}]}").body);
        assertTrue(post("/v2/hardware/rs232", "{\"baudrate\":\"9600\"}").json().getString("error").startsWith("JSONException"));
        assertEquals(400, get("/v2/hardware/rs232").status);
        assertFalse(post("/v2/hardware/fan", "{}").json().getString("error").isEmpty());
    }
}
