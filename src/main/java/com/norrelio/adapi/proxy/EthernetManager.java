/*
 * Serves both as the selector and as the fallback for Ethernet control. getInstance chooses a
 * reflective wrapper by device family, while the base class itself answers as if no Ethernet
 * device exists. AmlEthernetManager overrides all twelve public methods, so callers can work
 * against this type alone.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.net.DhcpInfo;

import com.norrelio.adapi.servlet.AdapiServlet;

public class EthernetManager {

	private static final String TAG = "EthernetManagerProxy";

	// Picks the implementation that matches the device family
	public static EthernetManager getInstance(Context context) {
		EthernetManager result;

		// AML8726M3 maps to the Aml wrapper, and RK3188 and RK3288 share the Rk wrapper. Any other
		// family gets this base class with its fixed answers.
		switch (AdapiServlet.FAMILY) {
		case AML8726M3_ADAPI: 
			result = new AmlEthernetManager(context);
			break;
		case RK3188_ADAPI:
		case RK3288_ADAPI:
			result = new RkEthernetManager(context);
			break;
		default:
			result = new EthernetManager();
			break;
		}

		return result;
	}

	/**
	 * The state of Ethernet config is unknown
	 */
	public static final int ETH_STATE_UNKNOWN = 0;

	/**
	 * The state of Ethernet config is disabled
	 */
	public static final int ETH_STATE_DISABLED = 1;

	/**
	 * The state of Ethernet config is enabled
	 */
	public static final int ETH_STATE_ENABLED = 2;

	/**
	 * Protected, so code outside this package and its subclasses must go through getInstance.
	 */
	protected EthernetManager() {
	}

	@SuppressWarnings("static-method")
	public boolean isEthConfigured() {
		return false;
	}

	@SuppressWarnings("static-method")
	public EthernetDevInfo getSavedEthConfig() {
		// A fresh EthernetDevInfo, whose getters return empty strings and the mode "dhcp".
		return new EthernetDevInfo();
	}

	@SuppressWarnings("static-method")
	public void updateEthDevInfo(@SuppressWarnings("unused") EthernetDevInfo info) {
	}

	@SuppressWarnings("static-method")
	public String[] getDeviceNameList() {
		return new String[0];		
	}

	@SuppressWarnings("static-method")
	public void setEthEnabled(@SuppressWarnings("unused") boolean state) {
		// The only base method that fails instead of returning a fixed value or doing nothing, so
		// callers on an unsupported family must expect this RuntimeException.
		throw new RuntimeException("not supported");
	}

	@SuppressWarnings("static-method")
	public int getEthState() {
		return ETH_STATE_DISABLED;
	}

	@SuppressWarnings("static-method")
	public boolean ethConfigured() {
		return false;
	}

	@SuppressWarnings("static-method")
	public DhcpInfo getDhcpInfo() {
		return new DhcpInfo();
	}

	@SuppressWarnings("static-method")
	public int getTotalInterface() {
		return 0;
	}

	@SuppressWarnings("static-method")
	public void ethSetDefaultConf() {
	}

	@SuppressWarnings("static-method")
	public boolean isEthDeviceUp() {
		return false;
	}

	@SuppressWarnings("static-method")
	public boolean isEthDeviceAdded() {
		return false;
	}
}
