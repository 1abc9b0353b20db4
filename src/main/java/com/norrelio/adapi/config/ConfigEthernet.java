/*
 * Holds pending Ethernet settings, compares them with the adapter's live state, and writes them
 * through EthernetManager. Setters fill the dirty fields and raise the tried flag. refresh reads
 * the enabled state, the saved config and the DHCP lease into the current-value fields, which
 * export and isDifferent then use. refresh takes no lock of its own; export and isDifferent hold
 * the write lock while it runs. init must come first, because it creates that lock and obtains the
 * manager.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.DhcpInfo;
import android.util.Log;

import com.norrelio.adapi.proxy.EthernetDevInfo;
import com.norrelio.adapi.proxy.EthernetManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigEthernet {
  private static final String TAG = "ConfigEthernet";
  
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
  
  public static final String USER_PREF_PREFIX = "net.ethernet";
  
  
  /**
   * Pending values; null, or an empty list for DNS, means that setting was not requested.
   */
  private static Boolean m_isdhcpenabled_dirty = null;
  private static Boolean m_isethenabled_dirty = null;
  private static String m_ip_dirty = null;
  private static String m_gateway_dirty = null;
  private static String m_mask_dirty = null;
  /**
   * DNS servers as last read by refresh, kept beside the other current values.
   */
  private static  List<String> m_dnsservers = new Vector<String>();
  private static  List<String> m_dnsservers_dirty = new Vector<String>();
  /**
   * Raised by every setter and cleared by reset and apply; while it is false, isDifferent returns
   * false and apply writes nothing.
   */
  private static boolean m_istried = false;
  
  private static EthernetManager m_ethmgr;

  // Converts a little-endian packed address into its dotted string form.
  private static String parseByteAddress(int byteaddress)
  {
    String addr = null;
    try
    {
      // 0 is DhcpInfo's value for an absent address, and gives null
      if (byteaddress == 0) return null;
      // ByteBuffer writes big-endian, so an int whose bytes are D C B A from high to low is stored
      // as D C B A, and the swap loop reverses this to the address A.B.C.D.
      byte[] addrbytes = ByteBuffer.allocate(4).putInt(byteaddress).array();
      for (int i=0;i<addrbytes.length/2;i++)
      {
          byte temp = addrbytes[i];
          addrbytes[i] = addrbytes[addrbytes.length-i-1];
          addrbytes[addrbytes.length-i-1] = temp;
      }
      InetAddress ineaddr = InetAddress.getByAddress(addrbytes);
      // InetAddress.toString puts a slash before the address when no host name is known, and that
      // slash is stripped here.
      addr = ineaddr.toString().replace("/", "");
    }
    catch (UnknownHostException e)
    {
    }
    return addr;
  }
  
  /**
   * Current values as last read by refresh; nothing else in this class writes them.
   */
  private static boolean m_isdhcpenabled;
  private static String m_ip;
  private static String m_gateway;
  private static String m_mask;
  
  private static boolean m_isethenabled;
  
  /**
   * Initialize the object and return whether it was able
   * to initialize or not.
   * This method is required to be called before any other
   * methods. If it fails none of the other methods can
   * be called.
   * @return boolean - whether succeeded.
   */
  public static boolean init(Context context)
  {
    m_rwlock = new ReentrantReadWriteLock();
    m_ethmgr = EthernetManager.getInstance(context);
    return true;
  }

  /**
   * Resets the values.
   */
  public static boolean reset()
  {
    writeLock();
    m_istried = false;
    m_isdhcpenabled_dirty = null ;
    m_isethenabled_dirty = null;
    m_ip_dirty = null;
    m_gateway_dirty = null;
    m_mask_dirty = null;
    m_dnsservers_dirty.clear();
    writeUnlock();
    return true;
  }
  
  public static boolean refresh()
  {
    try {
      
      EthernetDevInfo ethernetinfo;
      // Only the enabled state is refreshed unconditionally; if no saved config exists, the other
      // current values keep whatever an earlier refresh stored.
      m_isethenabled = m_ethmgr.getEthState()==EthernetManager.ETH_STATE_ENABLED;
    
      ethernetinfo = m_ethmgr.getSavedEthConfig();
      if (ethernetinfo != null) 
      {
        m_isdhcpenabled = ethernetinfo.getConnectMode().equals("dhcp");
        // The DHCP lease supplies addresses only while Ethernet is enabled and in DHCP mode;
        // otherwise the saved static config is reported, even when DHCP is selected but the port
        // is off.
        if (m_isethenabled && m_isdhcpenabled)
        {
          DhcpInfo dhcpinfo = m_ethmgr.getDhcpInfo();
          m_ip = parseByteAddress(dhcpinfo.ipAddress);
          m_mask = parseByteAddress(dhcpinfo.netmask);
          m_dnsservers.clear();
          // A zero DNS entry in the lease parses to null and is skipped, so the list holds zero to
          // two servers.
          if (parseByteAddress(dhcpinfo.dns1) != null)
            m_dnsservers.add(parseByteAddress(dhcpinfo.dns1));
          if (parseByteAddress(dhcpinfo.dns2) != null)
            m_dnsservers.add(parseByteAddress(dhcpinfo.dns2));          
          m_gateway = parseByteAddress(dhcpinfo.gateway);
        }
        else
        {
          m_ip = ethernetinfo.getIpAddress();
          m_mask = ethernetinfo.getNetMask();
          m_dnsservers.clear();
          // Added even when null, so in this branch the list has exactly one entry.
          m_dnsservers.add(ethernetinfo.getDnsAddr());
          m_gateway = ethernetinfo.getRouteAddr();
        }
      }
      
      // An exception leaves the fields partly updated; export and isDifferent ignore this return
      // value.
      return true;
    }catch(Exception e){
      e.printStackTrace();
      return false;
    }
  }
  
  public static JSONArray export()
  {
    try{
      writeLock();
      refresh();
      JSONArray arr = new JSONArray();
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".enabled").put("value", m_isethenabled));
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".dhcp.enabled").put("value", m_isdhcpenabled));
      String dnsservers="";
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".ip").put("value", m_ip));
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".netmask").put("value", m_mask));
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".gateway").put("value", m_gateway));
      // Joins the non-null servers with commas and drops the trailing comma, so servers x and y
      // become "x,y"; an empty or all-null list gives "".
      if (m_dnsservers.size() > 0)
      {
        for (String dns:m_dnsservers)
        {
          if (dns != null)
            dnsservers += dns+",";
        }
        if (!dnsservers.equals(""))
          dnsservers = dnsservers.substring(0, dnsservers.lastIndexOf(","));
      }
      arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".dnsServers").put("value", dnsservers));
      writeUnlock();
      return arr;
      
    } catch(Exception e){
      writeUnlock();
      e.printStackTrace();
      return null;
    }
  }
  
  public static boolean isValid()
  {
    if (false == m_istried) return true;
    
    // DHCP mode, or no DHCP choice at all, needs nothing else; static mode needs IP, mask, gateway
    // and at least one DNS server.
    if (m_isdhcpenabled_dirty == null || m_isdhcpenabled_dirty)
      return true;
    else if (m_ip_dirty != null && m_mask_dirty != null && m_gateway_dirty != null && m_dnsservers_dirty.size() > 0) 
      return true;
    else
      return false;
    
  }
  
  public static boolean isDifferent()
  {
    try{
      writeLock();
      if (false == m_istried)
      {
        writeUnlock();
        Log.d(TAG, "not tried");
        return false;
      }
      
      // An incomplete static request is reported as a difference without reading the adapter.
      if (!isValid())
      {
        writeUnlock();
        Log.i(TAG, "Check Dirty: Data not valid");
        return true;
      }
      refresh();
      boolean isdiff = false;
      
      Log.d(TAG, "eth enbaled:"+m_isdhcpenabled+
          ","+((m_isdhcpenabled_dirty == null ? "null" : m_isdhcpenabled_dirty)));
      if (null != m_isethenabled_dirty && m_isethenabled != m_isethenabled_dirty)
      {
        isdiff = true;
      }
      
      if (null != m_isdhcpenabled_dirty && m_isdhcpenabled != m_isdhcpenabled_dirty)
      {
        isdiff = true;
      }
      
      // Static values are compared only when DHCP has been explicitly turned off, and they are
      // checked against the values refresh just read.
      if (m_isdhcpenabled_dirty != null && !m_isdhcpenabled_dirty)
      {
        if (m_ip == null || !m_ip.equals(m_ip_dirty))
          isdiff = true;
        if (m_gateway == null || !m_gateway.equals(m_gateway_dirty))
          isdiff = true;
        if (m_mask == null || !m_mask.equals(m_mask_dirty))
          isdiff = true;
        // Both lists are sorted in place, so order does not matter, but the stored lists are
        // reordered too; a size mismatch alone counts as a difference, so a lease reporting two
        // servers never matches the single entry setDNSServers keeps.
        if (m_dnsservers_dirty.size() == m_dnsservers.size())
        {
          Log.d(TAG, "DNS size : "+m_dnsservers.size());
          Log.d(TAG, "DNS dirty size : "+m_dnsservers_dirty.size());
          Collections.sort(m_dnsservers);
          Collections.sort(m_dnsservers_dirty);
          for (int i=0;i<m_dnsservers.size();i++)
          {
            if (m_dnsservers.get(i) == null)
              Log.d(TAG, "DNS null");
            if (m_dnsservers_dirty.get(i) == null)
              Log.d(TAG, "DNS dirty null");
            if (m_dnsservers.get(i) == null || !m_dnsservers.get(i).equals(m_dnsservers_dirty.get(i)))
              isdiff = true;
          }
        }
        else
          isdiff = true;
      }
      
      writeUnlock();
      return isdiff;
    }catch(Exception e){
      // Any exception releases the lock and reports no difference.
      e.printStackTrace(); 
      writeUnlock();
      return false;
    }
  }
 
  /**
   * Tries to write the valid values to the rights location.
   * @return boolean - whether it succeeded.
   */
  public static boolean apply()
  {
    try{
      writeLock();
      if (false == m_istried)
      {
      	writeUnlock();
        return false;
      }

      
      // This is a fresh EthernetDevInfo, not the saved config, so the saved config is rewritten only
      // when a DHCP choice is pending; as in isDifferent, static values count only with DHCP disabled.
      EthernetDevInfo ethernetinfo = new EthernetDevInfo();
	    // The default read here matters only in the branches below, which run only when a DHCP
	    // choice is pending, and it is always replaced by that choice there.
	    boolean isdhcpenabled = ethernetinfo.getConnectMode().equals("dhcp");
	    if (m_isdhcpenabled_dirty != null)
	      isdhcpenabled = m_isdhcpenabled_dirty;
	      
      if (m_isdhcpenabled_dirty == null)
      {
        Log.d(TAG, "no DHCP choice pending, saved config kept");
      }
      else if (isdhcpenabled)
	    {
	      ethernetinfo.setIfName("eth0");
	      ethernetinfo.setConnectMode("dhcp");
	      ethernetinfo.setIpAddress(null);
	      ethernetinfo.setNetMask(null);
	      ethernetinfo.setRouteAddr(null);
	      m_ethmgr.updateEthDevInfo(ethernetinfo);
	    }
	    else
	    {
       	  // Static mode passes the pending IP, mask and gateway as they are, null included; an
       	  // empty pending DNS list makes get(0) throw, which lands in the catch and returns false.
       	  ethernetinfo.setIfName("eth0");
          ethernetinfo.setConnectMode("manual");
          ethernetinfo.setIpAddress(m_ip_dirty);
          ethernetinfo.setNetMask(m_mask_dirty);
          ethernetinfo.setRouteAddr(m_gateway_dirty);
          // only the first DNS server is applied
          ethernetinfo.setDnsAddr(m_dnsservers_dirty.get(0));
          m_ethmgr.updateEthDevInfo(ethernetinfo);
	    }
       
      // Enabling or disabling runs after any config update, so a new config is stored before the
      // port changes state.
      if (m_isethenabled_dirty != null)
      {
        m_ethmgr.setEthEnabled(m_isethenabled_dirty);
      }
      // Pending values stay stored; only the tried flag drops, so isDifferent returns false until
      // another setter runs.
      m_istried = false;
      
      writeUnlock();
      return true;
    }catch(Exception e){
      e.printStackTrace();
      // A failed apply also drops the tried flag, so isDifferent and apply ignore the failed
      // request until a setter runs again.
      m_istried = false;
      writeUnlock();
      return false;
    }
  }
  
  public static boolean setEnableEthernet(boolean enable)
  {
    writeLock();
    m_istried = true;
    m_isethenabled_dirty = new Boolean(enable);
    writeUnlock();
    return true;
  }
  
  public static boolean setEnableDHCP(boolean enable)
  {
    writeLock();
    m_istried = true; 
    Log.d(TAG, "dhcp enabled:"+enable);
    m_isdhcpenabled_dirty = new Boolean(enable);
    writeUnlock();
    return true;
  }
  
  public static boolean setIP(String ip)
  {
    writeLock();
    m_istried = true; 
    // The string is stored without any format check; a null argument clears the pending IP but
    // still marks the state as tried.
    m_ip_dirty = ip;
    writeUnlock();
    return true;
  }
  
  public static boolean setDNSServers(String[] dnssevers)
  {
    writeLock();
    m_istried = true;
    m_dnsservers_dirty.clear();
    // Only index 0 is examined, so ["x","y"] stores just "x", and a null first entry leaves the
    // list empty.
    for (int i=0;i<1 && i<dnssevers.length;i++)
    {
      if (dnssevers[i] != null)
        m_dnsservers_dirty.add(dnssevers[i]);
    }
    writeUnlock();
    return true;
  }
  
  public static boolean setGateway(String gateway)
  {
    writeLock();
    m_istried = true;
    m_gateway_dirty = gateway;
    writeUnlock();
    return true;
  }
  
  public static boolean setNeworkMask(String mask)
  {
    writeLock();
    m_istried = true;
    m_mask_dirty = mask;
    writeUnlock();
    return true;
  }
} // ConfigEthernet
