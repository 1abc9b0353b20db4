/*
 * Exposes Android's Settings.System table over the request API once the access token is verified.
 * The setting name, and for putString the value, come from the request parameters; a missing one
 * makes getString throw JSONException. getString replies with the stored string and putString with
 * the boolean result. handleRequest is synchronized, so calls on one instance run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.provider.Settings;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SystemSettingsServlet extends AdapiServlet {
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    synchronized public void handleRequest(NorreLioRequest R) throws JSONException,IOException,Exception
    {
        String funcName = R.getFunc();

        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        } else if (funcName.equals("getString")) {
            String _name = R.params.getString("name");
            R.reply(Settings.System.getString(serverContext.getContentResolver(), _name));
        } else if (funcName.equals("putString")) {
            String _name = R.params.getString("name");
            String _value = R.params.getString("value");
            R.reply(Settings.System.putString(serverContext.getContentResolver(), _name, _value));
        } else {
            throw new Exception(funcName + " not supported.");
        }
    }
}
