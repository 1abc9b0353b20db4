/*
 * Stages time settings (time zone, automatic time on/off, automatic time server) in static fields
 * and applies them to the device. query() reads the current time zone, the auto_time system
 * setting and a server string kept in the app's shared preferences. export() emits the values that
 * could be read as JSON name/value pairs, and isDifferent() compares them with staged values.
 * init() must run first because it creates the lock and fills the time-zone lookup used by
 * setTimeZone(). apply() clears the staged values through reset() afterwards, whatever the
 * outcome.
 */
package com.norrelio.adapi.config;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigTime {
	private static final String TAG = "ConfigTime";

    public static final String USER_PREF_PREFIX = "time";

    protected static Context m_context;
	
	protected static ReentrantReadWriteLock m_rwlock;

	/**
	 * Maps each lower-cased time zone id to its canonical spelling so setTimeZone() matches
	 * case-insensitively; for example, europe/paris resolves to Europe/Paris.
	 */
	private static Hashtable<String, String> g_availTimeZones = new Hashtable<String, String>();
	
    protected static void readLock() {
        m_rwlock.readLock().lock();
    }

    protected static void readUnlock() {
        m_rwlock.readLock().unlock();
    }

    protected static void writeLock() {
        m_rwlock.writeLock().lock();
    }

    protected static void writeUnlock() {
        m_rwlock.writeLock().unlock();
    }

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock(); 

		String ids[] = TimeZone.getAvailableIDs();
		for (int i = 0; i < ids.length; ++i)
			g_availTimeZones.put(ids[i].toLowerCase(), ids[i]); 
		
		return true;
	}

	public static boolean reset() {
        writeLock();

		m_timeZone = null;
		m_autoTime_enabled = null;
		m_autoTime_server = null;

        writeUnlock();
		
		return true;
	}
	
	/**
	 * Each read is wrapped on its own, so a failure leaves only that key null. auto_time is read
	 * from Settings.Global from API 17 (JELLY_BEAN_MR1) and from Settings.System before that. The
	 * server string falls back to default when it was never stored.
	 */
	private static ContentValues query() {
		ContentValues values = new ContentValues();

		String timeZone = null;
		try { timeZone = TimeZone.getDefault().getID(); } catch (Exception e) {}
		
		Boolean autoTime_enabled = null;
		try {
			autoTime_enabled = new Boolean(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
					Settings.Global.getInt(m_context.getContentResolver(), "auto_time") != 0 :
					Settings.System.getInt(m_context.getContentResolver(), "auto_time") != 0);
		} catch (Exception e) {
		}

		String autoTime_server = null;
		try {
			autoTime_server = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE)
				.getString("autoTimeServer", "default");
		} catch (Exception e) {
		}
		
		values.put(USER_PREF_PREFIX + ".timeZone", timeZone);
		values.put(USER_PREF_PREFIX + ".autoTime.enabled", autoTime_enabled);
		values.put(USER_PREF_PREFIX + ".autoTime.server", autoTime_server);

		return values;
	}
	
	/**
	 * Values that could not be read are left out rather than written as null, and any exception
	 * makes the whole result null.
	 */
	public static JSONArray export() {
		JSONArray settings = null;

        writeLock();
			
		try {
			ContentValues values = query();
			String timeZone = (String) values.get(USER_PREF_PREFIX + ".timeZone");
			Boolean autoTime_enabled = (Boolean) values.get(USER_PREF_PREFIX + ".autoTime.enabled");
			String autoTime_server = (String) values.get(USER_PREF_PREFIX + ".autoTime.server");

			settings = new JSONArray();
			
			if (timeZone != null)
				settings.put(new JSONObject().put("name", USER_PREF_PREFIX + ".timeZone").put("value", timeZone));
			
			if (autoTime_enabled != null)
				settings.put(new JSONObject().put("name", USER_PREF_PREFIX + ".autoTime.enabled").put("value", autoTime_enabled.booleanValue()));
			
			if (autoTime_server != null)
				settings.put(new JSONObject().put("name", USER_PREF_PREFIX + ".autoTime.server").put("value", autoTime_server));
			
		} catch (Exception e) {
			e.printStackTrace();
			settings = null;
		}

        writeUnlock();

		return settings;
    }
	
	/**
	 * No time setting is checked, so staged values always pass.
	 */
	public static boolean isValid() {
		return true;
	}
	
	/**
	 * Compares each staged non-null value with the snapshot. The enabled flag is compared as a
	 * Boolean, so a failed read (null) counts as different.
	 */
	public static boolean isDifferent() {
		boolean different = false;
		
		if (isValid()) {
			ContentValues values = query();
	
			different = 
				  (m_timeZone != null && !m_timeZone.equals(values.get(USER_PREF_PREFIX + ".timeZone"))) ||
				  (m_autoTime_enabled != null && !m_autoTime_enabled.equals(values.get(USER_PREF_PREFIX + ".autoTime.enabled"))) ||
				  (m_autoTime_server != null && !m_autoTime_server.equals(values.get(USER_PREF_PREFIX + ".autoTime.server")));
		}
		
		return different;
	}
	
	public static boolean apply() {
		boolean result = false;

        writeLock();
		
		try {
			if (isValid()) {
				// result becomes true only through this time zone branch; the auto-time flag and
				// server writes below do not set it.
				if (m_timeZone != null) {
					AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
				    am.setTimeZone(m_timeZone);
					result = true;
				}
				
				if (m_autoTime_enabled != null) {
					// Stored as 1 or 0; query() treats any non-zero value as enabled.
					int v = m_autoTime_enabled.booleanValue() ? 1 : 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
						Settings.Global.putInt(m_context.getContentResolver(), "auto_time", v);
					else
						Settings.System.putInt(m_context.getContentResolver(), "auto_time", v);
				}
				
				if (m_autoTime_server != null) {
					// Written asynchronously by apply(), to the same preferences file and key that
					// query() reads.
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE)
						.edit()
						.putString("autoTimeServer", m_autoTime_server)
						.apply();
				}
				
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		reset();

		writeUnlock();
		
		return result;
	}

    private static String m_timeZone = null;
    private static Boolean m_autoTime_enabled = null;
    private static String m_autoTime_server = null;

    /**
     * Looks the id up case-insensitively. An unknown id returns false and keeps any zone staged
     * earlier.
     */
    public static boolean setTimeZone(String timeZone) {
    	boolean result = false;
    	
    	writeLock();
    	
    	String id = g_availTimeZones.get(timeZone.toLowerCase());
		if (id != null) {
    		m_timeZone = id;
    		result = true;
    	}
		
		writeUnlock();
    	
		return result;
    }

    public static boolean setAutoTimeEnabled(boolean enabled) {
    	writeLock();
    	m_autoTime_enabled = new Boolean(enabled);
    	writeUnlock();
    	return true;
    }
    
    /**
     * Stores the string as given, with no protocol check.
     */
    public static boolean setAutoTimeServer(String server) {
    	writeLock();
    	m_autoTime_server = server;
    	writeUnlock();
    	return true;
    }

    public static boolean setAutoTimeServer(String protocol, String server) {
    	boolean result = false;
    	
    	writeLock();
    	
    	if (protocol.equals("content") || protocol.equals("default")) {
    		m_autoTime_server = protocol;
        	result = true;
    	} else if ((protocol.equals("ntp") || protocol.equals("sntp") || protocol.equals("http")) &&
    		server != null && !server.isEmpty()) {
    		m_autoTime_server = protocol + "://" + server;
        	result = true;
    	}
    	
		writeUnlock();
		
    	return result;
    }
}
