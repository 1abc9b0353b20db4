/*
 * Serves a JSON API that keeps named groups of app settings, each group (a "key") in its own
 * Android SharedPreferences file named by a fixed prefix plus the URL-encoded key. handleRequest
 * splits the request path and checks the access token. It then sends list, new and delete to the
 * group handlers, which work on the preference files in the app's data directory. Everything else
 * goes to norrelioSettings, which reads and writes single settings inside one group.
 * norrelioSettings refuses a group whose file does not exist yet, so a group must be created
 * through "new" before its settings can be used.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppSettingsServlet extends AdapiServlet { 
	private static final String TAG = "AdapiAppSettingsServlet";
	/**
	 * Logd prints only when this is true, while Loge always logs.
	 */
	private static final boolean DEBUG = false; 
	
	private static final String FUNCTION_IS_NOT_SUPPORTED = "function is not supported";
	private static final String KEY_DOES_NOT_EXIST = "INVALID_NAME";
	private static final String VALUE_TYPE_IS_INVALID = "INVALID_VALUE";
	
	private static void Logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
	
	private static void Loge(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * URL-encoding keeps a whole key in one file name; for example "a b/c" gives
	 * "adapi_app_settings_key_a+b%2Fc". If encoding throws, the raw key is appended instead.
	 */
	private static String getPreferenceName(String key) {
		String ret = null;
		try {
			ret = "adapi_app_settings_key_" + URLEncoder.encode(key, "UTF-8");
		} catch (Exception e) {
			ret = "adapi_app_settings_key_" + key;
		}
		return ret;
	}

	/**
	 * Android keeps each SharedPreferences file here as the preference name plus ".xml".
	 * getPreferencesFile and norrelioListKeys both rely on that naming.
	 */
	private File getPreferencesDir() {
		return new File(serverContext.getApplicationInfo().dataDir, "shared_prefs");
	}
	
	private File getPreferencesFile(String key) {
		String pref_name = getPreferenceName(key) + ".xml";
		return new File(getPreferencesDir(), pref_name);
	}
	
	/**
	 * Recovers key names by reversing getPreferenceName. For example,
	 * "adapi_app_settings_key_a+b%2Fc.xml" loses ".xml" and the prefix and decodes back to "a
	 * b/c". The reply is {"keys":[{"key":...}]}, and it is an empty list when the directory is
	 * absent.
	 */
	private JSONObject norrelioListKeys(JSONObject param) throws JSONException, IOException {
		final String prefix_key = "adapi_app_settings_key_";
		JSONArray keys = new JSONArray();
		
		File[] files = getPreferencesDir().listFiles();
		if (files == null) {
			// no preferences directory yet
			files = new File[0];
		}
		for(File file : files) {
			if (file.isDirectory())
				continue;
			
			String pref_file_name = file.getName();
			if (!pref_file_name.startsWith(prefix_key) || !pref_file_name.endsWith(".xml"))
				continue;
			
			// lastIndexOf picks the ".xml" suffix even when the key holds dots, because URLEncoder
			// leaves '.' unencoded and the suffix dot always comes last.
			String pref_name = pref_file_name.substring(0, pref_file_name.lastIndexOf("."));
			// file names hold the key URL-encoded
			String key = URLDecoder.decode(pref_name.substring(prefix_key.length()), "UTF-8");
			
			try {
				JSONObject json = new JSONObject();
				json.put("key", key);
				keys.put(json);
			} catch(Exception e) {}
		}
		
		return new JSONObject().put("keys", keys);
	}
	
	/**
	 * An empty or missing key is rejected with a format error. Otherwise the group's preferences
	 * are cleared and applied, so "new" on an existing key erases all of its settings.
	 */
	private JSONObject norrelioNewKey(JSONObject param) throws JSONException, IOException {
		String key = JSONUtil.getString(param, "key");

		JSONObject object = null;
		if (key == null || key.length() <= 0) {
			Loge("norrelioNewKey(): key is null");
			object = new JSONObject("{'error':'json format error'}");
		} else {
			SharedPreferences preference = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			preference.edit().clear().apply();
			
			object = new JSONObject("{}");
		}

		return object;
	}
	
	/**
	 * The SharedPreferences are cleared first and then the XML file is removed. After that the key
	 * no longer shows in list and fails the existence check in norrelioSettings. A null key is
	 * rejected, but an empty string is accepted. The group "public" can never be deleted here.
	 */
	private JSONObject norrelioDeleteKey(JSONObject param) throws JSONException, IOException {
		String key = JSONUtil.getString(param, "key");
		
		JSONObject object = null;
		if (key == null) {
			Loge("norrelioNewKey(): key is null");
			object = new JSONObject("{'error':'json format error'}");
		} else if ("public".equals(key)) {
			Loge("norrelioNewKey(): Key \"public\" can not be deleted");
			object = new JSONObject("{'error':'Key \"public\" can not be deleted'}");
		} else {
			SharedPreferences preference = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			// written at once, so no later write brings the file back after the delete
			preference.edit().clear().commit();
			
			File file = getPreferencesFile(key);
			// The result of delete() is ignored, so the reply is "{}" whether or not a file was
			// removed.
			file.delete();
			
			object = new JSONObject("{}");
		}

		return object;
	}
	
	/**
	 * The op chooses the action: "new" writes defaults, "delete" removes one setting, "all" lists
	 * every setting and "update" changes existing ones. Any other op is read as a setting name, so
	 * a setting literally named "new", "delete", "all" or "update" cannot be read on its own. A
	 * group without a file gets 404 with INVALID_NAME before any op runs.
	 */
	private JSONObject norrelioSettings(String key, String op, NorreLioRequest R) throws JSONException, IOException {
		JSONObject object = null;
		
		JSONObject param = R.params;
		
		File prefFile = getPreferencesFile(key);
		if (!prefFile.exists()) {
			// key is not exist
			R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			object = new JSONObject().put("key", key).put("error", KEY_DOES_NOT_EXIST);
		} else {
			// key is exist
			SharedPreferences preference = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			// Each entry is {"name","default"}, and the Java type of the default picks how it is
			// stored. Boolean is stored as boolean, Double or Float as float, any other Number as
			// long, and String as string. For example, a default of 2.5 stores float 2.5 and a
			// default of 7 stores long 7. Existing names are overwritten, and other value types
			// are reported with INVALID_VALUE without being stored. Entries that are not objects
			// or have no name are left out of the reply.
			if ("new".equals(op)) {
				// new array
				JSONArray settings_in = JSONUtil.getJSONArray(param, "settings");
				JSONArray settings_out = new JSONArray();
				if (settings_in != null && settings_in.length() > 0) {
					SharedPreferences.Editor editor = preference.edit();
					for(int i = 0; i < settings_in.length(); i++) {
						JSONObject setting = JSONUtil.getJSONObject(settings_in, i);
						if (setting == null)
							continue;
						
						String name = JSONUtil.getString(setting, "name");
						if (name == null || name.length() <= 0)
							continue;
						
						Object value_obj = JSONUtil.getJavaObject(setting, "default");
						if (value_obj instanceof Boolean) {
							boolean value = (Boolean)value_obj;
							editor.putBoolean(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else  if (value_obj instanceof Double || value_obj instanceof Float) {
							// Narrowing to float loses precision and range; a value such as 1e40
							// becomes Infinity, and the reply echoes the narrowed float.
							float value = ((Number) value_obj).floatValue();
							editor.putFloat(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else if (value_obj instanceof Number) {
							long value = ((Number) value_obj).longValue();
							editor.putLong(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else if (value_obj instanceof String) {
							String value = (String)value_obj;
							editor.putString(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else {
							settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", VALUE_TYPE_IS_INVALID));
						}
					}
					// One editor serves the whole array, so every accepted entry is saved by a
					// single apply().
					editor.apply();
				}
				
				object = new JSONObject().put("settings", settings_out);
			} else if ("delete".equals(op)) {
				// delete array
				String name = JSONUtil.getString(param, "name");
				// A null or absent name is skipped, and the reply is "{}" in every case.
				if (name != null && preference.contains(name)) {
					SharedPreferences.Editor editor = preference.edit();
					editor.remove(name);
					editor.apply();
				}
				
				object = new JSONObject("{}");
			} else if ("all".equals(op)) {
				// read all array
				JSONArray settings_out = new JSONArray();
				// Stored floats are widened to double for the reply, so a stored 0.1f comes back
				// as 0.10000000149011612. String sets from getAll() fall to the JSON null branch.
				Map<String, ?> all = preference.getAll();
				for(Map.Entry<String, ?> entry : all.entrySet()) {
					String name = entry.getKey();
					Object value_obj = entry.getValue();
					if (name == null || name.length() <= 0)
						continue;
					
					if (value_obj instanceof Boolean) {
						boolean value = (Boolean)value_obj;
						settings_out.put(new JSONObject().put("name", name).put("value", value));
					} else  if (value_obj instanceof Double || value_obj instanceof Float) {
						double value = ((Number) value_obj).doubleValue();
						settings_out.put(new JSONObject().put("name", name).put("value", value));
					} else if (value_obj instanceof Number) {
						long value = ((Number) value_obj).longValue();
						settings_out.put(new JSONObject().put("name", name).put("value", value));
					} else if (value_obj instanceof String) {
						String value = (String)value_obj;
						settings_out.put(new JSONObject().put("name", name).put("value", value));
					} else {
						settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL));
					}
				}
				
				object = new JSONObject().put("settings", settings_out);
			} else if ("update".equals(op)) {
				// update array
				JSONArray settings_in = JSONUtil.getJSONArray(param, "settings");
				JSONArray settings_out = new JSONArray();
				if (settings_in != null && settings_in.length() > 0) {
					SharedPreferences.Editor editor = preference.edit();
					for(int i = 0; i < settings_in.length(); i++) {
						JSONObject setting = JSONUtil.getJSONObject(settings_in, i);
						if (setting == null)
							continue;
						
						String name = JSONUtil.getString(setting, "name");
						if (name == null || name.length() <= 0)
							continue;
						
						Object value_obj = JSONUtil.getJavaObject(setting, "value");
						// Only names already in the group are written; unknown names get
						// INVALID_NAME. The new value's type picks the put method, so a setting
						// can change type. For example, "settingsVersionID" with value "1" is
						// stored as a String even if it held a long before.
						if (!preference.contains(name)) {
							// can not exist
							settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", KEY_DOES_NOT_EXIST));
						} else if (value_obj instanceof Boolean) {
							boolean value = (Boolean)value_obj;
							editor.putBoolean(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else  if (value_obj instanceof Double || value_obj instanceof Float) {
							float value = ((Number) value_obj).floatValue();
							editor.putFloat(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else if (value_obj instanceof Number) {
							long value = ((Number) value_obj).longValue();
							editor.putLong(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else if (value_obj instanceof String) {
							String value = (String)value_obj;
							editor.putString(name, value);
							settings_out.put(new JSONObject().put("name", name).put("value", value));
						} else {
							settings_out.put(new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", VALUE_TYPE_IS_INVALID));
						}
					}
					// As in "new", all accepted updates are saved together by one apply().
					editor.apply();
				}
				
				object = new JSONObject().put("settings", settings_out);
			} else {
				// single op
				String name = op;
				if (preference.contains(name)) {
					Object value_obj = preference.getAll().get(name);
					if (value_obj instanceof Boolean) {
						boolean value = (Boolean)value_obj;
						object = new JSONObject().put("name", name).put("value", value);
					} else  if (value_obj instanceof Double || value_obj instanceof Float) {
						double value = ((Number) value_obj).doubleValue();
						object = new JSONObject().put("name", name).put("value", value);
					} else if (value_obj instanceof Number) {
						long value = ((Number) value_obj).longValue();
						object = new JSONObject().put("name", name).put("value", value);
					} else if (value_obj instanceof String) {
						String value = (String)value_obj;
						object = new JSONObject().put("name", name).put("value", value);
					} else {
						object = new JSONObject().put("name", name).put("value", JSONObject.NULL);
					}
				} else {
					// can not exist
					R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					object = new JSONObject().put("name", name).put("value", JSONObject.NULL).put("error", KEY_DOES_NOT_EXIST);
				}
			}
		}
		
		return object;
	}
	
	@Override
	public void handleRequest(NorreLioRequest R) throws Exception {
		
		/**
		 * Stores app settings in Preferences. Each key is associated with a separate Preferences file,
		 * so different keys can be used by different apps.
		 * 
		 * List All Keys: <br>
		 * GET /v2/app/settings/list{"access_token":"key"}
		 * 
		 * New or Clear Key: <br>
		 * GET /v2/app/settings/new{"access_token":"key","key":"key"}
		 * 
		 * Delete Key: <br>
		 * GET /v2/app/settings/delete{"access_token":"key","key":"key"}
		 * 
		 * Single Operation (read one setting): <br>
		 * GET /v2/app/settings/<key>/<name>{"access_token":"key"}
		 * 
		 * Multiple Operations, param1 is one of [new|update|all|delete]: <br>
		 * GET /v2/app/settings/<key>/<param1>{"access_token":"key"}
		 * 
		 * Update Settings: <br>
		 * GET /v2/app/settings/<key>/update{"access_token":"key","settings":[{"name": "settingsVersionID","value": "1"}]}
		 */

		// 0 -> 
		// 1 -> "v2"
		// 2 -> "app"
		// 3 -> "settings"
		// 4 -> key | "list" | "new" | "delete"
		// 5 -> param1
 		URL url = new URL(R.request.getRequestURL().toString());
		JSONObject json = null;

		String part4_key = null;
		String part5_func = null;
		
		// The limit of 6 keeps everything after the fifth slash in the last part; for example,
		// "/v2/app/settings/k/a/b" yields the function "a/b". Part 0 is "" because the path starts
		// with "/".
		String[] parts = url.getPath().split("/", 6);
		parse:
		for(int i = 0; i < parts.length; i++) {
			// Each segment is decoded here, so "a%2Fb" in the path becomes the key "a/b", and
			// getPreferenceName encodes it again.
			String part = URLDecoder.decode(parts[i], "UTF-8");
			Logd("part[" + i + "/" + parts.length + "] = " + part);
			switch(i) {
			case 0:
				if (!"".equals(part)) {
					// A mismatch in the first four segments stops parsing and leaves key and
					// function null, which ends in "function is not supported".
					break parse;
				}
				break;
			case 1:
				if (!"v2".equals(part))
					break parse;
				
				break;
			case 2:
				if (!"app".equals(part)) {
					break parse;
				}
				break;
			case 3:
				if (!"settings".equals(part)) {
					break parse;
				}
				break;
			case 4:
				part4_key = part;
				break;
			case 5:
				part5_func = part;
				break;
			default:
				break parse;
			}
		}
		
		// The token is checked before any handler runs but after parsing, so even a malformed path
		// gets 403 when the token is bad.
		if (!verifyAccessToken(R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		json = R.params;
		
		// process begin
		if ("list".equals(part4_key)) {
			R.reply(norrelioListKeys(json));
		} else if ("new".equals(part4_key)) {
			R.reply(norrelioNewKey(json));
		} else if ("delete".equals(part4_key)) {
			R.reply(norrelioDeleteKey(json));
		} else if (part4_key == null || part5_func == null) {
			json = new JSONObject("{'error':'" + FUNCTION_IS_NOT_SUPPORTED + "'}");
			R.reply(json);
			return;
		} else {
			R.reply(norrelioSettings(part4_key, part5_func, R));
		}
		// process end
	}

}
