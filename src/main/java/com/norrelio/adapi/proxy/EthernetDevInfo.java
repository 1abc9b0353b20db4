package com.norrelio.adapi.proxy;

/**
 * Plain value holder: returned as is by the fallback manager, and read field by field when copying
 * into a platform object.
 */
public class EthernetDevInfo {
	/**
	 * mode for manual setup.
	 */
	public static final String ETH_CONN_MODE_MANUAL = "manual";
	/**
	 * mode for dhcp setup.
	 */
	public static final String ETH_CONN_MODE_DHCP = "dhcp";

	private String m_ifname;

	private String m_ip;

	private String m_netmask;

	private String m_gateway;

	private String m_dns;
	/**
	 * manual or dhcp...
	 */
	private String m_mode;

	/**
	 * interface name. eth0...
	 *
	 * @param ifname
	 */
	public void setIfName(String ifname) {
		m_ifname = ifname;
	}

	/**
	 * eth0....
	 *
	 * @return
	 */
	public String getIfName() {
		// An unset field reads back as an empty string, never null; every getter below follows the
		// same rule.
		if (m_ifname == null) {
			return "";
		}
		return m_ifname;
	}

	/**
	 * 192.168.0.1
	 *
	 * @param ip
	 */
	public void setIpAddress(String ip) {
		m_ip = ip;
	}

	/**
	 * 192.168.0.1
	 *
	 * @return
	 */
	public String getIpAddress() {
		if (m_ip == null) {
			return "";
		}
		return m_ip;
	}

	/**
	 * 255.255.255.0
	 *
	 * @param netmask
	 */
	public void setNetMask(String netmask) {
		m_netmask = netmask;
	}

	/**
	 * 255.255.255.0
	 *
	 * @return
	 */
	public String getNetMask() {
		if (m_netmask == null) {
			return "";
		}
		return m_netmask;
	}

	/**
	 * 192.168.0.1
	 *
	 * @param ip
	 */
	public void setRouteAddr(String ip) {
		m_gateway = ip;
	}

	/**
	 * 192.168.0.1
	 *
	 * @return
	 */
	public String getRouteAddr() {
		if (m_gateway == null) {
			return "";
		}
		return m_gateway;
	}

	/**
	 * setting the dns ip address.
	 *
	 * @param ip
	 */
	public void setDnsAddr(String ip) {
		m_dns = ip;
	}

	/**
	 * getting the dns ip address.
	 *
	 * @return
	 */
	public String getDnsAddr() {
		if (m_dns == null) {
			return "";
		}
		return m_dns;
	}

	/**
	 * setting for manual and dhcp setup mode.
	 *
	 * @param mode
	 */
	public boolean setConnectMode(String mode) {
		// Null is accepted and clears the mode. Any string other than the two constants returns
		// false and keeps the previous mode.
		boolean result = true;

		if (ETH_CONN_MODE_MANUAL.equals(mode) || ETH_CONN_MODE_DHCP.equals(mode) || mode == null) {
			m_mode = mode;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * getting for manual and dhcp setup mode.
	 *
	 * @return
	 */
	public String getConnectMode() {
		// Anything but manual, including an unset mode, reads back as dhcp, so this getter never
		// returns null.
		if (ETH_CONN_MODE_MANUAL.equals(m_mode)) {
			return ETH_CONN_MODE_MANUAL;
		} else {
			return ETH_CONN_MODE_DHCP;
		}
	}
}
