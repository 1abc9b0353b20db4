/*
 * Tests the security users endpoints, where the only user listed is admin. Posting a new password
 * sends a NEW_PASSWORD event that carries the app's package name and the password, and from then
 * on the token endpoint grants only that password. An unknown user reads as an empty object,
 * cannot be changed and sends no event.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SecurityUserTest extends HostTestBase {
    @Test
    public void usersAreListedReadAndGetNewPasswords() throws Exception {
        assertEquals("[{\"name\":\"admin\"}]", get("/v2/security/users/list").body);
        assertEquals("admin", get("/v2/security/users/admin").json().getString("name"));
        assertEquals("admin", post("/v2/security/users/admin", "{\"password\":\"n3w\"}").json().getString("name"));
        // The event text holds the target package followed by the password as a string extra, in
        // the form package=...;S.password=....
        assertTrue(event("norrelio.login.action.NEW_PASSWORD").contains("package=" + RuntimeEnvironment.getApplication().getPackageName() + ";S.password=n3w"));
        assertTrue(form("/v2/oauth2/token", "grant_type=password&username=admin&password=n3w").json().has("access_token"));
        // Once a password is set, the empty password is refused with invalid_client.
        assertEquals("invalid_client", form("/v2/oauth2/token", "grant_type=password&username=admin&password=").json().getString("error"));
    }

    @Test
    public void anUnknownUserIsNotFound() throws Exception {
        assertEquals("{}", get("/v2/security/users/nobody").body);
        assertEquals("no such user", post("/v2/security/users/nobody", "{\"password\":\"x\"}").json().getString("error"));
        // A null event shows that no NEW_PASSWORD event was sent for the failed change.
        assertNull(event("NEW_PASSWORD"));
    }
}
