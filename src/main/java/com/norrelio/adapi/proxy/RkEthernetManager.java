/*
 * Drives the board's Ethernet through reflection on the platform's hidden
 * android.net.ethernet.EthernetManager service and through the settings database. The static
 * initializer resolves the hidden class and its methods once, and every instance calls them on the
 * "ethernet" system service obtained in the constructor. The saved static configuration is read
 * from and written to Settings.System keys. The live DHCP lease is read from system properties
 * named after the interface. Most overrides first ask for the interface name and treat a null or
 * empty name as "no Ethernet device".
 */
package com.norrelio.adapi.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.android.ReflectionUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * EthernetManager implementation of RKChips, this is a reflect implementation.
 * In ROCKCHIPS platform, the "Ethernet" is always configured via setting database.
 */
public class RkEthernetManager extends EthernetManager {
    
    /**
     * Values compared against getEthernetIfaceState(); only UP is tested, in isEthDeviceUp.
     */
    public static final int ETHER_IFACE_STATE_DOWN = 0;
    public static final int ETHER_IFACE_STATE_UP = 1;
    
    /**
     * Values shared by the carrier and connect state getters; only DISCONNECTED is ever compared
     * against.
     */
    public static final int ETHER_STATE_DISCONNECTED = 0;
    public static final int ETHER_STATE_CONNECTING = 1;
    public static final int ETHER_STATE_CONNECTED = 2;

    /**
     * Empty argument array handed to Method.invoke for the no-argument hidden methods.
     */
    private static final Object[] NO_ARGS = new Object[]{};
    
    /**
     * Only ethernet_on is read from Settings.Secure; the static IP keys below live in
     * Settings.System.
     */
    private static final String ETHERNET_ON = "ethernet_on";
    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";
    
    /**
     * Resolved once when the class loads; each is null when its lookup failed, and every later
     * call through it then ends in a RuntimeException.
     */
    private static final Class gEthernetManagerClass;
    private static final Method gMethod_getEthernetConnectState;
    private static final Method gMethod_getEthernetIfaceState;
    private static final Method gMethod_getEthernetCarrierState;
    private static final Method gMethod_setEthernetEnabled;
    private static final Method gMethod_getEthernetIfaceName;
    
        
    /**
     * Logs and returns null instead of throwing, so a missing class does not abort the static
     * initializer.
     */
    private static Class getClass(String clsname){
        Class clazz;
        try{
            clazz = Class.forName(clsname);
        }catch(Exception ex){
            Log.e("RkEthernetManager", "getClass:" + clsname + ":  ex = " + ex.toString());
            clazz = null;
        }
        return clazz;
    }
    /**
     * When clazz is null, getMethod throws a NullPointerException that is caught here, so all five
     * handles become null together if the hidden class is absent.
     */
    private static Method getMethod(Class clazz, String name, Class[] proto){
        Method method;
        try{
            method = clazz.getMethod(name, proto);
        }catch(Exception ex){
            Log.e("RkEthernetManager", "getMethod: " + name + ": ex = " + ex.toString());
            method = null;
        }
        return method;
    }
    
    static{
        // Fully qualified name of the hidden platform class; it is not visible to the SDK, hence
        // the reflective lookup.
        final String EthernetManager = "android.net.ethernet.EthernetManager";
        
        // An empty Class array selects the no-argument overloads, and Boolean.TYPE matches a
        // primitive boolean parameter, not java.lang.Boolean.
        final Class[] VOID = new Class[]{};
        final Class[] PROTO_Boolean = new Class[]{Boolean.TYPE};
        gEthernetManagerClass = getClass(EthernetManager);
        gMethod_getEthernetConnectState = getMethod(gEthernetManagerClass, "getEthernetConnectState", VOID);
        gMethod_getEthernetIfaceState = getMethod(gEthernetManagerClass, "getEthernetIfaceState", VOID);
        gMethod_getEthernetCarrierState = getMethod(gEthernetManagerClass, "getEthernetCarrierState", VOID);
        gMethod_setEthernetEnabled = getMethod(gEthernetManagerClass, "setEthernetEnabled", PROTO_Boolean);
        gMethod_getEthernetIfaceName = getMethod(gEthernetManagerClass, "getEthernetIfaceName", VOID);
    }
    
    
    /**
     * Target object of every reflective invoke; the constructor wraps any failure in a
     * RuntimeException.
     */
    private final Object mEthernetManager;
    private final ContentResolver mContentResolver;
    public RkEthernetManager(Context context){    
        try{
            this.mContentResolver = context.getContentResolver();
            this.mEthernetManager = context.getSystemService("ethernet");
        }catch(Exception ex){
            //should never get exception here.
            throw new RuntimeException(ex);
        }
    }
    
