/*
 * Sets the device clock or time zone through the system AlarmManager, after the request's access
 * token is checked; an unknown function name throws, and the base class turns that into an error
 * reply.
 */
package com.norrelio.adapi.servlet;

import android.app.AlarmManager;
import android.content.Context;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class AlarmManagerServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		String funcName = R.getFunc();

		if (!verifyAccessToken(R.access_token)) {
			// The 403 status is set before the reply writes the body.
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		AlarmManager am = (AlarmManager) serverContext
				.getSystemService(Context.ALARM_SERVICE);
		
		if (funcName.equals("setTime")) {
			// millis is read as a long from params; a missing key throws JSONException, and doPost
			// answers with an error.
			am.setTime(R.params.getLong("millis"));
			R.reply();
		} else if (funcName.equals("setTimeZone")) {
			am.setTimeZone(R.params.getString("timeZone"));
			R.reply();
		} else {
			throw new Exception(funcName + " not supported.");
		}
	}
}
