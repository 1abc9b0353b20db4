/*
 * Tests the Android service endpoints over HTTP, covering alarm, Bluetooth, calendar,
 * connectivity, Ethernet and settings calls. The asserts pin both the raw JSON bodies and the
 * status codes, including errors for missing or misnamed parameters, and check that what a setter
 * writes is what the matching getter later reads.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class AndroidServicesTest extends HostTestBase {
    @Test
    public void alarmManagerSetsTheTimeZoneAndTime() throws Exception {
        // setTimeZone answers with the JSON literal null, and its parameter is spelled timeZone.
        assertEquals("null", post("/v2/android/AlarmManager/setTimeZone", "{\"timeZone\":\"Asia/Tokyo\"}").body);
        // The new zone shows up in the next Calendar reply.
        assertEquals("Asia/Tokyo", get("/v2/android/Calendar/getInstance").json().getJSONObject("timeZone").getString("ID"));
        assertEquals(200, post("/v2/android/AlarmManager/setTime", "{\"millis\":1800000000000}").status);
        // A missing millis is reported as the exception's class name joined directly to its
        // message.
        assertEquals("JSONExceptionNo value for millis", post("/v2/android/AlarmManager/setTime", "{}").json().getString("error"));
        // setAlarm refuses an empty body with 400.
        assertEquals(400, post("/v2/android/AlarmManager/setAlarm", "{}").status);
    }

    @Test
    public void bluetoothReportsItsStateAndAdvertisingItLacks() throws Exception {
        // Bluetooth reports as disabled, and both advertising calls answer false.
        assertEquals("false", get("/v2/android/BluetoothAdapter/isEnabled").body);
        assertEquals("false", post("/v2/android/BluetoothAdapter/startLeAdvertising", "{\"interval\":100,\"data\":\"ff01\"}").body);
        assertEquals("false", get("/v2/android/BluetoothAdapter/stopLeAdvertising").body);
    }

    @Test
    public void calendarIsGivenInTheDefaultOrAGivenZone() throws Exception {
        JSONObject local = get("/v2/android/Calendar/getInstance").json();
        // The default calendar must be within one minute of the test's own clock.
        assertTrue(Math.abs(local.getLong("timeInMillis") - System.currentTimeMillis()) < 60000);
        JSONObject tokyo = post("/v2/android/Calendar/getInstance", "{\"timezone\":\"Asia/Tokyo\"}").json();
        // The zone is read from "timezone" in lower case, unlike setTimeZone. The offset is in
        // milliseconds, nine hours for Tokyo.
        assertEquals(32400000, tokyo.getJSONObject("fields").getInt("ZONE_OFFSET"));
        assertEquals("JST", tokyo.getJSONObject("timeZone").getJSONObject("displayName").getJSONArray("SHORT").getString(0));
        // An unknown zone ID falls back to GMT.
        assertEquals("GMT", post("/v2/android/Calendar/getInstance", "{\"timezone\":\"Nowhere/City\"}").json().getJSONObject("timeZone").getString("ID"));
        // A body with only "zone" is refused with 400 rather than giving the default zone.
        assertEquals(400, post("/v2/android/Calendar/getInstance", "{\"zone\":\"UTC\"}").status);
    }

    @Test
    public void connectivityManagerAnswersItsFunctions() throws Exception {
        assertEquals("CONNECTED", get("/v2/android/ConnectivityManager/getActiveNetworkInfo").json().getString("state"));
        assertEquals(2, get("/v2/android/ConnectivityManager/getAllNetworkInfo").array().length());
        assertEquals(1, post("/v2/android/ConnectivityManager/getNetworkInfo", "{\"networkType\":1}").json().getInt("type"));
        // A network type with no info gives the JSON literal null.
        assertEquals("null", post("/v2/android/ConnectivityManager/getNetworkInfo", "{\"networkType\":9}").body);
        assertEquals("true", post("/v2/android/ConnectivityManager/isNetworkTypeValid", "{\"networkType\":1}").body);
        assertEquals("false", post("/v2/android/ConnectivityManager/isNetworkTypeValid", "{\"networkType\":99}").body);
        post("/v2/android/ConnectivityManager/setNetworkPreference", "{\"preference\":0}");
        // The preference that was set reads back.
        assertEquals("0", get("/v2/android/ConnectivityManager/getNetworkPreference").body);
        // The start and stop results are pinned as they are returned.
        assertEquals("3", post("/v2/android/ConnectivityManager/startUsingNetworkFeature", "{\"networkType\":0,\"feature\":\"enableMMS\"}").body);
        assertEquals("1", post("/v2/android/ConnectivityManager/stopUsingNetworkFeature", "{\"networkType\":0,\"feature\":\"enableMMS\"}").body);
    }

    @Test
    public void ethernetManagerKeepsWhatIsSet() throws Exception {
        assertEquals("[\"eth0\"]", get("/v2/android/EthernetManager/getDeviceNameList").body);
        assertEquals("true", get("/v2/android/EthernetManager/isEthDeviceUp").body);
        // The gateway is compared as the raw integer that is returned.
        assertEquals(16777343, get("/v2/android/EthernetManager/getDhcpInfo").json().getInt("gateway"));
        post("/v2/android/EthernetManager/UpdateEthDevInfo", "{\"info\":{\"connectMode\":\"manual\",\"dnsAddr\":\"127.0.0.53,127.0.0.54\","
                + "\"ifName\":\"eth0\",\"ipAddress\":\"127.0.0.30\",\"netMask\":\"255.255.255.0\",\"routeAddr\":\"127.0.0.1\"}}");
        // getSavedEthConfig returns exactly the fields that UpdateEthDevInfo wrote.
        assertEquals("{\"connectMode\":\"manual\",\"dnsAddr\":\"127.0.0.53,127.0.0.54\",\"ifName\":\"eth0\",\"ipAddress\":\"127.0.0.30\","
                + "\"netMask\":\"255.255.255.0\",\"routeAddr\":\"127.0.0.1\"}", get("/v2/android/EthernetManager/getSavedEthConfig").body);
        post("/v2/android/EthernetManager/ethSetDefaultConf", "{}");
        // ethSetDefaultConf puts the saved configuration back to dhcp.
        assertEquals("dhcp", get("/v2/android/EthernetManager/getSavedEthConfig").json().getString("connectMode"));

        post("/v2/android/EthernetManager/setEthEnabled", "{\"enabled\":false}");
        // Disabling makes the state read 1 and the device read as down.
        assertEquals("1", get("/v2/android/EthernetManager/getEthState").body);
        assertEquals("false", get("/v2/android/EthernetManager/isEthDeviceUp").body);
        // The number 1 is accepted as enabling, after which the state reads 2.
        post("/v2/android/EthernetManager/setEthEnabled", "{\"enabled\":1}");
        assertEquals("2", get("/v2/android/EthernetManager/getEthState").body);
        // Text that is neither a boolean nor a number is refused with the message shown.
        assertEquals("Exception:setEthEnabled value cannot be recognized.",
                post("/v2/android/EthernetManager/setEthEnabled", "{\"enabled\":\"maybe\"}").json().getString("error"));
        assertEquals("1", get("/v2/android/EthernetManager/getTotalInterface").body);
        assertEquals("true", get("/v2/android/EthernetManager/ethConfigured").body);
        assertEquals("true", get("/v2/android/EthernetManager/isEthConfigured").body);
    }

    @Test
    public void settingsAreWrittenAndRead() throws Exception {
        // The same round trip runs against each of the three settings tables.
        for (String table : new String[] {"Global", "Secure", "System"}) {
            String path = "/v2/android/Settings/" + table + "/";
            assertEquals("true", post(path + "putString", "{\"name\":\"adapi_test\",\"value\":\"" + table + "\"}").body);
            assertEquals("\"" + table + "\"", post(path + "getString", "{\"name\":\"adapi_test\"}").body);
            // A name that was never written reads as the JSON literal null.
            assertEquals("null", post(path + "getString", "{\"name\":\"adapi_unset\"}").body);
            // Delete is refused with 400 in every table.
            assertEquals(400, post(path + "delete", "{\"name\":\"adapi_test\"}").status);
        }
    }
}
