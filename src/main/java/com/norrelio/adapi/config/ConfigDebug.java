package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDebug {
  private static final String TAG = "ConfigDebug";
  
  // Make sure to lock and unlock between usage
  protected static ReentrantReadWriteLock m_rwlock;
  
  protected static void readLock()
  {
    m_rwlock.readLock().lock();
  }
  
  protected static void readUnlock()
  {
    m_rwlock.readLock().unlock();
  }
  
  protected static void writeLock()
  {
    m_rwlock.writeLock().lock();
  }
  
  protected static void writeUnlock()
  {
    m_rwlock.writeLock().unlock();
  }
  
  protected static Context m_context;
  
  public static final String USER_PREF_PREFIX = "debug";

  private static Boolean m_adb_enabled  = null;
  private static Boolean m_adb_tcp_enabled  = null;

  /**
   * Initialize the object and return whether it was able
   * to initialize or not.
   * This method is required to be called before any other
   * methods. If it fails none of the other methods can
   * be called.
   * @param context - the context used to access the settings.
   * @return boolean - whether succeeded.
   */
  public static boolean init(Context context)
  {
    m_context = context;
    m_rwlock = new ReentrantReadWriteLock();
    return true;
  }
 
 /**
   * Resets the values.
   */
  public static boolean reset()
  {
    writeLock();
    m_adb_enabled  = null;
    m_adb_tcp_enabled  = null;
    writeUnlock();
    return true;
  }
 
  /**
   * Reads the live ADB state. ADB_ENABLED lives in Settings.Global from API 17 and in
   * Settings.Secure before that. If the read throws, the enabled value stays null.
   */
  private static ContentValues query()
  {
    Boolean isadbenabled = null;
    
    try
    {
      int adbsetting;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
        adbsetting =  Settings.Global.getInt(m_context.getContentResolver(), Settings.Global.ADB_ENABLED);
      }
      else
      {
        adbsetting =  Settings.Secure.getInt(m_context.getContentResolver(), Settings.Secure.ADB_ENABLED);
      }
      isadbenabled = new Boolean(adbsetting != 0);
    } catch(Exception e) {
    }
    // TCP ADB counts as on when the persisted port is positive. apply writes 5555 or 0 so that
    // this test matches.
    int tcpport = SystemProperties.getInt("persist.sys.adb.tcp",0);
    Boolean isadbtcpenabled = new Boolean(tcpport > 0?true:false);
    
    ContentValues values = new ContentValues();
    values.put("debug.adb.enabled", isadbenabled);
    values.put("debug.adb.tcp.enabled", isadbtcpenabled);

    return values;
  }

  /**
   * Exports the current debug settings.
   * @return JSONArray - results or null if error.
   */
  public static JSONArray export()
  {
    try {
      writeLock();
      ContentValues values = query();
      
      Boolean isadbenabled = (Boolean)values.get("debug.adb.enabled");
      Boolean isadbtcpenabled = (Boolean)values.get("debug.adb.tcp.enabled");

      JSONArray arr = new JSONArray();
   
      // A null from query means the setting could not be read, so the entry is left out rather
      // than exported as false.
      if (isadbenabled != null)
      {
        arr.put(new JSONObject().put("name", "debug.adb.enabled").put("value", isadbenabled.booleanValue()));
      }

      if (isadbtcpenabled != null)
      {
        arr.put(new JSONObject().put("name", "debug.adb.tcp.enabled").put("value", isadbtcpenabled.booleanValue()));
      }
      return arr;
    } catch(Exception e){
      e.printStackTrace();
      return null;
    } finally {
      writeUnlock();
    }
  }

  public static boolean isValid()
  {
    return true;
  }

	/**
	 * Checks if there is a a diff between the key/values input and what is stored
	 * in the phone.
	 * Will only check for what is set in the input, so if one only wants
	 * to check against a single value only set that one and all other are not checked.
	 * @return boolean - whether a diff is present or not.
	 */
	public static boolean isDifferent()
	{
    // Only fields set by a setter are compared, and null pending values are skipped. If the live
    // value is null, equals fails and the field counts as different.
    if (!isValid()) return false;
	  
    ContentValues values = query();
    
    if (m_adb_enabled != null && !m_adb_enabled.equals(values.get("debug.adb.enabled")))
      return true;

    if (m_adb_tcp_enabled != null && !m_adb_tcp_enabled.equals(values.get("debug.adb.tcp.enabled")))
      return true;
	  
	  return false;
	}

  /**
   * Tries to write the valid values to the rights location.
   * @return boolean - always false.
   */
  public static boolean apply()
  {
    try {
      writeLock();

      if (!isValid()) return false;
      
      if (null != m_adb_enabled)
      {
        int enabled = 0;
        if ( m_adb_enabled == true )
          enabled = 1;
        // Same API 17 split between Global and Secure as in query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
          Settings.Global.putInt(m_context.getContentResolver(), Settings.Global.ADB_ENABLED, enabled);
        }
        else{
          Settings.Secure.putInt(m_context.getContentResolver(), Settings.Secure.ADB_ENABLED, enabled);
        }
      }

      if (null != m_adb_tcp_enabled)
      {
        int tcpport = 0;
        if (m_adb_tcp_enabled.booleanValue())
        {
          tcpport = 5555;
        }
        SystemProperties.set("persist.sys.adb.tcp", String.valueOf(tcpport));
      }
      return false;
    } catch(Exception e){
      e.printStackTrace();
      return false;
    } finally {
      // Pending values are cleared whether or not the writes succeeded. reset takes the write lock
      // again, which works because the lock is reentrant for the thread already holding it. The
      // outer unlock still follows.
      reset();
      writeUnlock();
    }
  }

  /**
   * Sets the ADB enabled state. True/false
   * @param enabled - whether it is enabled. true/false
   * @return boolean - whether it succeeded.
   */
  public static boolean setAdbEnabled(boolean enabled)
  {
    writeLock();
    m_adb_enabled = new Boolean(enabled);
    writeUnlock();
    return true;
  }

  /**
   * Sets the ADB-TCP enabled state. True/false
   * @param enabled - whether it is enabled. true/false
   * @return boolean - whether it succeeded.
   */
  public static boolean setAdbTcpEnabled(boolean enabled)
  {
    writeLock();
    m_adb_tcp_enabled = new Boolean(enabled);
    writeUnlock();
    return true;
  }

} // ConfigDebug
