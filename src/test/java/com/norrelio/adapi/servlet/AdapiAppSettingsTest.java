/*
 * Tests the app settings endpoints over HTTP: creating, listing and deleting keys, then adding,
 * updating, reading and deleting typed settings under a key. They also pin the errors for unknown
 * keys and names, for the protected "public" key, for an empty key and for a path with no setting
 * name.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import com.norrelio.adapi.HostTestBase;

import org.junit.Test;

public class AdapiAppSettingsTest extends HostTestBase {
    @Test
    public void settingsOfAKeyAreCreatedReadUpdatedAndDeleted() throws Exception {
        post("/v2/app/settings/new", "{\"key\":\"com.example.app\"}");
        assertEquals("{\"keys\":[{\"key\":\"com.example.app\"}]}", get("/v2/app/settings/list").body);
        // Boolean, decimal, integer and string defaults come back as the value with their JSON
        // type, while the array default is refused per entry with a null value and INVALID_VALUE;
        // the other entries are still created.
        assertEquals("{\"settings\":[{\"name\":\"on\",\"value\":true},{\"name\":\"ratio\",\"value\":0.5},{\"name\":\"count\",\"value\":7},"
                + "{\"name\":\"label\",\"value\":\"x\"},{\"name\":\"list\",\"value\":null,\"error\":\"INVALID_VALUE\"}]}",
                post("/v2/app/settings/com.example.app/new", "{\"settings\":[{\"name\":\"on\",\"default\":true},{\"name\":\"ratio\",\"default\":0.5},"
                        + "{\"name\":\"count\",\"default\":7},{\"name\":\"label\",\"default\":\"x\"},{\"name\":\"list\",\"default\":[1]}]}").body);
        // An unknown name fails only its own entry with INVALID_NAME, and count is still updated
        // to 8.
        assertEquals("{\"settings\":[{\"name\":\"count\",\"value\":8},{\"name\":\"gone\",\"value\":null,\"error\":\"INVALID_NAME\"}]}",
                post("/v2/app/settings/com.example.app/update", "{\"settings\":[{\"name\":\"count\",\"value\":8},{\"name\":\"gone\",\"value\":1}]}").body);
        assertEquals("{\"name\":\"count\",\"value\":8}", get("/v2/app/settings/com.example.app/count").body);
        post("/v2/app/settings/com.example.app/delete", "{\"name\":\"on\"}");
        // Four settings were stored (the list was refused), and deleting "on" leaves 3.
        assertEquals(3, get("/v2/app/settings/com.example.app/all").json().getJSONArray("settings").length());

        // Deleting the key removes it and its settings, so the list is empty again.
        post("/v2/app/settings/delete", "{\"key\":\"com.example.app\"}");
        assertEquals("{\"keys\":[]}", get("/v2/app/settings/list").body);
    }

    @Test
    public void unknownKeysAndNamesAreNotFoundAndPublicStays() throws Exception {
        // A key that was never created gives 404, with INVALID_NAME in the body.
        Reply noKey = get("/v2/app/settings/com.example.none/all");
        assertEquals(404, noKey.status);
        assertEquals("INVALID_NAME", noKey.json().getString("error"));
        post("/v2/app/settings/new", "{\"key\":\"public\"}");
        // A missing name under an existing key is also 404.
        assertEquals(404, get("/v2/app/settings/public/missing").status);
        // The "public" key is refused for deletion, and the error text names the key.
        assertEquals("Key \"public\" can not be deleted", post("/v2/app/settings/delete", "{\"key\":\"public\"}").json().getString("error"));
        // An empty key is treated as malformed input.
        assertEquals("json format error", post("/v2/app/settings/new", "{\"key\":\"\"}").json().getString("error"));
        // A key with no setting name after it is not a supported call.
        assertEquals("function is not supported", get("/v2/app/settings/public").json().getString("error"));
    }
}
