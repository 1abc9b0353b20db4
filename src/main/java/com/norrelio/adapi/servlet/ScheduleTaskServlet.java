/*
 * Stores and returns a reboot schedule, kept as a JSON string under REBOOT_SCHEDULE in the
 * adapi_servlet preferences. After the token check, the "reboot" function with GET returns the
 * stored schedule, or {} if none exists. Any other HTTP method replaces the schedule with the
 * request parameters. handleRequest is synchronized, so calls on one instance never interleave a
 * read with a write.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTaskServlet extends AdapiServlet {
    /**
     * GET returns the parsed stored schedule. Every other method writes and returns null, so that
     * reply carries no schedule.
     */
    private JSONObject norrelioScheduleReboot(String httpmethod, JSONObject schedule) throws JSONException {
        JSONObject ret = null;
        SharedPreferences preference = serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) {
            ret = new JSONObject("{'error':'SharedPreferences is not found'}");
        } else {
            // Upper-casing lets "get" match as well as "GET".
            if ("GET".equals(httpmethod.toUpperCase())) {
                ret = new JSONObject(preference.getString("REBOOT_SCHEDULE", "{}"));
            } else {
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("REBOOT_SCHEDULE", schedule.toString());
                editor.apply();
                editor.commit();
            }
        }
        return ret;
    }
    synchronized public void handleRequest(NorreLioRequest R) throws JSONException,IOException,Exception
    {
        String funcName = R.getFunc();

        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        } else if (funcName.equals("reboot")) {
            R.response.setStatus(HttpServletResponse.SC_OK);
            R.reply(norrelioScheduleReboot(R.request.getMethod(), R.params));
        } else {
            // Any function other than "reboot" gets status 500, and then an exception naming the
            // function is thrown.
            R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new Exception(funcName + " not supported.");
        }
    }
}
