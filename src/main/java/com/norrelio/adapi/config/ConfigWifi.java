/*
 * Holds pending Wi-Fi settings (enabled flag, DHCP flag, SSID, key, authentication method) in
 * static fields, compares them with the device's highest-priority saved network, and writes them
 * out as a new network through WifiManager. init must run first, since it sets the shared Context
 * and the lock that the other methods use. Setters store values and set the tried flag.
 * isDifferent checks them with isValid and against the top saved network and the key read from
 * wpa_supplicant.conf, and apply adds the network above every existing priority. export reports
 * the current device state as name/value JSON pairs under the net.wifi prefix.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norrelio.util.File;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigWifi
{
	/**
	 * Set by init and used for every WifiManager lookup.
	 */
	protected static Context m_context; 
	
	private static final String TAG = "ConfigWifi";
	
	/**
	 * Created by init; every public method except init and isValid takes its write lock, even
	 * export, which only reads.
	 */
	protected static ReentrantReadWriteLock m_rwlock;
	
	/**
	 * Pending values, where null means not set: isValid treats a null DHCP flag as enabled, and
	 * apply restores the prior Wi-Fi state when the enabled flag is null.
	 */
	private static Boolean m_iswifienabled_dirty=null;	
	private static Boolean m_isdhcpenabled_dirty=null;	
	private static String m_ssid_dirty=null;
	private static String m_authmethod_dirty=null;
	private static String m_password_dirty=null;
	/**
	 * Set by any setter and by a failed apply; while it is false, isDifferent returns false.
	 */
	private static boolean m_istried=false;
	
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

	
	/**
	 * Orders configurations by descending priority
	 */
	public static class WifiConfigComparator implements Comparator<WifiConfiguration>
	{
		@Override
		public int compare(WifiConfiguration o1, WifiConfiguration o2)
		{
			// The result is positive when o2 has the higher priority, so a sort puts the highest
			// first; priorities 2 and 7 sort as 7, 2.
			return o2.priority-o1.priority;
		}
	    
	}
	
	/**
	 * Yields 0 when the list is null or empty; apply adds one to the result so the new network
	 * ranks first.
	 */
	private static int getMaxPriority()
	{
		WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();		
		int max_priority=0;
		if(configurednetworks!=null && configurednetworks.size()>0)
		{
			Collections.sort(configurednetworks, new WifiConfigComparator());
			max_priority = configurednetworks.get(0).priority;
		}
		return max_priority;
	}
	
	
    /**
     * Reads stderr to the end and logs it before reading stdout, then returns stdout with a
     * newline after each line plus one extra newline; any exception yields an empty string.
     */
    private static String executeShellCmd(String cmd)
    {
    	try
    	{
	    	Process proc=Runtime.getRuntime().exec(cmd);
	    	BufferedReader errreader=new BufferedReader(new InputStreamReader(proc.getErrorStream()));
	    	String line="";
	    	String err="";
	    	
	    	while((line=errreader.readLine())!=null)
	    	{
	    		err+=line+"\n";
	    	}	    	
	    	err+="\n";
	    	errreader.close();	    	
	    	Log.d(TAG, "err:"+err);
	    	
	    	//stdout
	    	BufferedReader inreader=new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    	String result="";
	    	while((line=inreader.readLine())!=null)
	    	{
	    		result+=line+"\n";
	    	}
	    	result+="\n";
	    	inreader.close();
	    	return result;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return "";
    	}
    
    }
    
    //from wpa_supplicant.conf find the saved password of the highest priority network
    private static String getSavedPassword()
    {
    	try
    	{
    		// Any read or parse failure falls to the catch and gives null.
    		String out=File.readSysClassAsString("/data/misc/wifi/wpa_supplicant.conf");
	    	
	    	String[] lines=out.split("\n");
	    	boolean insegment=false;

	    	int priority=0;
	    	int max_priority=-1;
	    	String password=null;
	    	
	    	String password_candidate=null;
	    	for(int i=0;i<lines.length;i++)
	    	{
	    		String value=lines[i];  	
	    		if(value==null)
	    			break;
	    		// A network={ line opens a block; key and priority lines count only inside a
	    		// block.
	    		if(value.trim().toLowerCase().contains("network={"))
	    		{
	    			insegment=true;
	    			continue;
	    		}
	    		if(value.trim().toLowerCase().contains("psk=") || value.trim().toLowerCase().contains("wep_key0="))
	    		{
	    			if(insegment)
    				{
    					// A limit of 2 keeps any '=' inside the key, so psk="a=b" gives "a=b" with
    					// its quotes, the same quoted form setPassword stores.
    					String[] keypair = value.trim().split("=", 2);
    					password_candidate=keypair[1];
    				}   				
	    			continue;
	    		}
	    		
	    		if(value.trim().toLowerCase().contains("priority"))
	    		{
	    			if(insegment)
    				{
    					String[] keypair = value.trim().split("=");
    					priority=Integer.parseInt(keypair[1]);
    				}
	    			continue;
	    		}
	    		
	    		// A block's key wins only if its priority is strictly greater, so for priorities
	    		// 0, 5, 5 the first 5 block wins; a block with no priority line counts as 0, which
	    		// still beats the starting -1.
	    		if(value.trim().toLowerCase().contains("}"))
	    		{	    				
	    			if(priority>max_priority)
					{
						password=password_candidate;	
						max_priority=priority;
					}
	    			// Reset so that one block's values never carry into the next.
	    			priority=0;
	    			password_candidate=null;
	    			insegment=false;
					continue;
	    		}	    		
	    	}
	    	return password;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Shifts an all-ones int left by the host bits and prints its four bytes from high to low;
     * prefix 24 gives 0xFFFFFF00, which is 255.255.255.0.
     */
    private static String generateipv4netmask(int prefixlength)
    {
    	int netmask=-1;
    	netmask = (netmask<<(32-prefixlength));

		String strnetmask = Integer.toString((netmask>>>24)&0xFF);  
    	
    	strnetmask += "."+Integer.toString((netmask>>>16)&0xFF);  
    	
    	strnetmask += "."+Integer.toString((netmask>>>8)&0xFF);  
    	
    	strnetmask += "."+Integer.toString(netmask&0xFF);  
        
        return strnetmask;
        
    }
    public final static String USER_PREF_PREFIX = "net.wifi";
    
    
	public static boolean init(Context context)
	{
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();	
		
		return true;
	}
	
	/**
	 * Clears every pending value and the tried flag, so isDifferent returns false afterwards.
	 */
	public static boolean reset()
	{
		writeLock();
		m_istried = false;
		m_iswifienabled_dirty=null;
		m_isdhcpenabled_dirty=null;
		m_ssid_dirty=null;
		m_password_dirty=null;
		m_authmethod_dirty=null;
		
		writeUnlock();
		return true;
	}
	
	
	
	public static JSONArray export()
	{		
		try
		{
			writeLock();

			WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);	
			List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();
			
			
			
			JSONArray arr= new JSONArray();
			
			arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".enabled").put("value", wfm.isWifiEnabled()));
			
			// dhcp.enabled is always reported as true, whatever the device uses.
			arr.put(new JSONObject().put("name", USER_PREF_PREFIX+".dhcp.enabled").put("value", true));
			
			if(configurednetworks!=null)
			{
				// Sorted so the first entry is the highest-priority network, the same one
				// isDifferent compares against.
				Collections.sort(configurednetworks, new WifiConfigComparator());
			}		
			
			int count=0;
			if(configurednetworks!=null)
			{
				for(WifiConfiguration config:configurednetworks)
				{
					String keyprefix;
					// Only the first network gets the plain prefix and address details; later ones
					// use alt1, alt2 and so on, so the third network writes net.wifi.alt2.ssid.
					if(count==0)
					{
						keyprefix=USER_PREF_PREFIX+".";
					
						String wifiip=null;
						String wifimask=null;
						String wifigateway=null;
						String wifidnses=null;
		
						try
						{
							// linkProperties is reached by reflection; any failure is logged and
							// leaves the values not yet found as null.
							Class wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
			
							Field linkprop = wificonfigclass.getField("linkProperties");
							LinkProperties curlinkProperties = (LinkProperties) linkprop.get(config);
			
							Iterator<LinkAddress> addressiterator = curlinkProperties.getLinkAddresses().iterator();
							while(addressiterator.hasNext())
							{
								// Only the first address and its prefix length are used.
								LinkAddress linkAddress = addressiterator.next();
								wifiip = linkAddress.getAddress().getHostAddress();
								int netprefixlength = linkAddress.getNetworkPrefixLength();
								wifimask = generateipv4netmask(netprefixlength);
								break;
							}
			
							Iterator<RouteInfo> routeiterator = curlinkProperties.getRoutes().iterator();
							while(routeiterator.hasNext())
							{
								RouteInfo route = routeiterator.next();
								if(route.isDefaultRoute())
								{
									wifigateway = route.getGateway().getHostAddress();
									break;
								}
			
							}
			
							Iterator<InetAddress> dnsiterator = curlinkProperties.getDnsServers().iterator();
							while(dnsiterator.hasNext())
							{
								wifidnses = dnsiterator.next().getHostAddress();
								break;
							}
							while(dnsiterator.hasNext())
							{
								wifidnses += "," + dnsiterator.next().getHostAddress();
								break;
							}
						}
						catch(Exception e)
						{
							Log.e(TAG, "get linkProperties failed");
						}
						
						// org.json removes a key whose value is null, so an entry whose value was
						// not found carries only its name.
						arr.put(new JSONObject().put("name", keyprefix+"dhcp.ip").put("value", wifiip));					
						arr.put(new JSONObject().put("name", keyprefix+"netmask").put("value", wifimask));
						arr.put(new JSONObject().put("name", keyprefix+"gateway").put("value", wifigateway));
						arr.put(new JSONObject().put("name", keyprefix+"dnsServers").put("value", wifidnses));
						
						
					}//end first
					else
					{	
					
						keyprefix=USER_PREF_PREFIX+".alt"+count+".";
					}
					//write ssid and authentication	
					arr.put(new JSONObject().put("name", keyprefix+"ssid").put("value", config.SSID));
						
						String method;
						// Checked in the same order as in isDifferent, so both classify a network
						// the same way.
						if(config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
							method="WPAPSK";
						else if(config.wepKeys!=null && config.wepKeys[0]!=null)
							method="WEP";
						else if(config.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
							method="EAP";
						else
							method="OPEN";
						arr.put(new JSONObject().put("name", keyprefix+"authentication").put("value", method));
					count++;
				}
			}
			
			writeUnlock();
			return arr;
		
		}
		catch(Exception ex)
		{
			// On any exception the lock is released and null is returned, not a partial array.
			writeUnlock();
			ex.printStackTrace();
			return null;
		}
	}
	
	public static boolean isValid()
	{
		// Needs a setter to have run, DHCP unset or true, SSID and method set, and a key unless
		// the method is OPEN.
		return (m_istried && (m_isdhcpenabled_dirty==null || m_isdhcpenabled_dirty) && m_ssid_dirty!=null && m_authmethod_dirty!=null
				&& (m_authmethod_dirty.equals("OPEN") || m_password_dirty!=null));
	}
	
	public static boolean isDifferent()
	{
		try
		{
			writeLock();

			// Nothing set since init, reset or a successful apply means no difference.
			if(!m_istried)
			{
				writeUnlock();
				return false;
			}
			
			if(!isValid())
			{
				Log.i(TAG, "Check Dirty: Data not valid");
				writeUnlock();
				return true;
			}
			
			WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();
			
			WifiConfiguration firstconfig = null;
			
			if(configurednetworks!=null && configurednetworks.size()>0)
			{
				Collections.sort(configurednetworks, new WifiConfigComparator());
				firstconfig = configurednetworks.get(0);
			}	

			// With no saved network there is nothing to match, so the pending values count as
			// different.
			if(firstconfig==null)
			{
				writeUnlock();
				return true;
			}
			
			boolean issame=true;
			
			//check enabled
			boolean iswifienabled = wfm.isWifiEnabled();
			// The enabled state is compared only when it was set.
			if(m_iswifienabled_dirty!=null)
			{
				if(iswifienabled!=m_iswifienabled_dirty)
					issame=false;
			}
			
			//check ssid
			String ssid = firstconfig.SSID;
			
			//check password
			String password = getSavedPassword();
			
			String authmethod;
			if(firstconfig.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
				authmethod="WPAPSK";
			else if(firstconfig.wepKeys!=null && firstconfig.wepKeys[0]!=null)
				authmethod="WEP";
			else if(firstconfig.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
				authmethod="EAP";
			else
				authmethod="OPEN";
			
			// Both sides hold the SSID in double quotes, since setSSID adds them.
			if(!ssid.equals(m_ssid_dirty))
				issame=false;
			if(!authmethod.equals(m_authmethod_dirty))
				issame=false;
			// A missing saved key counts as a difference, unless the method is OPEN.
			if(!authmethod.equals("OPEN") && (password==null || !password.equals(m_password_dirty)))
				issame=false;
			writeUnlock();
			return !issame;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			// Any exception, such as a null SSID on the saved network, gives false.
			return false;
		}
	}
	
	public static boolean setEnableWifi(boolean enabled)
	{
		try
		{
			writeLock();
			
			m_iswifienabled_dirty = new Boolean(enabled);
			m_istried=true;
			writeUnlock();
			return true;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			return false;
		}
	}
	
	public static boolean setEnableDHCP(boolean enabled)
	{
		try
		{
			writeLock();
			
			m_isdhcpenabled_dirty = new Boolean(enabled);
			m_istried=true;
			writeUnlock();
			return true;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			return false;
		}
	}
	
	public static boolean setSSID(String ssid)
	{
		try
		{
			writeLock();
			
			// Double quotes are the form WifiConfiguration uses for a text SSID, so isDifferent
			// can compare the value and apply can store it as is.
			m_ssid_dirty = "\""+ssid+"\"";
			m_istried=true;
			writeUnlock();
			return true;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			return false;
		}
	}
	
	public static boolean setPassword(String password)
	{
		try
		{
			writeLock();
			
			// Quoted, Android reads the key as an ASCII passphrase for both WPA and WEP.
			m_password_dirty = "\""+password+"\"";
			m_istried=true;
			writeUnlock();
			return true;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			return false;
		}
	}
	
	public static boolean setAuthentication(String auth)
	{
		try
		{
			writeLock();
			
			// Matching is case-sensitive and checks WPA first: "WPA2-PSK" becomes WPAPSK, and
			// anything without WPA or WEP, such as "wpa" or "EAP", becomes OPEN.
			if(auth.contains("WPA"))
				m_authmethod_dirty = "WPAPSK";
			else if(auth.contains("WEP"))
				m_authmethod_dirty = "WEP";
			else
				m_authmethod_dirty = "OPEN";
			
			m_istried=true;
			writeUnlock();
			return true;
		}
		catch(Exception ex)
		{
			writeUnlock();
			ex.printStackTrace();
			return false;
		}
	}
	
	public static boolean apply()
	{

		try
		{		
			writeLock();
			
			boolean added = true;
			WifiConfiguration wificonfig = new WifiConfiguration();
			WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);

			{
				wificonfig.SSID = m_ssid_dirty;
				// A null method makes contains throw, so apply fails through the catch and returns
				// false with the tried flag set.
				if(m_authmethod_dirty.contains("WPA"))
				{
					wificonfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK,true);
					wificonfig.preSharedKey = m_password_dirty;
				}
				else if(m_authmethod_dirty.contains("WEP"))
				{
					wificonfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK,false);
					wificonfig.allowedKeyManagement.set(KeyMgmt.NONE,true);
					
					// The key goes in slot 0, and the transmit index points to that slot.
					wificonfig.wepKeys[0]= m_password_dirty;
					wificonfig.wepTxKeyIndex=0;
				}
				else
				{
					// an open network has no key management
					wificonfig.allowedKeyManagement.set(KeyMgmt.NONE,true);
				}
				wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				
				
				// One above the current maximum, so export and isDifferent see this network first.
				wificonfig.priority=getMaxPriority()+1;
				// Marks the SSID as hidden, so scans probe for it by name.
				wificonfig.hiddenSSID = true;

				boolean iswifienabled_orig = wfm.isWifiEnabled();		
				//usually, need to enable wifi
				wfm.setWifiEnabled(true);
				
				
				int networkid=-1;
				// Up to three attempts; a 500 ms pause follows each failure, the last one
				// included.
				for(int i=0;i<3;i++)
				{
					networkid= wfm.addNetwork(wificonfig);
					if(networkid>=0)
						break;
					
					Thread.sleep(500);
				}
				if(networkid>=0)
				{
					// Passing true disables the other networks, so the device connects to this
					// one; saveConfiguration then persists it.
					wfm.enableNetwork(networkid, true);
					wfm.saveConfiguration();
					
				}
				else
				{
					// A failed add is logged, and apply returns false below.
					Log.e(TAG,"add wifi failed");
					added = false;
				}
				
				// The requested state wins; otherwise the state from before the forced enable is
				// restored.
				if(m_iswifienabled_dirty!=null)
				{
					wfm.setWifiEnabled(m_iswifienabled_dirty);
				}
				else
				{
					wfm.setWifiEnabled(iswifienabled_orig);
				}
				
			}
			
			// Clearing the flag makes isDifferent return false until a setter runs again. A failed
			// add and the failure path below set it instead.
			m_istried=!added;
			writeUnlock();
			return added;
		}
		catch(Exception ex)
		{
			// A failure keeps the pending values counted as different.
			m_istried=true;
			writeUnlock();
			
			return false;
		}
	}
}
