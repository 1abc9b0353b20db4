/*
 * Lets clients read and write Android global settings by calling Settings.Global.getString and
 * putString through reflection. init looks both methods up once. Where the lookup fails the fields
 * stay null, and handleRequest answers those calls with an exception.
 */
package com.norrelio.adapi.servlet;

import android.content.ContentResolver;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class GlobalSettingsServlet extends AdapiServlet {
    
    private Method m_android_provider_Settings_Global_getString = null;
    private Method m_android_provider_Settings_Global_putString = null;


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {

            // Looked up by name so the servlet still loads where Settings.Global is absent;
            // Class.forName then throws instead of returning null, leaving both fields null.
            Class clazz = Class.forName("android.provider.Settings$Global");

            if(clazz != null) {
                m_android_provider_Settings_Global_getString = clazz.getMethod("getString", ContentResolver.class, String.class);
                m_android_provider_Settings_Global_putString = clazz.getMethod("putString", ContentResolver.class, String.class, String.class);
            }

        }catch(Exception ex) {
            // The device does not support Settings.Global.
        }
    }


    @Override
    public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
        String funcName = R.getFunc();

        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply ("{'error':'ACCESSVIOLATION'}");
            return;
        }

        if (funcName.equals("getString") && m_android_provider_Settings_Global_getString != null) {

            String name = R.params.getString("name");
            // Both methods are static, so the receiver is null. The reply can be null when the
            // setting is unset.
            String ret  = (String) m_android_provider_Settings_Global_getString.invoke(null, this.serverContext.getContentResolver(), name);
            R.reply(ret);

        }else if (funcName.equals("putString") && m_android_provider_Settings_Global_putString != null) {

            String name  = R.params.getString("name");
            String value = R.params.getString("value");

            // putString's boolean result comes back boxed through reflection and is unboxed for
            // the reply.
            Boolean ret = (Boolean) m_android_provider_Settings_Global_putString.invoke(null, this.serverContext.getContentResolver(), name, value);
            R.reply(ret.booleanValue());

        }else {
            // Unknown function names and devices without the looked-up methods both end here.
            throw new Exception(funcName + " not supported.");
        }
    }
}
