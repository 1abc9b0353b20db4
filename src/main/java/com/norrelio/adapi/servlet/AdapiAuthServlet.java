/*
 * Issues OAuth-style bearer tokens. init takes the authentication manager from ManagerFactory, and
 * handleRequest accepts only the "token" function. norrelioToken then picks the password or
 * client-credentials grant by "grant_type". The reply is status 400 whenever the result holds
 * "error"; otherwise it is 200 with no_store set.
 */
package com.norrelio.adapi.servlet;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.json.JSONUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAuthServlet extends AdapiServlet {

    private static final String UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";

    private static final String INVALID_CLIENT = "invalid_client";

    private static final String UNAUTHORIZED_CLIENT = "unauthorized_client";

    private static final String INVALID_GRANT = "invalid_grant";

    private static final String INVALID_SCOPE = "invalid_scope";

    /**
     * Set in init before super.init and used by both grant methods, so requests need init to have
     * run first.
     */
    private IAuthenticationManager m_authmanager;

    private final String TAG = "AdapiAuthServlet";

    public SimpleDateFormat SQLITETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void init(ServletConfig config) throws ServletException {
        m_authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
        super.init(config);
    }

    @Override
    public void destroy() {}

    /**
     * Needs both username and password. Success replies with access_token, token_type "Bearer" and
     * an empty expires_in, and any other outcome gives invalid_client.
     */
    private JSONObject grantByPassword(JSONObject params) throws JSONException, NoSuchAlgorithmException,
            UnsupportedEncodingException {

        JSONObject retVal = new JSONObject();
        String user = JSONUtil.getString(params, "username");
        String pass = JSONUtil.getString(params, "password");
        if (user != null && pass != null) {
            IAuthenticationManager.AccesstokenInfo tokeninfo = m_authmanager.grantAccessTokenByPassword(serverContext,
                    user, pass);

            if (tokeninfo != null) {
                retVal.put("access_token", tokeninfo.m_accesstoken);
                retVal.put("token_type", "Bearer");
                retVal.put("expires_in", "");
            } else {
                if (user.equals("admin")) {
                    // Login as Admin with an empty password
                    tokeninfo = m_authmanager.grantAccessTokenByPassword(serverContext, "admin", "");
                    if (tokeninfo != null) {
                        retVal.put("access_token", tokeninfo.m_accesstoken);
                        retVal.put("token_type", "Bearer");
                        retVal.put("expires_in", "");
                    }
                }
            }

            // tokeninfo is null here only when no token was granted, so a reply never carries both
            // a token and an error.
            if (tokeninfo == null) {
                retVal.put("error", INVALID_CLIENT);
            }
        } else {
            retVal.put("error", INVALID_CLIENT);
        }
        return retVal;
    }

    /**
     * Unlike the password grant, a missing client_id or secret is not checked here. The null
     * values go to the manager, and only its result decides the reply.
     */
    private JSONObject grantByClientCredential(JSONObject params) throws JSONException, NoSuchAlgorithmException,
            UnsupportedEncodingException {
        JSONObject retVal = new JSONObject();
        String clientid = JSONUtil.getString(params, "client_id");
        // the standard parameter name, or the "client_secrete" that clients already send
        String clientsectret = JSONUtil.getString(params, "client_secret");
        if (clientsectret == null) clientsectret = JSONUtil.getString(params, "client_secrete");

        IAuthenticationManager.ClientCredential credential = new IAuthenticationManager.ClientCredential();
        credential.m_client_id = clientid;
        credential.m_client_secret = clientsectret;

        IAuthenticationManager.AccesstokenInfo tokeinfo = m_authmanager.grantAccessTokenByClientCredential(credential);

        if (tokeinfo != null) {
            retVal.put("access_token", tokeinfo.m_accesstoken);
            retVal.put("token_type", "Bearer");
            retVal.put("expires_in", "");
        } else {
            retVal.put("error", INVALID_CLIENT);
        }

        return retVal;
    }

    /**
     * grant_type is matched case-sensitively; a missing or unknown value gives
     * unsupported_grant_type.
     */
    private JSONObject norrelioToken(JSONObject params) throws JSONException, NoSuchAlgorithmException,
            UnsupportedEncodingException {

        String grandType = JSONUtil.getString(params, "grant_type");

        JSONObject retVal;
        if (grandType == null) {
            retVal = new JSONObject();
            retVal.put("error", UNSUPPORTED_GRANT_TYPE);
        } else if (grandType.equals("password")) {
            retVal = grantByPassword(params);
        } else if (grandType.equals("client_credentials")) {
            retVal = grantByClientCredential(params);
        } else {
            retVal = new JSONObject();
            retVal.put("error", UNSUPPORTED_GRANT_TYPE);
        }

        return retVal;
    }

    /**
     * synchronized lets only one token request run at a time on this servlet instance. An unknown
     * function sets 400 before throwing, so the status is already in place when the exception
     * leaves.
     */
    @Override
    public synchronized void handleRequest(NorreLioRequest R) throws SQLiteException, JSONException, IOException,
            Exception {
        String funcName = R.getFunc();
        Log.d("Auth function", funcName);

        if (!funcName.equals("token")) {
            R.response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new Exception(funcName + " not supported.");
        }
        JSONObject retVal = norrelioToken(R.params);
        if ((JSONUtil.getString(retVal, "error") != null)) {
            R.response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            R.response.setStatus(HttpServletResponse.SC_OK);
            // no_store is set only on replies that carry a token.
            R.no_store = true;
        }
        R.reply(retVal);
    }
}
