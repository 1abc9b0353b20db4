/*
 * Answers getInstance with a JSON description of the current calendar, either in the default zone
 * or in the zone named by params. createJSON collects the raw Calendar field values, the epoch
 * time in milliseconds and the zone's ID, offsets and short and long display names.
 */
package com.norrelio.adapi.servlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Values are Calendar's own numbering: MONTH counts from 0 for January, DAY_OF_WEEK from 1 for
	 * Sunday, and ZONE_OFFSET, DST_OFFSET, DSTSavings and rawOffset are in milliseconds.
	 */
	private JSONObject createJSON(Calendar calObj) throws JSONException {
		JSONObject retVal = new JSONObject();

		JSONObject fields = new JSONObject();
		fields.put("YEAR", calObj.get(Calendar.YEAR));
		fields.put("MONTH", calObj.get(Calendar.MONTH));
		fields.put("DAY_OF_MONTH", calObj.get(Calendar.DATE));
		fields.put("DAY_OF_WEEK", calObj.get(Calendar.DAY_OF_WEEK));
		fields.put("HOUR_OF_DAY", calObj.get(Calendar.HOUR_OF_DAY));
		fields.put("MINUTE", calObj.get(Calendar.MINUTE));
		fields.put("SECOND", calObj.get(Calendar.SECOND));
		fields.put("MILLISECOND", calObj.get(Calendar.MILLISECOND));
		fields.put("ZONE_OFFSET", calObj.get(Calendar.ZONE_OFFSET));
		fields.put("DST_OFFSET", calObj.get(Calendar.DST_OFFSET));
		retVal.put("fields", fields);

		retVal.put("timeInMillis", calObj.getTimeInMillis());

		JSONObject timeZone = new JSONObject();
		TimeZone tz = calObj.getTimeZone();
		timeZone.put("ID", tz.getID());
		timeZone.put("DSTSavings", tz.getDSTSavings());
		timeZone.put("rawOffset", tz.getRawOffset());

		JSONObject displayName = new JSONObject();
		JSONArray shortNames = new JSONArray();
		// In each display-name array, index 0 holds the standard-time name and index 1 the
		// daylight-time name.
		shortNames.put(tz.getDisplayName(false, TimeZone.SHORT));
		shortNames.put(tz.getDisplayName(true, TimeZone.SHORT));
		displayName.put("SHORT", shortNames);
		JSONArray longNames = new JSONArray();
		longNames.put(tz.getDisplayName(false, TimeZone.LONG));
		longNames.put(tz.getDisplayName(true, TimeZone.LONG));
		displayName.put("LONG", longNames);
		timeZone.put("displayName", displayName);

		retVal.put("timeZone", timeZone);

		return retVal;
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException,
			IOException, Exception {

		String funcName = R.getFunc();
		
		if (!verifyAccessToken(R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		if (funcName.equals("getInstance")) {
			// Only params that print as exactly "{}" use the default zone; any other object must
			// hold "timezone", or getString throws and the reply is an error.
			if (R.params.toString().equals("{}")) {
				R.reply(createJSON(Calendar.getInstance()));
			} else {
				String id_string = R.params.getString("timezone");
				// TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown name
				// still produces a reply.
				R.reply(createJSON(Calendar.getInstance(TimeZone.getTimeZone(id_string))));
			}
		} else {
			throw new Exception(funcName + " not supported.");
		}
	}
}
