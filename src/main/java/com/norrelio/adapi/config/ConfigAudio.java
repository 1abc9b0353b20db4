/*
 * Stages a target level for the music stream, as a 0–1 ratio, a decibel value or a mute request,
 * and writes it to AudioManager when apply runs. init must run first, because it creates the
 * shared lock and fetches the AudioManager that the other methods use. Setters record the target
 * and raise the tried flag. isValid and isDifferent check that pending state against the live
 * stream volume, and apply pushes it and clears the flag. export reports the current volume as a
 * ratio.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigAudio {
  private static final String TAG = "ConfigAudio";
  
  /**
   * Decibel span mapped onto the stream's index scale; with a maximum index of 15, each step is
   * 60/15 = 4 dB.
   */
  private static final long DB_RANGE = 60;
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
  
  public static final String USER_PREF_PREFIX = "hardware.audioOut";
  
  /**
   * Pending volume index; null means no level has been requested since the last reset.
   */
  protected static Integer m_index = null;
  /**
   * Raised by every setter and cleared only by apply, so reset leaves it as it was.
   */
  private static boolean m_istried = false;
  private static Boolean m_ismute = null;
  
  protected static AudioManager m_audiomanager;
  
  /**
   * Looks up isStreamMute by reflection and returns false when the AudioManager is missing or the
   * lookup or call fails.
   */
  private static boolean isMusicStreamMuted()
  {
    boolean ismusicmuted = false;
    try
    {
      Class audioManager = Class.forName("android.media.AudioManager");
      Method isstreammutedfunc =
          audioManager.getMethod("isStreamMute", new Class[] {Integer.TYPE});
      
      if (m_audiomanager != null && isstreammutedfunc != null){
        Boolean ismuted = (Boolean) isstreammutedfunc.invoke(m_audiomanager, new Object[]{new Integer(AudioManager.STREAM_MUSIC)});
        if (ismuted != null)
        {
          ismusicmuted = ismuted;
        }
        else{
          Log.e(TAG, "invoke "+
              "isStreamMute failed");
        }
      } else{
        Log.e(TAG, "get "+
              "isStreamMute failed");
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "get AudioManager failed");
    }
    return ismusicmuted;
  }
  /**
   * Adds 60 to the dB value, rounds, divides by the dB step and truncates, then clamps to
   * 0..maxindex; with maxindex 15, -30 dB gives 30/4 = 7.5, so index 7, and -70 dB gives -2.5,
   * clamped to 0.
   */
  private static int getVolumeIndexFromDB(double db, int maxindex)
  {
    double dbunit = (double) DB_RANGE/maxindex;
    int index = (int)(Math.round(DB_RANGE+db)/dbunit);
    if (index < 0)
      index = 0;
    else if (index > maxindex)
      index = maxindex;
    return index;
  }
  
  private static int getVolumeIndexFromRatio(double ratio, int maxindex)
  {
    // Maps ratio 0..1 linearly onto -60..0 dB, so 0.5 becomes -30 dB and, with maxindex 15, index
    // 7.
    double db = ratio*DB_RANGE - DB_RANGE;
    int index = getVolumeIndexFromDB(db, maxindex);
    return index;
  }
  
  /**
   * Treats each index step below the maximum as one dB step of amplitude loss; with maxindex 15
   * the factor is 10^(4/20) ≈ 1.585, so index 7 divides 1.0 by it 8 times, giving about 0.025,
   * while the maximum gives 1.0 and index 0 gives exactly 0.
   */
  private static double getRatioFromVolumeIndex(int index,int maxindex)
  {
    double ratio=1.0;
    double minenergyrange = Math.pow(10.0, ((double) DB_RANGE/maxindex/20.0));
    if (index == 0){
      ratio = 0.0;
    }
    else{
      int range = maxindex-index;
      
      for (int i = 0; i < range; i++){
        ratio /= minenergyrange;
      }
    }
    
  
    return ratio;
  }
 
 
  
  public static boolean init(Context context)
  {
    m_context = context;
    m_rwlock = new ReentrantReadWriteLock();
    m_audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return true;
  }
 
 
 
  /**
   * Clears the requested level and mute but not the tried flag, so after a setter and then reset,
   * isValid returns false until apply runs.
   */
  public static boolean reset()
  {
    writeLock();
    m_index = null;
    m_ismute = null;
    writeUnlock();
    return true;
  }
 
 
 
  public static JSONArray export()
  {
    try{
      
      writeLock();
  
      JSONArray arr = new JSONArray();
      // Reads the live stream volume, not the pending one.
      double ratio = getRatioFromVolumeIndex(m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC), m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      String ratiostr = ""+ratio;
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".0.masterSoundLevel").put("value", ratiostr));
      
     
      writeUnlock();
      return arr;
    }catch(Exception e){
     // The failure path also releases the lock, then returns null.
     writeUnlock();
      e.printStackTrace();
      return null;
    }
  }
 
 
 
  public static boolean isValid()
  {
  
    // Before any setter runs nothing is pending, so the state counts as valid; after one, it needs
    // a non-negative index or a mute request, which an out-of-range ratio or a positive dB value
    // does not supply.
    if (m_istried == true)
    {
      if ( (m_index!= null && m_index >= 0) || m_ismute != null)
      {
        return true;
      }else{
        return false;
      }
     
    }
    return true;
  }
 
 
 
  public static boolean isDifferent()
  {
    // Reports a difference when the recorded level does not match the current volume, or mute is
    // requested, unless mute is already satisfied by a current volume of 0.
    if (m_istried == true && ( m_index!= null || m_ismute != null))
    {
      // Example: pending index 5, live volume 5 and no mute gives false; mute requested with live
      // volume 3 gives true.
      if ((m_index == null || m_index != m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) || (m_ismute != null && m_ismute)) && 
          (m_ismute== null || m_ismute == false || m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0))
      {
        return true;
      }
      else
        return false;
    }
    else{
      return false;
    }
  }
 
 
 
  
  public static boolean apply()
  {  
    writeLock();
    // Mute takes precedence over a requested index and sets volume 0; the flags show the system
    // volume UI and play a sound.
    if ( m_ismute != null && m_ismute == true)
    {
      m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND|AudioManager.FLAG_SHOW_UI);
    }
    else if (m_index != null){
      m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, m_index, AudioManager.FLAG_PLAY_SOUND|AudioManager.FLAG_SHOW_UI);

    }
    // Only the tried flag is cleared; the requested index and mute stay stored, but isDifferent
    // returns false until another setter runs.
    m_istried = false;
    
    writeUnlock();
    return true;
  }
  
  public static boolean setSoundLevelRatio(double ratio)
  {
    writeLock();
    m_istried = true;
    // An out-of-range ratio leaves any earlier index in place but still marks the state as tried.
    if (ratio >= 0.0 && ratio <=1.0)
    {
      m_index = new Integer(getVolumeIndexFromRatio(ratio, m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }
    
    writeUnlock();
    return true;
  }
  
  public static boolean setSoundLevelDB(double devicevalue)
  {
    writeLock();
    m_istried = true;
    // Only values at or below 0 dB are accepted; 0 dB maps to the maximum index, and -60 dB or
    // lower maps to 0.
    if (devicevalue <= 0.0)
    {
      m_index = new Integer(getVolumeIndexFromDB(devicevalue, m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }
    writeUnlock();
    return true;
  }
  
  public static boolean setMute()
  {
    writeLock();
    m_istried = true;
    // Mute stays set until reset; a later level setter does not clear it.
    m_ismute = new Boolean( true );
    
    writeUnlock();
    return true;
  }

} // ConfigAudio
