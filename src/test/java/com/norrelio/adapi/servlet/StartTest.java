package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import org.junit.Test;

public class StartTest extends HostTestBase {
    @Test
    public void hostServesTheWebappWithAToken() throws Exception {
        Reply calendar = get("/v2/android/Calendar/getInstance");
        assertEquals(200, calendar.status);
        assertTrue(calendar.json().getJSONObject("fields").has("YEAR"));
    }
}
