/*
 * Adapts a hidden platform Ethernet configuration object to the EthernetDevInfo API through
 * reflection. The static initializer looks up the platform class, its no-argument constructor and
 * six setter/getter pairs once. After that, each instance forwards every call to its own wrapped
 * platform object. A failed lookup only logs and leaves that field null, so the class still loads
 * and the failure shows up later as a RuntimeException from the first call that uses it.
 * AmlEthernetManager uses the copy constructor and getObject to hand settings to the platform.
 */
package com.norrelio.adapi.proxy;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AmlEthernetDevInfo extends EthernetDevInfo {

	private static final String TAG = "AmlEthernetDevInfo";

	/**
	 * Shared empty argument array, used for every no-argument reflective call and for the default
	 * constructor.
	 */
	private static final Object[] NO_ARGS = new Object[0];
	private static final Class gEthernetDevInfoClass;
	private static final Constructor gConstructor_default;
	private static final Method gMethod_setIfName;
	private static final Method gMethod_getIfName;
	private static final Method gMethod_setIpAddress;
	private static final Method gMethod_getIpAddress;
	private static final Method gMethod_setNetMask;
	private static final Method gMethod_getNetMask;
	private static final Method gMethod_setRouteAddr;
	private static final Method gMethod_getRouteAddr;
	private static final Method gMethod_setDnsAddr;
	private static final Method gMethod_getDnsAddr;
	private static final Method gMethod_setConnectMode;
	private static final Method gMethod_getConnectMode;

	/**
	 * Returns null instead of throwing when the class is absent, so the static initializer does
	 * not fail on a device without it.
	 */
	private static Class getClass(String name) {
		Class result;

		try {
			result = Class.forName(name);
		} catch (Exception ex) {
			Log.e(TAG, "getClass:" + name + ":  ex = " + ex.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Any Exception is logged and turned into a null result. This includes the
	 * NullPointerException raised when clazz is null after a failed getClass.
	 */
	private static Constructor getConstructor(Class clazz, Class[] prototype) {
		Constructor result;

		try {
			result = clazz.getConstructor(prototype);
		} catch (Exception ex) {
			Log.e(TAG, "getConstructor: ex = " + ex.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Same pattern as getConstructor: a null clazz or a missing public method yields null, and
	 * every later call through that Method then ends in a wrapped NullPointerException.
	 */
	private static Method getMethod(Class clazz, String name, Class[] prototype) {
		Method result;

		try {
			result = clazz.getMethod(name, prototype);
		} catch (Exception ex) {
			Log.e(TAG, "getMethod:" + name + ":  ex = " + ex.toString());
			result = null;
		}

		return result;
	}

	// Resolve the hidden platform class and its accessors by reflection
	static {
		// VOID matches the no-argument getters; PROTO_String matches the single String parameter
		// that each setter here takes, setConnectMode included.
		final Class[] VOID = new Class[0];
		final Class[] PROTO_String = { String.class };

		gEthernetDevInfoClass = getClass("android.net.ethernet.EthernetDevInfo");
		gConstructor_default = getConstructor(gEthernetDevInfoClass, VOID);
		gMethod_setIfName = getMethod(gEthernetDevInfoClass, "setIfName", PROTO_String);
		gMethod_getIfName = getMethod(gEthernetDevInfoClass, "getIfName", VOID);
		gMethod_setIpAddress = getMethod(gEthernetDevInfoClass, "setIpAddress", PROTO_String);
		gMethod_getIpAddress = getMethod(gEthernetDevInfoClass, "getIpAddress", VOID);
		gMethod_setNetMask = getMethod(gEthernetDevInfoClass, "setNetMask", PROTO_String);
		gMethod_getNetMask = getMethod(gEthernetDevInfoClass, "getNetMask", VOID);
		gMethod_setRouteAddr = getMethod(gEthernetDevInfoClass, "setRouteAddr", PROTO_String);
		gMethod_getRouteAddr = getMethod(gEthernetDevInfoClass, "getRouteAddr", VOID);
		gMethod_setDnsAddr = getMethod(gEthernetDevInfoClass, "setDnsAddr", PROTO_String);
		gMethod_getDnsAddr = getMethod(gEthernetDevInfoClass, "getDnsAddr", VOID);
		gMethod_setConnectMode = getMethod(gEthernetDevInfoClass, "setConnectMode", PROTO_String);
		gMethod_getConnectMode = getMethod(gEthernetDevInfoClass, "getConnectMode", VOID);
	}

	/**
	 * Same values as the base-class constants, which these hide.
	 */
	public static final String ETH_CONN_MODE_MANUAL = "manual";
	public static final String ETH_CONN_MODE_DHCP = "dhcp";

	/**
	 * Platform instance that every accessor reads and writes; getObject exposes it so it can be
	 * passed to the platform manager.
	 */
	private final Object mEthernetDevInfo;

	/**
	 * Wraps an existing platform object as is, with no type check. If it is null or of another
	 * class, each accessor fails with a RuntimeException.
	 */
	public AmlEthernetDevInfo(Object object) {
		mEthernetDevInfo = object;
	}

	public AmlEthernetDevInfo() {
		try {
			// If the constructor lookup failed, newInstance is called on null and the resulting
			// NullPointerException is wrapped here.
			mEthernetDevInfo = gConstructor_default.newInstance(NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Copies all six values from any EthernetDevInfo into a fresh platform object. With a
	 * base-class source, null fields arrive as empty strings and the mode arrives as "dhcp" unless
	 * it was "manual".
	 */
	public AmlEthernetDevInfo(EthernetDevInfo proxyInfo) {
		try {
			mEthernetDevInfo = gConstructor_default.newInstance(NO_ARGS);
			setIfName(proxyInfo.getIfName());
			setIpAddress(proxyInfo.getIpAddress());
			setNetMask(proxyInfo.getNetMask());
			setRouteAddr(proxyInfo.getRouteAddr());
			setDnsAddr(proxyInfo.getDnsAddr());
			// The boolean result is discarded, so a mode the platform rejects does not stop the
			// copy.
			setConnectMode(proxyInfo.getConnectMode());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public Object getObject() {
		return mEthernetDevInfo;
	}

	@Override
	public void setIfName(String ifname) {
		try {
			// Method.invoke reports an exception thrown by the platform method as
			// InvocationTargetException, so the cause chain is RuntimeException, then
			// InvocationTargetException, then the original.
			gMethod_setIfName.invoke(mEthernetDevInfo, ifname);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getIfName() {
		try {
			// A null from the platform is returned as null, unlike the base class, which
			// substitutes an empty string.
			return (String) gMethod_getIfName.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setIpAddress(String ip) {
		try {
			gMethod_setIpAddress.invoke(mEthernetDevInfo, ip);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getIpAddress() {
		try {
			return (String) gMethod_getIpAddress.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setNetMask(String ip) {
		try {
			gMethod_setNetMask.invoke(mEthernetDevInfo, ip);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getNetMask() {
		try {
			return (String) gMethod_getNetMask.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setRouteAddr(String ip) {
		try {
			gMethod_setRouteAddr.invoke(mEthernetDevInfo, ip);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getRouteAddr() {
		try {
			return (String) gMethod_getRouteAddr.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setDnsAddr(String ip) {
		try {
			gMethod_setDnsAddr.invoke(mEthernetDevInfo, ip);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getDnsAddr() {
		try {
			return (String) gMethod_getDnsAddr.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean setConnectMode(String mode) {
		try {
			// Method.invoke boxes the platform's boolean result as a Boolean, and it is unboxed
			// here.
			return ((Boolean) gMethod_setConnectMode.invoke(mEthernetDevInfo, mode)).booleanValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String getConnectMode() {
		try {
			return (String) gMethod_getConnectMode.invoke(mEthernetDevInfo, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
