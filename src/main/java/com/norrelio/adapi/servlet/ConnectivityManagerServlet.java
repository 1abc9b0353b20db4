/*
 * Exposes ConnectivityManager queries and settings over HTTP: each function name maps to one
 * manager call with its arguments read from params. NetworkInfo results are converted by
 * createJSON into flat objects of state, type and flag values. Other results are sent back
 * directly through the matching reply overload.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityManagerServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * A null inf, a network the device lacks, gives null. With org.json, putting a null
	 * value removes the key, so a null extraInfo or reason is simply left out of the object.
	 */
	private JSONObject createJSON(NetworkInfo inf) throws JSONException {
		if (inf == null)
			return null;
		JSONObject j = new JSONObject();

		j.put("detailedState", inf.getDetailedState().toString());
		j.put("extraInfo", inf.getExtraInfo());
		j.put("reason", inf.getReason());
		j.put("state", inf.getState().toString());
		j.put("subtype", inf.getSubtype());
		j.put("subtypeName", inf.getSubtypeName());
		j.put("type", inf.getType());
		j.put("typeName", inf.getTypeName());
		j.put("available", inf.isAvailable());
		j.put("connected", inf.isConnected());
		j.put("connectedOrConnecting", inf.isConnectedOrConnecting());
		j.put("failover", inf.isFailover());
		j.put("roaming", inf.isRoaming());

		return j;
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		// The manager is fetched before the token check, so this lookup also runs for denied
		// requests.
		ConnectivityManager cm = (ConnectivityManager) serverContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String funcName = R.getFunc();

		if (!verifyAccessToken(R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		if (funcName.equals("getActiveNetworkInfo")) {
			// When there is no active network, createJSON returns null and that null is passed to
			// reply.
			R.reply(createJSON(cm.getActiveNetworkInfo()));
		} else if (funcName.equals("getAllNetworkInfo")) {
			JSONArray ja = new JSONArray();

			NetworkInfo[] infos = cm.getAllNetworkInfo();
			// The array keeps the manager's order, with one entry per NetworkInfo.
			for (int i = 0; i < infos.length; i++) {
				ja.put(createJSON(infos[i]));
			}

			R.reply(ja);
		} else if (funcName.equals("getNetworkInfo")) {
			// networkType must be an integer in params; getInt throws JSONException if it is
			// missing or not numeric, and doPost answers with an error.
			R.reply(createJSON(cm.getNetworkInfo(R.params.getInt("networkType"))));
		} else if (funcName.equals("isNetworkTypeValid")) {
			// A static check that needs only the type number, with no manager instance.
			R.reply(ConnectivityManager.isNetworkTypeValid(R.params.getInt("networkType")));
		} else if (funcName.equals("getNetworkPreference")) {
			R.reply(cm.getNetworkPreference());
		} else if (funcName.equals("setNetworkPreference")) {
			cm.setNetworkPreference(R.params.getInt("preference"));
			R.reply();
		} else if (funcName.equals("startUsingNetworkFeature")) {
			// Both params values must be present; the integer result of the manager call is sent
			// back as is.
			R.reply(cm.startUsingNetworkFeature(R.params.getInt("networkType"), R.params.getString("feature")));
		} else if (funcName.equals("stopUsingNetworkFeature")) {
			R.reply(cm.stopUsingNetworkFeature(R.params.getInt("networkType"), R.params.getString("feature")));
		} else {
			throw new Exception(funcName + " not supported.");
		}
	}
}
