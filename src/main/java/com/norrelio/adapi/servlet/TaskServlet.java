/*
 * Serves a token-checked request API that exports the device's settings as a list of name/value
 * pairs, stages an imported list, applies a staged list on commit, and starts factory reset,
 * reboot or power-off. Import and commit form a two-step handshake: importConfiguration resets the
 * Config* holders, filters and validates the incoming list, and stores it with an MD5 commit id in
 * a private preferences file only when something differs from the device; commitConfiguration must
 * then echo that id before updateSettings writes the values. The Config* classes are driven
 * through static reset, set and apply calls, so each pass resets them before loading values. The
 * network, time and debug changes they collect, and the proxy held in this servlet's fields, are
 * applied by updateAfterResponse only after the commit reply has been sent. handleRequest is
 * synchronized, so only one request at a time works with this shared state.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.adapi.config.ConfigAppFallback;
import com.norrelio.adapi.config.ConfigAppStart;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigDebug;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigMobile;
import com.norrelio.adapi.config.ConfigTime;
import com.norrelio.adapi.config.ConfigWifi;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TaskServlet extends AdapiServlet {
	/**
	 * map key string to preference file name
	 */
	private static HashMap<String, String> g_PreferenceKeyNameMap = new HashMap<String, String>() {{
		// Only keys listed here can be read or written by getBooleanFromPreference and
		// setBooleanToPreference; a key missing from this map reads back as the caller's default,
		// and a write to it is dropped without any error.
		put("disableAutoStart", "adapi_app_settings_key_com.norrelio.console");
		put("hideIpAddress", "adapi_app_settings_key_com.norrelio.console");	
	}};
	private final String TAG = "TaskServlet";
	/**
	 * Set by updateSettings when a committed list carries a proxy host or port, and read by
	 * updateAfterResponse together with m_proxyhost and m_proxyport. A commit that names only the
	 * host keeps whatever port was stored before, which is 0 until a port has been committed.
	 */
	private boolean m_isupdateproxy = false;
	private String m_proxyhost = "";
	private int m_proxyport = 0;
	/**
	 * Reads the boolean from the preferences file mapped to the key. The caller's default comes
	 * back both for keys outside the map and for keys whose entry is missing from the file.
	 */
	private boolean getBooleanFromPreference(String key, boolean defValue) {
        boolean ret_value = defValue;
        if (g_PreferenceKeyNameMap.containsKey(key)) {
            final Context context = super.serverContext;
            SharedPreferences preference = context.getSharedPreferences(g_PreferenceKeyNameMap.get(key), context.MODE_PRIVATE);
            if (preference != null) {
            	ret_value = preference.getBoolean(key, defValue);
            }
        }
        return ret_value;
    }
	
	/**
	 * Writes through apply(), which saves to disk asynchronously, so the call returns before the
	 * value is on disk. Keys outside the map are ignored.
	 */
	private void setBooleanToPreference(String key, boolean value) {
        if (g_PreferenceKeyNameMap.containsKey(key)){
        	final Context context = super.serverContext;
            SharedPreferences preference = context.getSharedPreferences(g_PreferenceKeyNameMap.get(key), context.MODE_PRIVATE);
            if (preference != null) {
            	SharedPreferences.Editor editor = preference.edit();
            	editor.putBoolean(key, value);
            	editor.apply();
            }            
        }
    }
	
    /**
     * Compares two pipe-separated day lists by presence of each three-letter day, ignoring case
     * and order, after first requiring the same number of fields. For example "FRI|SUN" against
     * "sun|fri" gives true, and "MON" against "MON|TUE" gives false because the counts are 1 and
     * 2. Both arguments must be non-null, since split is called on each.
     */
    private boolean checkRebootDays(String value, String storedvalue){
    	boolean ret_value = true;
    	String[] days = value.split("\\|"), storeddays = storedvalue.split("\\|");
    	if (days.length == storeddays.length) {
    		if ((value.toUpperCase().contains("SUN")        == storedvalue.toUpperCase().contains("SUN")) &&
    			(value.toUpperCase().contains("MON")		 == storedvalue.toUpperCase().contains("MON")) &&
    			(value.toUpperCase().contains("TUE")		 == storedvalue.toUpperCase().contains("TUE")) &&
    			(value.toUpperCase().contains("WED")		 == storedvalue.toUpperCase().contains("WED")) &&
    			(value.toUpperCase().contains("THU")		 == storedvalue.toUpperCase().contains("THU")) &&
    			(value.toUpperCase().contains("FRI")		 == storedvalue.toUpperCase().contains("FRI")) &&
    			(value.toUpperCase().contains("SAT")		 == storedvalue.toUpperCase().contains("SAT"))) {
    			
    		}else{
    			ret_value = false;
    		}
    	}else{
    		ret_value = false;
    	}
    	return ret_value;
    }
    
    /**
     * Opens the console database, reads the admin row's hash and salt, and returns true only when
     * MD5(password + salt) equals the stored hash. Both the cursor and the database are closed on
     * the success path and on the exception path.
     */
    private boolean checkAdminPassword(String password){
    	boolean ret_value = true;
        Cursor userinfo = null;
        SQLiteDatabase db = null;
        try{
            String consoledbpath = super.serverContext.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
            db = DatabaseWrapper.open(consoledbpath);
            userinfo = DatabaseWrapper.query(db, "SELECT password,salt FROM users where users.name = 'admin'");
            // Cleared before the lookup so that a database without an admin row counts as a
            // mismatch rather than a match.
            ret_value = false;
            if (userinfo.moveToNext()) {
                String oldpass = userinfo.getString(0);
                String salt = userinfo.getString(1);
                String newpass = Hash.md5(password + salt);
                if (oldpass.equals(newpass)) {
                    ret_value = true;
                }
            }
            userinfo.close();
            db.close();
        }catch (Exception ex){
            // Any failure, such as a missing database file or table, reports a mismatch, which the
            // caller reads as a change.
            Log.e(TAG, "check admin password db failed!");
            if(userinfo!=null) {
                userinfo.close();
            }
            if(db!=null){
                db.close();
            }
            ret_value = false;
        }
        return ret_value;
    }
    
	/**
	 * Finds changes in the entries that the Config* holders and the video and app handlers do not
	 * cover, by comparing them with the live values from norrelioExportConfig. The export is built
	 * once per call. Any exception, from the export or from a bad entry, propagates to
	 * isNeedUpdate, which then treats the whole list as unchanged.
	 */
	private boolean checkMiscellaneousNeedUpdate(JSONArray paramsarr) throws Exception{
		boolean isneedupdate = false;
		JSONArray exportparamarr = JSONUtil.getJSONArray(norrelioExportConfig("GET", new JSONObject("{}")), "userPref");
		for (int i = 0; i < paramsarr.length(); i++) {
            JSONObject configobj = (JSONObject) paramsarr.get(i);
            String name = JSONUtil.getString(configobj, "name");
            String value = JSONUtil.getString(configobj, "value");

            if (value != null) {
            	// These prefixes are skipped because isNeedUpdate judges them through the holders'
            	// and handlers' own isDifferent checks.
            	if (name.startsWith("hardware.videoOut") || name.startsWith("app.start") || name.startsWith("app.fallback") || 
            		name.startsWith("net.wifi") || name.startsWith("net.ethernet") || 
            		name.startsWith("hardware.audioOut") || name.startsWith("time") || name.startsWith("debug")) {
            		//ignore
            	}else{
                	String storedvalue = JSONUtil.getFromUserPref(name, exportparamarr);
                	// The RTC power key always counts as a change, whatever value it carries.
                	if (name.equals("hardware.rtc.0.power")) {
                		Log.d(TAG,"Found need update rtc");
                		isneedupdate = true;
                	}
                	if (name.equals("schedule.reboot.days")) {
                		if(!checkRebootDays(value, storedvalue)){
                			isneedupdate = true;
                		}
                	} else 
                	if (name.equals("security.users.admin.password")) {
                		// A password that fails to match the stored salted hash marks an update.
                		if(!checkAdminPassword(value)){
                			isneedupdate = true;
                		}
                	}
                	// Any value that the export lacks, or that differs from it as a plain string,
                	// is a change. For example, an info.playerName of "lobby" against a stored
                	// "hall" sets the flag.
                	if (storedvalue == null || !value.equals(storedvalue)) {
                		isneedupdate = true;
                	}
                }
            }
		}
		return isneedupdate;
	}
	
	/**
	 * Loads every incoming value into the freshly reset Config* holders, nulls entries that the
	 * time and debug setters reject, and then asks each area whether it differs from the device.
	 * It changes paramsarr in place and leaves the holders loaded, and norrelioImportConfig relies
	 * on both through its later isValid checks. Any exception makes it report no change, so a
	 * malformed list stages nothing.
	 */
	private boolean isNeedUpdate(JSONArray paramsarr) {
		boolean isneedupdate = false;
		try{
			// The holders are reset first so that values left over from an earlier import or
			// commit do not take part in this comparison.
			ConfigWifi.reset();
			ConfigEthernet.reset();
			ConfigMobile.reset();
			ConfigAudio.reset();
			ConfigTime.reset();
			ConfigDebug.reset();
	    	for (int i = 0; i < paramsarr.length(); i++) {
	            JSONObject configobj = (JSONObject) paramsarr.get(i);
	            String name = JSONUtil.getString(configobj, "name");
	            String value = JSONUtil.getString(configobj, "value");
	            // Set when a time or debug setter rejects its value. The entry's value is then
	            // nulled in paramsarr so that it leaves the staged list.
	            boolean unset = false;
	            
	            if (value != null) {
	            	if (name.equals("net.wifi.enabled")) {
	            		ConfigWifi.setEnableWifi(Boolean.parseBoolean(value));
	            	} else 
	            	if (name.equals("net.wifi.ssid")) {
	            		ConfigWifi.setSSID(value);
	            	} else 
	            	if (name.equals("net.wifi.password")) {
	            		ConfigWifi.setPassword(value);
	            	} else 
	            	if (name.equals("net.wifi.authentication")) {
	            		ConfigWifi.setAuthentication(value);
	            	} else 
	            	if (name.equals("net.ethernet.enabled")) {
	            		ConfigEthernet.setEnableEthernet(Boolean.parseBoolean(value));	
	            	} else 
	            	if (name.equals("net.ethernet.dhcp.enabled")) {
	            		ConfigEthernet.setEnableDHCP(Boolean.parseBoolean(value));
	            	} else 
	            	if (name.equals("net.ethernet.ip")) {
	            		ConfigEthernet.setIP(value);
	            	} else 
	            	if (name.equals("net.ethernet.netmask")) {
	            		ConfigEthernet.setNeworkMask(value);
	            	} else 
	            	if (name.equals("net.ethernet.gateway")) {
	            		ConfigEthernet.setGateway(value);
	            	} else 
	            	if (name.equals("net.ethernet.dnsServers")) {
	            		// The value is split on commas without trimming, so "a, b" yields "a" and
	            		// " b", the second keeping its leading space.
	            		ConfigEthernet.setDNSServers(value.split(","));
	            	} else 
	            	if (name.equals("net.mobile.pin")) {
	            		ConfigMobile.setPin(value);
	            	} else 
	            	if (name.equals("net.mobile.preferredNetwork")) {
	            		ConfigMobile.setPreferredNetwork(value);
	            	} else 
	            	if (name.equals("net.mobile.apn")) {
	            		ConfigMobile.setApn(value);
	            	} else 
	            	if (name.equals("net.mobile.user")) {
	            		ConfigMobile.setUser(value);
	            	} else 
	            	if (name.equals("net.mobile.password")) {
	            		ConfigMobile.setPassword(value);
	            	} else 
	            	if (name.equals("time.timeZone") || name.equals("time.tzDescription")) {
	            		if(!ConfigTime.setTimeZone(value)) {
	            			unset = true;
	            		}
	            	} else 
	            	if (name.equals("time.autoTime.enabled")) {
	            		if(!ConfigTime.setAutoTimeEnabled(Boolean.parseBoolean(value))) {
	            			unset = true;
	            		}
	            	} else 
	            	if (name.equals("time.autoTime.server")) {
	            		if (!ConfigTime.setAutoTimeServer(value)) {
	            			unset = true;
	            		}
	            	} else 
	            	if (name.equals("debug.adb.enabled")) {
	            		if(!ConfigDebug.setAdbEnabled(Boolean.parseBoolean(value))) {
	            			unset = true;
	            		}
	            	} else
	            	if (name.equals("debug.adb.tcp.enabled")) {
	            		if(!ConfigDebug.setAdbTcpEnabled(Boolean.parseBoolean(value))) {
	            			unset = true;
	            		}
	            	} else
	            	if (name.equals("time.autoUpdate.protocol")) {
	            		// The protocol is applied together with time.autoUpdate.server from the
	            		// same list. If the pair is rejected while a server was given, the server
	            		// entry is nulled here and the protocol entry is nulled further down.
	            		String server = null;
	            		try{
	            			server = JSONUtil.getFromUserPref("time.autoUpdate.server",paramsarr);
	            		}catch(Exception ex){
	            			server = null;
	            		}
	            		
	            		if (!ConfigTime.setAutoTimeServer(value,server)) {
	            			unset = true;
	            		}
	            		if (unset && server != null) {
	            			JSONUtil.putUserPrefValue(paramsarr,"time.autoUpdate.server",null);
	            		}
	            	} else
	            	if (name.equals("hardware.audioOut.0.masterSoundLevel") || name.equals("audio.soundLevel")) {
	            		String volume = value;       		
	            		try{
	            			if(volume.toLowerCase().equals("mute")) {
	                            ConfigAudio.setMute();
	            			} else
	                        if(volume.toLowerCase().contains("db")) {
	                        	ConfigAudio.setSoundLevelDB(Double.parseDouble(volume.substring(0,volume.toLowerCase().indexOf("db"))));
	                        } else
	                        if(volume.contains("%")) {
	                        	ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume.substring(0,volume.lastIndexOf('%')))/100.0);
	                        } else {
	                            ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume));
	                        }
	            		} catch(Exception e) {
	            			// A value that cannot be parsed records -1.0 as the ratio instead of
	            			// throwing, so the loop goes on to the remaining entries.
	            			ConfigAudio.setSoundLevelRatio(-1.0d);
	            		}
	            	} 
	            	
	            	
	            	
	            	if(unset) {
	            		JSONUtil.putUserPrefValue(paramsarr,name,null);
	            	}
	            }
	            
	        }
	    	
	    	// These checks run after the loop because the holders must be fully loaded first. Each
	    	// check runs even after an earlier one has found a change, so every dirty area gets
	    	// logged.
	    	if(checkMiscellaneousNeedUpdate(paramsarr)){
	    		isneedupdate = true;
	    	}
	    	if (HardwareVideoOutSettings.isDifferent(super.serverContext, paramsarr)) {
	        	Log.d(TAG,"Found video dirty");
	        	isneedupdate = true;
	        }
	    	if (ConfigAppStart.newInstance(serverContext).isDifferent(paramsarr)) {
	        	Log.d(TAG,"Found app start dirty");
	        	isneedupdate = true;
	    	}
	    	if (ConfigAppFallback.newInstance(serverContext).isDifferent(paramsarr)) {
	        	Log.d(TAG,"Found app fallback dirty");
	        	isneedupdate = true;
	    	}
	    	if (ConfigAudio.isDifferent()) {
	    		Log.d(TAG,"Found audio dirty");
	    		isneedupdate = true;
	    	}
	    	if (ConfigEthernet.isDifferent()) {
	    		Log.d(TAG,"Found ethernet dirty");
	    		isneedupdate = true;
	    	}
	    	if (ConfigWifi.isDifferent()) {
	    		Log.d(TAG,"Found wifi dirty");
	    		isneedupdate = true;
	    	}    
	    	if (ConfigMobile.isDifferent()) {
	    		Log.d(TAG,"Found mobile dirty");
	    		isneedupdate = true;
	    	} 
	    	if (ConfigTime.isDifferent()) {
	    		Log.d(TAG,"Found time dirty");
	    		isneedupdate = true;
	    	}
	    	if (ConfigDebug.isDifferent()) {
	    		Log.d(TAG,"Found debug dirty");
	    		isneedupdate = true;
	    	}

		} catch (Exception e) {
			// Covers any failure, including a list entry that is not a JSON object and a failing
			// export inside checkMiscellaneousNeedUpdate.
			Log.d(TAG,"isNeedUpdate(): "+e.toString());
			isneedupdate = false;
		}
    	return isneedupdate;
    }	
	
	/**
	 * Reports a restart as needed when the lookup for hardware.rtc.0.power yields null, and as not
	 * needed when it yields a value. A lookup that throws also reports no restart.
	 */
	private boolean isNeedToRestart(JSONArray userprefs){
		boolean needrestart = true;
		try{
			String rtcPower = JSONUtil.getFromUserPref("hardware.rtc.0.power", userprefs);
			needrestart = (rtcPower == null)? true:false;
		}catch(Exception ex){
			needrestart = false;
		}
		return needrestart;
	}

	/**
	 * Dispatches on FAMILY. Only AML8726M3_ADAPI has a handler; every other family does nothing
	 * here.
	 */
	private void setRtcPower(boolean enabled){
		switch(FAMILY){
			case AML8726M3_ADAPI:
				setRtcPower_AML8726M3(false);
			break;
			default:
			break;
		}
	}
	
	/**
	 * Carries out a commit from the staged result of norrelioImportConfig. App start, app fallback
	 * and video output are applied first, and then each remaining known key is written to its
	 * store: the public settings file, the system locale, the admin row in the console database,
	 * the proxy fields, the Config* holders, a system property, the console preferences or the
	 * reboot schedule. Audio takes effect inside this method, but network, time and debug changes
	 * are only loaded into their holders here and are applied later by updateAfterResponse. It
	 * returns false when the list is missing or any step throws, and values written before the
	 * failure stay written.
	 */
	private boolean updateSettings(JSONObject userprefs) {
		boolean result = false;
		try{
			JSONArray configs = JSONUtil.getJSONArray(userprefs,"userPref");
			
			if (configs != null) {
				ConfigWifi.reset();
				ConfigEthernet.reset();
				ConfigMobile.reset();
				ConfigAudio.reset();
				ConfigTime.reset();
				ConfigDebug.reset();
				// These three handlers read their keys from the whole list themselves, so the loop
				// below has no branches for those keys.
				ConfigAppStart.newInstance(super.serverContext).apply(configs);
				ConfigAppFallback.newInstance(super.serverContext).apply(configs);
				HardwareVideoOutSettings.apply(super.serverContext, configs);
				for (int i = 0; i < configs.length(); i++) {
					JSONObject configobj = configs.getJSONObject(i);
					String name = JSONUtil.getString(configobj, "name");
					// values that the import cleared are skipped, as isNeedUpdate skips them
					if (name != null && JSONUtil.getString(configobj, "value") != null) {
						if(name.equals("info.playerName") 
								|| name.equals("info.playGroup")
								|| name.equals("info.playGroupMaster")){
							// Player name and group go to the public settings file that
							// norrelioExportConfig reads back.
							final SharedPreferences sp = super.serverContext.getSharedPreferences("adapi_app_settings_key_public", super.serverContext.MODE_PRIVATE);
							if(sp != null){
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(name, JSONUtil.getString(configobj, "value"));
								editor.apply();
							}
						}else				
						if(name.equals("system.locale")){
							String localvalue = JSONUtil.getString(configobj, "value");
							if(localvalue != null){
								// LocalePicker is a platform-internal class, so it is reached by
								// reflection. The value must have the ll_CC layout, since
								// characters 0 to 1 become the language and 3 to 4 the country;
								// "en_US" gives new Locale("en", "US"). The import path already
								// checked this layout with a regular expression before staging.
								Class<?> clazz = Class.forName("com.android.internal.app.LocalePicker");
								Method method = clazz.getMethod("updateLocale", Locale.class);
								method.invoke(null, new Locale(localvalue.substring(0,2),localvalue.substring(3,5)));
							}else{
								Log.d(TAG,"local get failed");
							}
						}else
						if(name.equals("security.users.admin.password")){
							Cursor userinfo = null;
							SQLiteDatabase db = null;
							String newpassword = JSONUtil.getString(configobj, "value");
							try{
								String consoledbpath = super.serverContext.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
						        db = DatabaseWrapper.open(consoledbpath);
								// A fresh 16-byte salt is drawn for every change, so the same
								// password produces a different stored hash each time. The update
								// runs only when an admin row exists, and the format pads the salt
								// to 32 hex digits even when its leading bytes are zero.
								SecureRandom rn = new SecureRandom(); 	
						        userinfo = DatabaseWrapper.query(db, "SELECT name FROM users where users.name = 'admin'");
						        if (userinfo.moveToNext()) {
						            byte[] saltbytes = new byte[16];
						            rn.nextBytes(saltbytes);
						            // the salt is hex encoded, so it holds no quote inside the SQL literal
						            String newsalt = String.format("%032x", new BigInteger(1, saltbytes));
						            String newpasswordhashed = Hash.md5(newpassword + newsalt);
						            DatabaseWrapper.update(db, "UPDATE users SET password='"+ newpasswordhashed + "', salt='" + newsalt + "' WHERE name='admin'");
						        }
							}catch (Exception ex){
								Log.e(TAG, "update admin password db failed!");
								// Rethrown so that the outer catch marks the whole commit as
								// failed; the finally block still closes the cursor and the
								// database.
								throw ex;
							} finally {
								if(userinfo!=null) {
									userinfo.close();
								}
								if(db!=null){
									db.close();
								}
							}
						}else
						if(name.equals("hardware.rtc.0.power")){
							setRtcPower(false);
						}else
						if(name.equals("net.proxy.host")){
							m_isupdateproxy = true;
							m_proxyhost = JSONUtil.getString(configobj, "value");
						}else
						if(name.equals("net.proxy.port")){
							m_isupdateproxy = true;
							// Integer.parseInt throws on a port that is not a number, which ends
							// the loop and fails the commit, with earlier entries already written.
							m_proxyport = Integer.parseInt(JSONUtil.getString(configobj, "value"));
						}else
						if (name.equals("net.wifi.enabled")) {
		            		ConfigWifi.setEnableWifi(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));
		            	} else 
		            	if (name.equals("net.wifi.ssid")) {
		            		ConfigWifi.setSSID(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.wifi.password")) {
		            		ConfigWifi.setPassword(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.wifi.authentication")) {
		            		ConfigWifi.setAuthentication(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.ethernet.enabled")) {
		            		ConfigEthernet.setEnableEthernet(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));	
		            	} else 
		            	if (name.equals("net.ethernet.dhcp.enabled")) {
		            		ConfigEthernet.setEnableDHCP(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));
		            	} else 
		            	if (name.equals("net.ethernet.ip")) {
		            		ConfigEthernet.setIP(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.ethernet.netmask")) {
		            		ConfigEthernet.setNeworkMask(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.ethernet.gateway")) {
		            		ConfigEthernet.setGateway(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.ethernet.dnsServers")) {
		            		ConfigEthernet.setDNSServers(JSONUtil.getString(configobj, "value").split(","));
		            	} else 
		            	if (name.equals("net.mobile.pin")) {
		            		ConfigMobile.setPin(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.mobile.preferredNetwork")) {
		            		ConfigMobile.setPreferredNetwork(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.mobile.apn")) {
		            		ConfigMobile.setApn(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.mobile.user")) {
		            		ConfigMobile.setUser(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("net.mobile.password")) {
		            		ConfigMobile.setPassword(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("time.timeZone") || name.equals("time.tzDescription")) {
		            		ConfigTime.setTimeZone(JSONUtil.getString(configobj, "value"));
		            	} else 
		            	if (name.equals("time.autoTime.enabled")) {
		            		ConfigTime.setAutoTimeEnabled(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));
		            	} else 
		            	if (name.equals("time.autoTime.server")) {
		            		ConfigTime.setAutoTimeServer(JSONUtil.getString(configobj, "value"));
		            	} else
		            	if (name.equals("time.autoUpdate.protocol")) {
		            		String value = JSONUtil.getString(configobj, "value");
		            		String server = null;
		            		try{
		            			server = JSONUtil.getFromUserPref("time.autoUpdate.server",configs);
		            		}catch(Exception ex){
		            			server = null;
		            		}
		            		ConfigTime.setAutoTimeServer(value,server);
		            	} else
		            	if (name.equals("debug.adb.enabled")) {
		            		ConfigDebug.setAdbEnabled(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));
		            	} else
		            	if (name.equals("debug.adb.tcp.enabled")) {
		            		ConfigDebug.setAdbTcpEnabled(Boolean.parseBoolean(JSONUtil.getString(configobj, "value")));
		            	} else
		            	if (name.equals("hardware.audioOut.0.masterSoundLevel") || name.equals("audio.soundLevel")) {
		            		String volume = JSONUtil.getString(configobj, "value");
		            		try{
		                        if(volume.toLowerCase().equals("mute")) {
		                            ConfigAudio.setMute();
		            			} else
		                        if(volume.toLowerCase().contains("db")) {
		                        	ConfigAudio.setSoundLevelDB(Double.parseDouble(volume.substring(0,volume.toLowerCase().indexOf("db"))));
		                        } else
		                        if(volume.contains("%")) {
		                        	ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume.substring(0,volume.lastIndexOf('%')))/100.0);
		                        } else {
		                            ConfigAudio.setSoundLevelRatio(Double.parseDouble(volume));
		                        }
		                        // Audio is applied entry by entry here. A bad value is only logged
		                        // and does not fail the commit.
		                        ConfigAudio.apply();
		                   } catch(Exception e) {
		                        Log.e(TAG, "commit soundLevel Error");
		                   }
		                } else
		                if (name.equals("hardware.videoOut.0.cec.enabled") || name.equals("display.hdmi.cec.enabled")) {
		                	final String key = "persist.sys.display.cecEnabled";
		            		final String value = JSONUtil.getString(configobj, "value");
		                	// Either name writes its raw value to the same persistent system
		                	// property.
		                	ReflectionUtil.setSystemProperty(key, value);
		                } else
		                if (name.equals("app.settings.com.norrelio.console.disableAutoStart")) { 
	                		setBooleanToPreference("disableAutoStart", JSONUtil.getBoolean(configobj, "value"));
	            		} else 
	            		if (name.equals("app.settings.com.norrelio.console.hideIpAddress")) {
	            			setBooleanToPreference("hideIpAddress", JSONUtil.getBoolean(configobj, "value"));
	            		} else 		            		
	            		if(name.equals("schedule.reboot.days")){
	                    	Log.d(TAG,"reboot days");
	                    	// Only the days field of the stored schedule JSON is replaced, so its
	                    	// time field is kept. Empty fields left by stray pipes are dropped:
	                    	// "FRI||SUN|" splits to FRI, empty, SUN and is stored as
	                    	// ["FRI","SUN"].
	                    	SharedPreferences preference = super.serverContext.getSharedPreferences("adapi_servlet",super.serverContext.MODE_PRIVATE);
	            	    	if (preference != null) {
	            	    		String rebootString = preference.getString("REBOOT_SCHEDULE", "{}");
	                    	    JSONObject rebootobj = new JSONObject(rebootString);
	                    	    String daystring = JSONUtil.getString(configobj, "value");//eg:FRI|SUN|SAT
	                    	    Log.d(TAG,daystring);
	                    	    String[] days = daystring.trim().split("\\|");
	            	    		if (days != null) {
	            	    			JSONArray daysarry = new JSONArray();
	            	    			for(int j=0;j<days.length;j++){
	            	    				if(!days[j].equals("")){
	            	    					daysarry.put(days[j]);
	            	    				}
	            	    			}
	            	    			rebootobj.put("days", daysarry);
	            	    			SharedPreferences.Editor editor = preference.edit();
	            	    			editor.putString("REBOOT_SCHEDULE", rebootobj.toString());
	            	    			editor.apply();
	            	    		}
	            	    	}
		            	}else
		            	if(name.equals("schedule.reboot.time")){
	                    	// Only the time field of the stored schedule is replaced, so its days
	                    	// field is kept.
	                    	SharedPreferences preference = super.serverContext.getSharedPreferences("adapi_servlet",super.serverContext.MODE_PRIVATE);
	            	    	if (preference != null) {
	            	    		String rebootString = preference.getString("REBOOT_SCHEDULE", "{}");
	                    	    JSONObject rebootobj = new JSONObject(rebootString);
	                    	    rebootobj.put("time", JSONUtil.getString(configobj, "value"));
	            	    		SharedPreferences.Editor editor = preference.edit();
	            	    		editor.putString("REBOOT_SCHEDULE", rebootobj.toString());
	            	    		editor.apply();
	            	    	}
	            		}
	            	}
	            }
				result = true;
			} else {
				result = false;
			}
		}catch(Exception ex){
			result = false;
		}
		return result;
	}

	/**
	 * Called from handleRequest only after a successful commit reply has been sent. It applies the
	 * proxy and then each network, time and debug holder that updateSettings loaded and that still
	 * differs from the device. The first exception skips every apply after it and is only logged.
	 */
	private void updateAfterResponse(){
		try{
			if(m_isupdateproxy){
				ProxyInfo proxyprops = new ProxyInfo(m_proxyhost, m_proxyport,"");
				ConnectivityManager cm = (ConnectivityManager) super.serverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// setGlobalProxy is not in the public SDK, so it is looked up and called by
				// reflection.
				Class<?> clazz = Class.forName("android.net.ConnectivityManager");
				Method setglobalproxymethod = clazz.getMethod("setGlobalProxy",new Class[]{ProxyInfo.class});
				setglobalproxymethod.invoke(cm, proxyprops);
			}
			if(ConfigWifi.isDifferent()){
				ConfigWifi.apply();
			}
			if(ConfigEthernet.isDifferent()){
				ConfigEthernet.apply();
			}
			if(ConfigMobile.isDifferent()){
				ConfigMobile.apply();
			}
			if(ConfigTime.isDifferent()){
				ConfigTime.apply();
			}
			if(ConfigDebug.isDifferent()){
				ConfigDebug.apply();
			}
    	} catch(Exception e) {
    		Log.d(TAG,"Set Failed");
    		e.printStackTrace();
    	}
	}

	private String parseByteAddress(int byteaddress){
		String address = null;
		try{
			byte[] ar = BigInteger.valueOf(byteaddress).toByteArray();
			byte temp; 
			for(int i=0; i<ar.length/2; i++){ 
				temp=ar[i];
				ar[i]=ar[ar.length-i-1];
				ar[ar.length-i-1]=temp;
		    }         
	        InetAddress inetaddress = InetAddress.getByAddress(ar);
	        address = inetaddress.toString().replace("/", "");
		}catch(UnknownHostException e){
			address = null;
		}
        return address;
	}
	
	/**
	 * Picks the reset path by FAMILY. In the default path, when external storage is not emulated,
	 * it asks the internal storage formatter service to format and reset, reading the service's
	 * action and component from static fields by reflection; otherwise it broadcasts MASTER_CLEAR.
	 * Each path returns an empty object.
	 */
	private JSONObject norrelioFactoryReset() throws JSONException {
		JSONObject object = null;
		switch(FAMILY){
			case AML8726M3_ADAPI:
				object = norrelioFactoryReset_AML8726M3();
			break;
			default:{
			    if (!android.os.Environment.isExternalStorageEmulated()) {
			        try {
			            Class<?>  clazz = Class.forName("com.android.internal.os.storage.ExternalStorageFormatter");
			            Field actionfield = clazz.getField("FORMAT_AND_FACTORY_RESET");
			            Intent intent = new Intent((String)actionfield.get(clazz));
			            Field componentfield = clazz.getField("COMPONENT_NAME");
			            intent.setComponent((ComponentName)componentfield.get(clazz));
			            super.serverContext.startService(intent);
			            object = new JSONObject("{}");
			            // This break leaves the switch, so the broadcast below is sent only when
			            // storage is emulated or the reflective start threw.
			            break;
			        } catch (Exception e) {
				    }
			    }
			    // fallback
			    Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
			    ContextWrapper.sendBroadcast(super.serverContext, intent);
			    object = new JSONObject("{}");
			}
			break;
		}
		return object;
	}

    /**
     * The empty object is built and returned only if PowerManager.reboot returns to its caller.
     */
    private JSONObject norrelioReboot() throws JSONException{
        ((PowerManager)super.serverContext.getSystemService(super.serverContext.POWER_SERVICE)).reboot("reboot");
        return new JSONObject("{}");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the servlet's
     * context rather than from an activity.
     */
    private JSONObject norrelioPowerOff() throws JSONException{
        Intent poweroffintent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        poweroffintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextWrapper.startActivity(super.serverContext, poweroffintent);
        return new JSONObject("{}");
    }
    
    /**
     * Accepts userPref either as an object, converted to name/value pairs, or as an array, and
     * answers with an error when it is neither. When isNeedUpdate finds a change, unsupported
     * locales and every area that fails validation are nulled, and the final list is stored with
     * its commit id. When nothing changed, the reply carries an empty commitId and restartRequired
     * false, and the staged import from any earlier call stays in place.
     */
    private JSONObject norrelioImportConfig(String method, JSONObject params) throws JSONException, NumberFormatException, Exception{
    	final Context context = super.serverContext;
    	final SharedPreferences pref = context.getSharedPreferences("adapi_import_config", 
    			context.MODE_PRIVATE);
    	
    	JSONArray userprefs = null;
        Object paramObj = params.opt("userPref");
        if (paramObj instanceof JSONObject) {
            userprefs = JSONUtil.covertToNameValueArray((JSONObject) paramObj);
        } else if (paramObj instanceof JSONArray) {
            userprefs = (JSONArray) paramObj;
        }
    	if(userprefs == null){
			return new JSONObject("{'error':'parameters missed'}");
    	}else{
    		ConfigEthernet.reset();
			ConfigWifi.reset();
			ConfigAudio.reset();
			ConfigMobile.reset();
			ConfigTime.reset();
			ConfigDebug.reset();
			// The filters run before isNeedUpdate so that entries they drop neither count as
			// changes nor reach the staged list.
			userprefs = ConfigAppStart.newInstance(super.serverContext).filterInvalid(userprefs);
			userprefs = ConfigAppFallback.newInstance(super.serverContext).filterInvalid(userprefs);
			userprefs = HardwareVideoOutSettings.filterInvalid(userprefs);
    		String commitId = "";
    		boolean restartRequired = false;
    		if(isNeedUpdate(userprefs)){
    			for(int i = 0; i < userprefs.length(); i++){
        			JSONObject configobj = userprefs.getJSONObject(i);
        			String name = JSONUtil.getString(configobj, "name");
        			if(name != null){
        				if(name.equals("system.locale")){
        					String localeName = JSONUtil.getString(configobj, "value");
        					if (localeName != null) {
        						boolean localesupported = false;
        						// Exactly two letters, an underscore and two letters are accepted,
        						// as in "en_US". Any other form throws and aborts the whole
        						// import, while a well-formed locale that the system assets lack
        						// only has its value nulled.
        						if(!Pattern.matches("^\\p{Alpha}{2}_\\p{Alpha}{2}$", localeName)){
        							throw new Exception("invalid locale format");
        						}
        						String[] supportedlocale = Resources.getSystem().getAssets().getLocales();
        						for(int j=0; j<supportedlocale.length; j++){
        							if(supportedlocale[j].toLowerCase().equals(localeName.toLowerCase())){
        								localesupported = true;
        							}
        						}
        						if(!localesupported){
        							JSONUtil.putUserPrefValue(userprefs,name,null);
        						}
        					}
        				}
        			}
   				}
    			
    			// isValid reads the state that isNeedUpdate left in the holders, so these checks
    			// must follow it. An invalid audio level nulls only its own key, while an invalid
    			// network, time or debug area nulls every entry under its prefix.
    			if(JSONUtil.isArrayContainsKeyPrefix("hardware.audioOut.0.masterSoundLevel",userprefs) && !ConfigAudio.isValid()){
    				JSONUtil.putUserPrefValue(userprefs,"hardware.audioOut.0.masterSoundLevel",null);
    			}
    			
        		if(JSONUtil.isArrayContainsKeyPrefix("net.wifi",userprefs) && !ConfigWifi.isValid()){
        			JSONUtil.putUserPrefValuesByPrefix(userprefs,"net.wifi",null);
        		}
        		
        		if(JSONUtil.isArrayContainsKeyPrefix("net.ethernet",userprefs) && !ConfigEthernet.isValid()){
        			JSONUtil.putUserPrefValuesByPrefix(userprefs,"net.ethernet",null);
        		}
        		
        		if(JSONUtil.isArrayContainsKeyPrefix("net.mobile",userprefs) && !ConfigMobile.isValid()){
        			JSONUtil.putUserPrefValuesByPrefix(userprefs,"net.mobile",null);
        		}

        		if(JSONUtil.isArrayContainsKeyPrefix("time",userprefs) && !ConfigTime.isValid()){
        			JSONUtil.putUserPrefValuesByPrefix(userprefs,"time",null);
        		}
        		
        		if(JSONUtil.isArrayContainsKeyPrefix("debug",userprefs) && !ConfigDebug.isValid()){
        			JSONUtil.putUserPrefValuesByPrefix(userprefs,"debug",null);
        		}
        		// The id is the MD5 of the final, nulled list, so a later import that differs in
        		// any value produces a different id.
        		commitId = Hash.md5(userprefs.toString());
        		restartRequired = isNeedToRestart(userprefs);
    		}else{
    			//do nothing
    		}
    		
    		JSONObject result = new JSONObject();
			result.put("commitId", commitId);
			result.put("restartRequired", restartRequired);
			result.put("userPref", userprefs);
			// Only a changed list is stored. clear() first removes any earlier staged import, so
			// only the newest id can be committed.
			if(!"".equals(commitId) ) {
	            final SharedPreferences.Editor editor = pref.edit();
	            editor.clear();
	            editor.putString("userPref", result.toString());
	            editor.apply();
			}
        	Log.d(TAG,"import userprefs, commitId:"+commitId);
    		return result;
    	}
    }
    
    /**
     * Requires a commitId parameter and compares it with the id of the staged import. Nothing
     * staged reads as "{}" with no id, so every commit then fails as not valid. On a match the
     * reply echoes the id and the stored restartRequired flag, and handleRequest uses the id's
     * presence to run updateAfterResponse. The staged import is left in place, so the same id can
     * be committed again.
     */
    private JSONObject norrelioCommitConfig(String method, JSONObject params) throws JSONException, NumberFormatException {
    	final Context context = super.serverContext;
    	final SharedPreferences pref = context.getSharedPreferences("adapi_import_config",context.MODE_PRIVATE);
		String commitid = JSONUtil.getString(params, "commitId");
        JSONObject userprefs = new JSONObject(pref.getString("userPref", "{}"));
        String storedid;
		if(commitid != null){
			storedid = JSONUtil.getString(userprefs, "commitId");
        	JSONObject object = new JSONObject("{}");
        	if(commitid != null && commitid.equals(storedid)){
        		if (updateSettings(userprefs)) {
        			object.put("commitId", storedid);
        			Boolean needrestart = JSONUtil.getBoolean(userprefs,"restartRequired");
        			object.put("restartRequired", needrestart);
        		} else {
        			object.put("error", "settings not applied");
        		}
        	}else{
        		object.put("error", "commit id not valid");
        	}
        	return object;
		}else{
			return new JSONObject("{'error':'parameters missed'}");
		}
    }
    
    /**
     * Builds the live configuration as one userPref array. It is both the exportConfiguration
     * reply and the baseline that checkMiscellaneousNeedUpdate compares against. Public settings,
     * locale, proxy, video outputs, app start and fallback, console flags and the reboot schedule
     * come first, then the audio, wifi, ethernet, mobile, time and debug exports in that order. An
     * area whose export is null is logged and left out, so the array can be missing those names.
     */
    private JSONObject norrelioExportConfig(String method, JSONObject params) throws JSONException, NumberFormatException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	SharedPreferences preference = null;
        final Context context = super.serverContext;
        preference = context.getSharedPreferences("adapi_app_settings_key_public",context.MODE_PRIVATE);
        String playerName = "", playGroup = "", playGroupMaster = "";
    	if (preference != null) {
    		playerName = preference.getString("info.playerName", "");
        	playGroup = preference.getString("info.playGroup", "");
        	playGroupMaster = preference.getString("info.playGroupMaster","");
        }
    	
    	// Locale.toString yields the ll_CC form, such as "en_US", which is the layout the import
    	// accepts for system.locale.
    	String localeName = super.serverContext.getResources().getConfiguration().locale.toString();
        
        ConnectivityManager cm = (ConnectivityManager) super.serverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> clazz = Class.forName("android.net.ConnectivityManager");
        // getGlobalProxy is not in the public SDK, so it is called by reflection. With no global
        // proxy the host stays "" and the port 0.
        Method getglobalproxymethod = clazz.getMethod("getGlobalProxy");
        String proxyhost = "";
        int proxyport = 0;
        if(getglobalproxymethod != null){
        	ProxyInfo proxyprops = (ProxyInfo)(getglobalproxymethod.invoke(cm));
        	if(proxyprops !=null){
        		proxyhost = proxyprops.getHost();
        		proxyport = proxyprops.getPort();
        	}
        }
        
        JSONArray audiopref = ConfigAudio.export();
        if (audiopref == null) {
        	Log.e(TAG, "get audio config failed");
        }
        
        JSONArray wifipref = ConfigWifi.export();
        if (wifipref == null) {
        	Log.e(TAG, "get ethernet config failed");
        }
        
        JSONArray ethpref = ConfigEthernet.export();
        if (ethpref == null) {
        	Log.e(TAG, "get ethernet config failed");
        }
        
        JSONArray mobilepref = ConfigMobile.export();
        if (mobilepref == null) {
        	Log.e(TAG, "get mobile config failed");
        }
        
    	String rebootString = "{}";
    	preference = context.getSharedPreferences("adapi_servlet",context.MODE_PRIVATE);
    	if (preference != null) {
    		rebootString = preference.getString("REBOOT_SCHEDULE", "{}");
        }
    	JSONObject rebootobj = new JSONObject(rebootString);
    	
        JSONArray timepref = ConfigTime.export();
        if (timepref == null) {
        	Log.e(TAG, "get time config failed");
        }
        
        JSONArray debugpref = ConfigDebug.export();
        if (debugpref == null) {
        	Log.e(TAG, "get debug config failed");
        }

        String rebootdays = "";
        // The stored days array is joined with pipes, so ["FRI","SUN"] exports as "FRI|SUN". An
        // empty or missing array exports as "".
        JSONArray rebootdaysarr = JSONUtil.getJSONArray(rebootobj, "days");
        HardwareVideoOutSettings[] vouts = HardwareVideoOutSettings.fetchSystem(super.serverContext);
        if (rebootdaysarr != null) {
        	for (int i = 0; i < rebootdaysarr.length(); i++) {
        		rebootdays = rebootdays + rebootdaysarr.getString(i);
        		if(i < rebootdaysarr.length() - 1){
        			rebootdays = rebootdays + "|";
        		}
        	}
        }
        String reboottime = JSONUtil.getString(rebootobj, "time");
        JSONObject configobj = new JSONObject();
        JSONArray userprefs = new JSONArray();
        configobj.put("userPref", userprefs);
        
        userprefs.put(JSONUtil.getNameValueJSON("info.playerName", playerName));
        userprefs.put(JSONUtil.getNameValueJSON("info.playGroup", playGroup));
        userprefs.put(JSONUtil.getNameValueJSON("info.playGroupMaster", playGroupMaster));
        userprefs.put(JSONUtil.getNameValueJSON("system.locale", localeName));
        // The proxy type is always reported as HTTP; no setting is read for it.
        userprefs.put(JSONUtil.getNameValueJSON("net.proxy.type", "HTTP"));
        userprefs.put(JSONUtil.getNameValueJSON("net.proxy.host", proxyhost));
        userprefs.put(JSONUtil.getNameValueJSON("net.proxy.port", proxyport));
        // Each video output adds only the parts it reports, so a null format, margin or rotation
        // leaves that name out of the list.
        for(int i=0;i<vouts.length;i++){
        	if(vouts[i].getFormat() != null){
        		userprefs.put(vouts[i].getFormatJSONbyNameValue());
        	}
        	if(vouts[i].getMargin() != null){
        		userprefs.put(vouts[i].getMarginJSONbyNameValue());
        	}
        	if(vouts[i].getRotation() != null){
        		userprefs.put(vouts[i].getRotationJSONByNameValue());
        	}
        }
        
        JSONArray appstartpref = ConfigAppStart.newInstance(super.serverContext).exportAsJSONArray();
        if (appstartpref != null) {
        	for(int i = 0; i < appstartpref.length(); i++){
        		userprefs.put(appstartpref.optJSONObject(i));
        	}
        }
        
        JSONArray appfallback = ConfigAppFallback.newInstance(super.serverContext).exportAsJSONArray();
        if (appfallback != null) {
        	for(int i = 0; i < appfallback.length(); i++){
        		userprefs.put(appfallback.optJSONObject(i));
        	}
        }
        
        userprefs.put(JSONUtil.getNameValueJSON("app.settings.com.norrelio.console.disableAutoStart", 
        		getBooleanFromPreference("disableAutoStart", false)));
        
        userprefs.put(JSONUtil.getNameValueJSON("app.settings.com.norrelio.console.hideIpAddress",
				getBooleanFromPreference("hideIpAddress", false)));
        
        userprefs.put(JSONUtil.getNameValueJSON("schedule.reboot.days", rebootdays));
        userprefs.put(JSONUtil.getNameValueJSON("schedule.reboot.time", reboottime));
        
        if (audiopref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < audiopref.length(); i++) {
				arr.put(audiopref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get ethernet json array failed");
		}
        
        if (wifipref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < wifipref.length(); i++) {
				arr.put(wifipref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get wifi json array failed");
		}
        
        if (ethpref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < ethpref.length(); i++) {
				arr.put(ethpref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get ethernet json array failed");
		}
        
        if (mobilepref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < mobilepref.length(); i++) {
				arr.put(mobilepref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get mobile json array failed");
		}
        
        if (timepref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < timepref.length(); i++) {
				arr.put(timepref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get time json array failed");
		}
        if (debugpref != null) {
        	JSONArray arr = configobj.getJSONArray("userPref");
        	for (int i = 0; i < debugpref.length(); i++) {
				arr.put(debugpref.getJSONObject(i));
			}
        	configobj.put("userPref", arr);
        } else {
			Log.e(TAG, "get time json array failed");
		}
		return configobj;
    }

    /**
     * Checks the access token before any function runs; a bad token gets 403 and an error body. An
     * unknown function name sets 500 and throws. For a commit, the reply is written before
     * updateAfterResponse, and only a reply that carries commitId, meaning updateSettings
     * succeeded, triggers it. The synchronized modifier stops imports, commits and exports from
     * interleaving on the shared holders and proxy fields.
     */
    @Override
    public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
    	String funcName = R.getFunc();
    	if(!verifyAccessToken(R.access_token)) {
    		R.response.setStatus(HttpStatus.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
    	} else if(funcName.equals("exportConfiguration")) {
    		R.response.setStatus(HttpStatus.SC_OK);
            R.reply(norrelioExportConfig(R.request.getMethod(), R.params));
        } else if(funcName.equals("importConfiguration")) {
        	R.response.setStatus(HttpStatus.SC_OK);
        	R.reply(norrelioImportConfig(R.request.getMethod(), R.params));
        } else if(funcName.equals("commitConfiguration")) {
        	R.response.setStatus(HttpStatus.SC_OK);
        	JSONObject committed = norrelioCommitConfig(R.request.getMethod(), R.params);
        	R.reply(committed);
        	if (committed.has("commitId")) {
        		Log.d(TAG,"Set after response");
        		updateAfterResponse();
        	}
        } else if(funcName.equals("factoryReset")) {
        	R.response.setStatus(HttpStatus.SC_OK);
        	R.reply(norrelioFactoryReset());
        } else if(funcName.equals("reboot")) {
        	R.response.setStatus(HttpStatus.SC_OK);
            R.reply(norrelioReboot());
        } else if(funcName.equals("powerOff")) {	
        	R.response.setStatus(HttpStatus.SC_OK);
            R.reply(norrelioPowerOff());		
        }else {
            R.response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            throw new Exception(funcName + " not supported.");
        }
    }
    
    /**
     * Stores the reset request in a persistent system property, which survives the reboot that
     * follows, then reboots with a reason string. The empty object is returned only if reboot
     * returns.
     */
    private JSONObject norrelioFactoryReset_AML8726M3() throws JSONException {
        ReflectionUtil.setSystemProperty("persist.norrelio.adapireset", "all");
        ((PowerManager)super.serverContext.getSystemService(super.serverContext.POWER_SERVICE)).reboot("NorreLio factory reset");
        return new JSONObject("{}");
    }
	
    /**
     * Opens the sysfs register file without append, replacing its contents with the single
     * character "0". Any failure, such as a missing node or no write permission, is only logged.
     */
    private void setRtcPower_AML8726M3(boolean enabled){
    	try{
    		File fileobj = new File("/sys/class/aml_rtc/rtc_static_reg");
            if (fileobj != null) {
                String cmd = "0";
                FileOutputStream os = new FileOutputStream(fileobj, false);
                os.write(cmd.getBytes());
                os.close();
            }
        }catch(Exception e){
        	e.printStackTrace();
        	Log.d(TAG,"Close RTC power failed");
        }
    }
}
