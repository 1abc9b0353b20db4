/*
 * Tests the system information endpoints. Model, player and firmware values come from device
 * properties set for the test host, storage lists the data area and then the external storage, and
 * CPU, memory and HDMI values are read. A function not served, such as GPUInfo, answers 400.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SystemInfoTest extends HostTestBase {
    @Test
    public void modelPlayerAndFirmwareInfoComeFromTheDeviceProperties() throws Exception {
        JSONObject model = get("/v2/system/modelInfo").json();
        assertEquals("Signage Player", model.getString("modelName"));
        // Arrays are compared as JSON text, so the order of their entries matters.
        assertEquals("[\"wifi\",\"ethernet\",\"rs232\"]", model.getJSONArray("options").toString());
        JSONObject player = get("/v2/system/playerInfo").json();
        assertEquals("PLAYER-0001", player.getString("playerId"));
        assertEquals("[\"network\",\"display\"]", player.getJSONArray("factoryDefaults").toString());
        JSONObject firmware = get("/v2/system/firmwareInfo").json();
        assertEquals("RK3288-ADAPI", firmware.getString("family"));
        // Each firmware feature is an object of its own with a status string.
        assertEquals("enabled", firmware.getJSONObject("features").getJSONObject("html5").getString("status"));
        assertEquals("disabled", firmware.getJSONObject("features").getJSONObject("video").getString("status"));
    }

    @Test
    public void storageInfoGivesDataAndExternalStorage() throws Exception {
        // Two entries, data first and then external. For the external entry, capacity must be at
        // least the free space and the free space above zero.
        JSONArray storage = get("/v2/system/storageInfo").array();
        assertEquals(2, storage.length());
        assertEquals("data", storage.getJSONObject(0).getString("storageType"));
        JSONObject external = storage.getJSONObject(1);
        assertEquals("external", external.getString("storageType"));
        assertEquals("builtin", external.getString("mediaType"));
        assertTrue(external.getLong("capacity") >= external.getLong("freeSpace") && external.getLong("freeSpace") > 0);
    }

    @Test
    public void cpuMemoryAndHdmiInfoAreRead() throws Exception {
        JSONObject cpu = get("/v2/system/CPUInfo").json();
        // CPU and memory values come back as numeric strings and are parsed, and the total CPU
        // time is at least the idle time.
        assertTrue(Long.parseLong(cpu.getString("cpuTime")) >= Long.parseLong(cpu.getString("cpuIdle")));
        JSONObject memory = get("/v2/system/MemInfo").json();
        assertTrue(Long.parseLong(memory.getString("memoryTotal")) > Long.parseLong(memory.getString("memoryFree")));
        // HDMIInfo answers unknown here.
        assertEquals("unknown", get("/v2/system/HDMIInfo").json().getString("hdmiOutput"));
        assertEquals(400, get("/v2/system/GPUInfo").status);
    }
}
