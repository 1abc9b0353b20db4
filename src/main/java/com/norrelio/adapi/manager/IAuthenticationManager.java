/*
 * Describes how ADAPI callers obtain an access token, with a password or with client credentials
 * registered for a package, and how the token is later checked on each call; the nested classes
 * are the plain holders that pass these values.
 */
package com.norrelio.adapi.manager;

import android.content.Context;

/**
 * Grants and checks the access tokens that every ADAPI call but the token call carries.
 */
public interface IAuthenticationManager {

    /**
     * Mutable holders with public fields that the implementation fills in; nothing checks their
     * contents.
     */
    class AccesstokenInfo {
        public String m_accesstoken;
    }

    class ClientCredential {
        public String m_client_id;
        public String m_client_secret;
    }

    /** A fresh token when the password is the user's, else null. */
    AccesstokenInfo grantAccessTokenByPassword(Context context, String user, String password);

    /** A fresh token for a pair that registerClientCredential handed out, else null. */
    AccesstokenInfo grantAccessTokenByClientCredential(ClientCredential credential);

    /** A new client id and secret for the app of that package. */
    ClientCredential registerClientCredential(String packageName);

    /**
     * True only for a token that a grant call issued; a null token is refused.
     */
    boolean verifyAccessToken(String token);
}
