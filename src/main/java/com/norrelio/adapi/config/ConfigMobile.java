/*
 * Stages mobile-network settings (APN, user, password, SIM PIN, preferred network) in static
 * fields through the setters, then writes them to the device in apply(). Current values come from
 * query(), which reads the carriers content-provider row named DEFAULT plus two system properties.
 * export() turns that snapshot into name/value JSON entries, and isDifferent() compares it with
 * the staged values. A null staged field means leave that setting alone. init() must run first
 * because it creates the lock and telephony manager the other methods use.
 */
package com.norrelio.adapi.config;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.norrelio.android.ReflectionUtil;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigMobile {
	private static final String TAG = "ConfigMobile";

    public static final String USER_PREF_PREFIX = "net.mobile"; 

    protected static Context m_context;
	
	static final Uri CARRIERS_CONTENT_URI        = Uri.parse("content://telephony/carriers");
	static final Uri CARRIERS_PREFERAPN_URI      = Uri.parse("content://telephony/carriers/preferapn");

	static final String SYSTEM_PROPERTY_SIM_PIN = "persist.norrelio.sim_pin";
	static final String SYSTEM_PROPERTY_PREFERRED_NETWORK = "persist.norrelio.mobile_network";

	private static TelephonyManager m_telmgr;
	
	/**
	 * Guards the staged fields; it is created in init(), so locking before init() throws a
	 * NullPointerException.
	 */
	protected static ReentrantReadWriteLock m_rwlock;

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
		m_telmgr = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		return true;
	}

	public static boolean reset() {
        writeLock();

		m_apn = null;
		m_user = null;
		m_password = null;
		m_pin = null;
		m_preferredNetwork = null;

        writeUnlock();
		
		return true;
	}
	
	/**
	 * Builds a snapshot of current settings. pin and preferredNetwork come from system properties,
	 * with preferredNetwork falling back to AUTO. apn, user and password come from the first
	 * DEFAULT carriers row. A missing row, missing column or read error gives an empty string for
	 * those three keys, so callers never see null for them.
	 */
	private static ContentValues query() {
		final String[] proj = {"apn", "user", "password"};
		ContentValues values = new ContentValues();

		values.put("pin", ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_SIM_PIN));
		values.put("preferredNetwork", ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_PREFERRED_NETWORK, "AUTO"));

		final String selection = "name = 'DEFAULT'";

		Cursor cursor = m_context.getContentResolver().query(CARRIERS_CONTENT_URI, 
				proj, selection, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			for (String k : proj) {
				String v = null;
				try {
					int column = cursor.getColumnIndex(k);
					if (column >= 0) {
						v = cursor.getString(column);
					}
				} catch (Exception e) {
				}
				
				if (v == null)
					v = "";
					
				values.put(k, v);
			}
		} else {
			for (String k : proj)
				values.put(k, "");
		}

		if (cursor != null)
			cursor.close();
		
		return values;
	}
	
	/**
	 * Produces entries named net.mobile.*; the password is queried but not exported. Any
	 * exception, including one from a missing pin value, makes the result null rather than a
	 * partial array.
	 */
	public static JSONArray export() {
        writeLock();

		JSONArray settings = null;
		
		try {
			ContentValues values = query();
			settings = new JSONArray();
			
			settings.put(new JSONObject().put("name", "net.mobile.apn").put("value", values.getAsString("apn")));
			settings.put(new JSONObject().put("name", "net.mobile.user").put("value", values.getAsString("user")));
			settings.put(new JSONObject().put("name", "net.mobile.preferredNetwork").put("value", values.getAsString("preferredNetwork")));
			
			// A pin property equal to REJ is reported as a separate pin_rejected flag instead of
			// as a value.
			if (values.getAsString("pin").equals("REJ"))
				settings.put(new JSONObject().put("name", "net.mobile.pin_rejected").put("value", true));
			
		} catch (Exception e) {
			e.printStackTrace();
			settings = null;
		}

        writeUnlock();

		return settings;
    }
	
	/**
	 * Accepts no PIN, an empty PIN, or exactly four digits: 1234 passes, while 12345 or 12a4 fail.
	 * When this is false, apply() writes nothing and isDifferent() reports false.
	 */
	public static boolean isValid() {
		return (m_pin == null || m_pin.isEmpty() || m_pin.matches("^\\d{4}$"));
	}
	
	/**
	 * True when any staged non-null value differs from the device snapshot; fields that were never
	 * staged never count as differences.
	 */
	public static boolean isDifferent() {
		boolean different = false;
		
		if (isValid()) {
			ContentValues values = query();
	
			different = 
				  (m_pin != null && !m_pin.equals(values.getAsString("pin"))) ||
				  (m_preferredNetwork != null && !m_preferredNetwork.equals(values.getAsString("preferredNetwork"))) ||
				  (m_apn != null && !m_apn.equals(values.getAsString("apn"))) ||
				  (m_user != null && !m_user.equals(values.getAsString("user"))) ||
				  (m_password != null && !m_password.equals(values.getAsString("password")));
		}
		
		return different;
	}
	
	/**
	 * Writes staged values under the write lock. The reset() call near the end takes the same lock
	 * again, which works because the write lock is reentrant for the thread holding it. Returns
	 * true if anything was written, and false if nothing was staged, validation failed or any step
	 * threw. All staged values are cleared in every case.
	 */
	public static boolean apply() {
		boolean result = false;

        writeLock();
		
		try {
			if (isValid()) {
				// The carriers table is touched only when at least one of apn, user or password is
				// staged.
				if (m_apn != null || m_user != null || m_password != null) {
					final String selection = "name = 'DEFAULT'";
			
					ContentValues values = new ContentValues();
					
					if (m_apn != null)
						values.put("apn", m_apn);
					
					if (m_user != null)
						values.put("user", m_user);
					
					if (m_password != null)
						values.put("password", m_password);
					
					// authtype is set to 3 only when a non-empty user or password is staged;
					// staging both as empty strings leaves authtype unchanged.
					if ((m_user != null && !m_user.isEmpty()) ||
							(m_password != null && !m_password.isEmpty()))
						values.put("authtype", new Integer(3));
					
					long id = -1;
					Cursor cursor = m_context.getContentResolver().query(CARRIERS_CONTENT_URI, 
							new String[]{"_id"}, selection, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						try {
							id = cursor.getLong(0);
						} catch (Exception e) {
						}
					}
					
					if (cursor != null)
						cursor.close();
					
					// No DEFAULT row was found, so id is still -1. One is inserted with fixed
					// identification fields and marked current, and its id is parsed from the
					// returned URI.
					if (id < 0) {
						values.put("name", "DEFAULT");
						values.put("numeric", "**");
						values.put("mcc", "*");
						values.put("mnc", "*");
						values.put("type", "default");
						values.put("current", new Integer(1));

						id = ContentUris.parseId(m_context.getContentResolver().insert(CARRIERS_CONTENT_URI, values));
					} else {
						Uri uri = ContentUris.withAppendedId(CARRIERS_CONTENT_URI, id);
						m_context.getContentResolver().update(uri, values, null, null);
					}
                    ContentValues prefer_values = new ContentValues();
					prefer_values.put("apn_id", new Integer((int)id));
					// Deleting first keeps one preferred entry, pointing at the DEFAULT row found or inserted above.
					m_context.getContentResolver().delete(CARRIERS_PREFERAPN_URI, null, null);
					m_context.getContentResolver().insert(CARRIERS_PREFERAPN_URI, prefer_values);
					
					result = true;
				}
				
				if (m_preferredNetwork != null) {
					ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_PREFERRED_NETWORK, m_preferredNetwork);
					result = true;
				}

				if (m_pin != null) {
					ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_SIM_PIN, m_pin);
					result = true;
					// If the SIM is waiting for a PIN, setting ctl.restart asks Android's init to
					// restart ril-daemon after the new PIN property is stored.
					if (m_telmgr != null && m_telmgr.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED)
						ReflectionUtil.setSystemProperty("ctl.restart", "ril-daemon");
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

    /**
     * Staged values; null means not staged, and reset() returns all of them to null.
     */
    private static String m_apn = null;
    private static String m_user = null;
    private static String m_password = null;
    private static String m_pin = null;
    private static String m_preferredNetwork = null;
    
    /**
     * Each setter stages one value under the write lock and returns true; no checking happens
     * until isValid() or apply().
     */
    public static boolean setPin(String pin) {
    	writeLock();
    	m_pin = pin;
    	writeUnlock();
    	return true;
    }
    
    public static boolean setPreferredNetwork(String preferredNetwork) {
    	writeLock();
    	m_preferredNetwork = preferredNetwork;
		writeUnlock();
    	return true;
    }
    
    public static boolean setApn(String apn) {
    	writeLock();
    	m_apn = apn;
		writeUnlock();
    	return true;
    }
    
    public static boolean setUser(String user) {
    	writeLock();
    	m_user = user;
		writeUnlock();
    	return true;
    }
    
    public static boolean setPassword(String password) {
    	writeLock();
    	m_password = password;
		writeUnlock();
    	return true;
    }
}