    //parse an integer string, returns 0 on failure.
    private static int methodFilter_parseInteger(String idata){
        // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "86400" gives 86400
        // and "0x10" gives 16. A null or malformed value throws inside the try and leaves 0.
        int data = 0;
        try{
            data = Integer.decode(idata);
        }catch(Exception e){
            //keep data = 0;
        }
        return data;
    }
    
    //convert an address string to an int in DhcpInfo byte order, returns 0 on failure.
    private static int methodFilter_parseInetAddress(String ipAddress){
        // DhcpInfo stores IPv4 addresses as ints with the first octet in the lowest byte; 0
        // doubles as "unknown".
        int data = 0;
        try{
            // getByName takes an empty or null name as the loopback address
            if (ipAddress == null || ipAddress.isEmpty()) return data;
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            byte[] address = inetAddress.getAddress();
            data = ((address[3] & 0xff) << 24) |
                    ((address[2] & 0xff) << 16) |
                    ((address[1] & 0xff) << 8) |
                    ((address[0] & 0xff));
        }catch(Exception e){
            //keep data = 0;
        }
        return data;
    }
    
    
    /**
     * Each of the five wrappers unboxes the reflective result, and any failure (a null handle, an
     * access error, or an exception thrown by the service) is rethrown unchecked.
     */
    public int getEthernetConnectState(){
        try{
            return (Integer)gMethod_getEthernetConnectState.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex); //should never get here
        }
    }
    public int getEthernetIfaceState(){
        try{
            return (Integer)gMethod_getEthernetIfaceState.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex); //should never get here
        }
    }
    public int getEthernetCarrierState(){
        try{
            return (Integer)gMethod_getEthernetCarrierState.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex); //should never get here
        }
    }
    public boolean setEthernetEnabled(boolean enabled){
        try{
            return (Boolean)gMethod_setEthernetEnabled.invoke(mEthernetManager, new Object[]{ enabled });
        }catch(Exception ex){
            throw new RuntimeException(ex); //should never get here
        }
    }
    public String getEthernetIfaceName(){
        try{
            return (String)gMethod_getEthernetIfaceName.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex); //should never get here
        }
    }
    
    
    
    @Override
    public boolean isEthConfigured() {
        return true;
    }

    @Override
    public EthernetDevInfo getSavedEthConfig() {
        // Builds the configuration from the stored static settings, not from the live lease, so
        // the address fields are null when the keys were never written.
        EthernetDevInfo info = new EthernetDevInfo();
        
        info.setIfName(this.getEthernetIfaceName());
        info.setIpAddress(Settings.System.getString(mContentResolver, ETHERNET_STATIC_IP));
        info.setNetMask(Settings.System.getString(mContentResolver, ETHERNET_STATIC_NETMASK));
        info.setRouteAddr(Settings.System.getString(mContentResolver, ETHERNET_STATIC_GATEWAY));
        
        String dns1 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS1);
        String dns2 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS2);
            
        if(dns1 != null && dns1.isEmpty())dns1 = null;
        if(dns2 != null && dns2.isEmpty())dns2 = null;

        if(dns2 == null){
            info.setDnsAddr(dns1);
        }else{
            if(dns1 == null){
                info.setDnsAddr(dns2);
            }else{
                info.setDnsAddr(dns1 + "," + dns2);
            }
        }
        
        // Only a stored value of exactly 1 means manual; a missing key defaults to 0, which
        // reports "dhcp".
        int manual= Settings.System.getInt(mContentResolver, ETHERNET_USE_STATIC_IP, 0);
        info.setConnectMode(manual == 1 ? "manual" : "dhcp");
        
        return info;
    }

    @Override
    public void updateEthDevInfo(EthernetDevInfo info) {
        // Mirrors getSavedEthConfig, so a saved config can be read back. The DNS string is split
        // back into the two keys.
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_IP, info.getIpAddress());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_NETMASK, info.getNetMask());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_GATEWAY, info.getRouteAddr());
        
        // "a,b" gives dns1 "a" and dns2 "b"; "a" clears dns2 to ""; entries after the second are
        // dropped. "".split(",") yields one empty element, so both keys become "".
        String dns[] = info.getDnsAddr().split(",");
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS1, dns.length > 0 ? dns[0] : "");
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS2, dns.length > 1 ? dns[1] : "");
            
        // Only an exact, case-sensitive "manual" selects static IP; any other mode, including
        // null, stores 0 (DHCP).
        Settings.System.putInt(mContentResolver, ETHERNET_USE_STATIC_IP, "manual".equals(info.getConnectMode()) ? 1: 0);
    }

    @Override
    public String[] getDeviceNameList() {
        // At most one interface is reported, because the hidden service exposes a single interface
        // name.
        String name = getEthernetIfaceName();
        if(name == null || name.isEmpty()){
            return new String[0];
        }else{
            return new String[]{ name };
        }
    }

    @Override
    public void setEthEnabled(boolean enabled) {
        setEthernetEnabled(enabled);
    }

    @Override
    public int getEthState() {
        // Without an interface the state is DISABLED whatever the setting says.
        String name = getEthernetIfaceName();
        if(name == null || name.isEmpty()){
            return ETH_STATE_DISABLED;
        }else{
            // A missing ethernet_on key defaults to 1, so Ethernet counts as enabled until it is
            // explicitly turned off.
            int on =
            Settings.Secure.getInt(mContentResolver, ETHERNET_ON, 1);
            if(on == 1)
                return ETH_STATE_ENABLED;
            else
                return ETH_STATE_DISABLED;
        }
    }
    
    @Override
    public boolean ethConfigured() {
        return isEthConfigured();
    }
    
    @Override
    public DhcpInfo getDhcpInfo() {
        // Reads the lease that the DHCP client publishes as system properties. Every field stays 0
        // when there is no interface or a property cannot be parsed.
        DhcpInfo info = new DhcpInfo();
        String ifname = this.getEthernetIfaceName();
        if(ifname == null || ifname.isEmpty()){
            //no interface returns empty info
        }else{
            // For an interface "eth0" this yields keys such as "dhcp.eth0.ipaddress" and
            // "dhcp.eth0.mask".
            final String ETHERNET = "dhcp." + ifname + ".";
            final String dns1 = ReflectionUtil.getSystemProperty(ETHERNET+"dns1");
            final String dns2 = ReflectionUtil.getSystemProperty(ETHERNET+"dns2");
            final String gateway = ReflectionUtil.getSystemProperty(ETHERNET+"gateway");
            final String ipaddress = ReflectionUtil.getSystemProperty(ETHERNET+"ipaddress");
            final String leasetime = ReflectionUtil.getSystemProperty(ETHERNET+"leasetime");
            final String netmask = ReflectionUtil.getSystemProperty(ETHERNET+"mask");
            final String server = ReflectionUtil.getSystemProperty(ETHERNET+"server");
            
            info.dns1 = methodFilter_parseInetAddress(dns1);
            info.dns2 = methodFilter_parseInetAddress(dns2);
            info.gateway = methodFilter_parseInetAddress(gateway);
            info.ipAddress = methodFilter_parseInetAddress(ipaddress);
            // Lease time is a plain number rather than an address, so it goes through the integer
            // parser.
            info.leaseDuration = methodFilter_parseInteger(leasetime);
            info.netmask = methodFilter_parseInetAddress(netmask);
            info.serverAddress = methodFilter_parseInetAddress(server);
        }
        return info;
    }
    @Override
    public int getTotalInterface() {
        String ifname = this.getEthernetIfaceName();
        if(ifname == null || ifname.isEmpty()){
            return 0;
        }else{
            return 1;
        }
    }
    @Override
    public void ethSetDefaultConf() {
        // Overwrites the stored static settings with whatever a freshly constructed
        // EthernetDevInfo holds.
        EthernetDevInfo info = new EthernetDevInfo();
        updateEthDevInfo(info);
    }
    @Override
    public boolean isEthDeviceUp() {
        // The && chain short-circuits, so the three reflective state calls are made only while
        // Ethernet is enabled with a named interface. Both carrier and connect state must be
        // anything other than DISCONNECTED.
        return this.getEthState() == ETH_STATE_ENABLED
           && this.getEthernetIfaceState() == ETHER_IFACE_STATE_UP   //the device state is UP
           && this.getEthernetCarrierState() != ETHER_STATE_DISCONNECTED
           && this.getEthernetConnectState() != ETHER_STATE_DISCONNECTED;
    }
    @Override
    public boolean isEthDeviceAdded() {
        // The device counts as added exactly when the service reports a non-empty interface name.
        String ifname = this.getEthernetIfaceName();
        return !(ifname == null || ifname.isEmpty());
    }
    
}
