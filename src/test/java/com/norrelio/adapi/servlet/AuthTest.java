/*
 * Exercises the OAuth2 token endpoint through the request helpers inherited from HostTestBase,
 * with post sending a JSON body and form a URL-encoded one. It checks the password grant against
 * the stored admin password, the client_credentials grant against the id and secret announced in a
 * launch event, and the refusal of other grant types and functions. Tests also assign the
 * inherited token field, which the following requests in the same test use to authorise
 * themselves, so the order of those assignments decides which calls are allowed.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends HostTestBase {
    @Test
    public void passwordGrantGivesABearerTokenAndChecksThePassword() throws Exception {
        // The first grant sends JSON with an empty password, and the token it returns must differ
        // from the one the base class already holds, so every grant issues a new token.
        JSONObject granted = post("/v2/oauth2/token", "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"\"}").json();
        assertEquals("Bearer", granted.getString("token_type"));
        assertFalse(granted.getString("access_token").equals(token));

        // admin with an empty stored password is let in whatever the password
        assertTrue(form("/v2/oauth2/token", "grant_type=password&username=admin&password=any").json().has("access_token"));
        // Once admin has a non-empty password, the empty-password case no longer applies: a wrong
        // password answers HTTP 400 with error invalid_client, and only the password just set is
        // granted.
        post("/v2/security/users/admin", "{\"password\":\"s3cret\"}");
        Reply wrong = form("/v2/oauth2/token", "grant_type=password&username=admin&password=any");
        assertEquals(400, wrong.status);
        assertEquals("invalid_client", wrong.json().getString("error"));
        assertTrue(form("/v2/oauth2/token", "grant_type=password&username=admin&password=s3cret").json().has("access_token"));
        // An unknown user and a request with no password field both get invalid_client rather than
        // a different error.
        assertEquals("invalid_client", form("/v2/oauth2/token", "grant_type=password&username=nobody&password=").json().getString("error"));
        assertEquals("invalid_client", form("/v2/oauth2/token", "grant_type=password&username=admin").json().getString("error"));
    }

    @Test
    public void otherGrantTypesAndFunctionsAreRefused() throws Exception {
        // Both an unknown grant_type and a missing one give unsupported_grant_type, while the
        // authorize function is not served at all and answers 400.
        assertEquals("unsupported_grant_type", form("/v2/oauth2/token", "grant_type=implicit").json().getString("error"));
        assertEquals("unsupported_grant_type", form("/v2/oauth2/token", "username=admin").json().getString("error"));
        assertEquals(400, form("/v2/oauth2/authorize", "grant_type=password").status);
    }

    @Test
    public void clientCredentialsFromASwitchGiveAToken() throws Exception {
        // Starting the app and then switching with mode start makes the host record a launch event
        // that carries client_secret and client_id, each ending with a semicolon. The regex
        // captures the secret as group 1 and the id as group 2.
        post("/v2/app/start", "{\"packageName\":\"com.norrelio.console\",\"className\":\"com.norrelio.console.SignageLauncher\",\"action\":\"android.intent.action.MAIN\"}");
        assertEquals(200, post("/v2/app/switch", "{\"mode\":\"start\"}").status);
        Matcher launch = Pattern.compile("client_secret=([^;]+);.*client_id=([^;]+);").matcher(event("launch_mode=start"));
        assertTrue(launch.find());

        assertTrue(form("/v2/oauth2/token", "grant_type=client_credentials&client_id=" + launch.group(2) + "&client_secret=" + launch.group(1)).json().has("access_token"));
        // This grant names the secret field client_secrete and is still expected to succeed. Its
        // token replaces the inherited one, so the playerInfo call that follows is authorised by
        // the client token.
        Reply granted = form("/v2/oauth2/token", "grant_type=client_credentials&client_id=" + launch.group(2) + "&client_secrete=" + launch.group(1));
        token = granted.json().getString("access_token");
        assertEquals(200, get("/v2/system/playerInfo").status);
        // A guessed value under the same field is refused with invalid_client, so the secret's
        // value is still compared.
        assertEquals("invalid_client", form("/v2/oauth2/token", "grant_type=client_credentials&client_id=" + launch.group(2)
                + "&client_secrete=guess").json().getString("error"));
    }

    @Test
    public void onlyAWholeBearerHeaderOrTheQueryCarriesTheToken() throws Exception {
        // Keeps the valid token so the field can be set to altered forms: with a lowercase scheme
        // word or a trailing space the request is refused with 403.
        String valid = token;
        token = "bearer " + valid;
        assertEquals(403, get("/v2/android/Calendar/getInstance").status);
        token = "Bearer " + valid + " ";
        assertEquals(403, get("/v2/android/Calendar/getInstance").status);
        // With no token field set, the same token passed as the access_token query parameter is
        // accepted.
        token = null;
        assertEquals(200, get("/v2/android/Calendar/getInstance?access_token=" + valid).status);
    }
}
