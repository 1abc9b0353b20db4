/*
 * Drives the platform's hidden Ethernet manager through reflection behind the EthernetManager API.
 * The static initializer resolves the manager class and twelve of its methods once. The
 * constructor fetches the manager from the Context under the service name "ethernet", and each
 * override forwards to it, unboxing primitive results. Configuration objects cross the boundary as
 * AmlEthernetDevInfo: results are wrapped, and inputs are first copied into a new platform object.
 * Any lookup or call failure surfaces as a RuntimeException from the method that uses it.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.net.DhcpInfo;
import android.util.Log;

import java.lang.reflect.Method;

public class AmlEthernetManager extends EthernetManager {

	private static final String TAG = "AmlEthernetManager";

	private static final Object[] NO_ARGS = new Object[0];
	private static final Class gEthernetManagerClass;
	private static final Method gMethod_isEthConfigured;
	private static final Method gMethod_getSavedEthConfig;
	private static final Method gMethod_updateEthDevInfo;
	private static final Method gMethod_getDeviceNameList;
	private static final Method gMethod_setEthEnabled;
	private static final Method gMethod_getEthState;
	private static final Method gMethod_ethConfigured;
	private static final Method gMethod_getDhcpInfo;
	private static final Method gMethod_getTotalInterface;
	private static final Method gMethod_ethSetDefaultConf;
	private static final Method gMethod_isEthDeviceUp;
	private static final Method gMethod_isEthDeviceAdded;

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
	 * Logs and returns null on any failure, including a null clazz, so class loading still
	 * succeeds when the platform manager is absent.
	 */
	private static Method getMethod(Class clazz, String name, Class[] prototype) {
		Method result;

		try {
			result = clazz.getMethod(name, prototype);
		} catch (Exception ex) {
			Log.e(TAG, "getMethod: " + name + ": ex = " + ex.toString());
			result = null;
		}

		return result;
	}

	// Resolve the hidden platform manager and its methods by reflection
	static {
		final Class[] VOID = new Class[0];
		// Resolves the platform configuration class again to describe the single parameter of
		// updateEthDevInfo.
		final Class[] PROTO_EthernetDevInfo = { getClass("android.net.ethernet.EthernetDevInfo") };
		// Boolean.TYPE is the primitive boolean, so this matches setEthEnabled(boolean) rather
		// than a method taking a boxed Boolean.
		final Class[] PROTO_Boolean = { Boolean.TYPE };

		gEthernetManagerClass = getClass("android.net.ethernet.EthernetManager");
		gMethod_isEthConfigured = getMethod(gEthernetManagerClass, "isEthConfigured", VOID);
		gMethod_getSavedEthConfig = getMethod(gEthernetManagerClass, "getSavedEthConfig", VOID);
		gMethod_updateEthDevInfo = getMethod(gEthernetManagerClass, "updateEthDevInfo", PROTO_EthernetDevInfo);
		gMethod_getDeviceNameList = getMethod(gEthernetManagerClass, "getDeviceNameList", VOID);
		gMethod_setEthEnabled = getMethod(gEthernetManagerClass, "setEthEnabled", PROTO_Boolean);
		gMethod_getEthState = getMethod(gEthernetManagerClass, "getEthState", VOID);
		gMethod_ethConfigured = getMethod(gEthernetManagerClass, "ethConfigured", VOID);
		gMethod_getDhcpInfo = getMethod(gEthernetManagerClass, "getDhcpInfo", VOID);
		gMethod_getTotalInterface = getMethod(gEthernetManagerClass, "getTotalInterface", VOID);
		gMethod_ethSetDefaultConf = getMethod(gEthernetManagerClass, "ethSetDefaultConf", VOID);
		gMethod_isEthDeviceUp = getMethod(gEthernetManagerClass, "isEthDeviceUp", VOID);
		gMethod_isEthDeviceAdded = getMethod(gEthernetManagerClass, "isEthDeviceAdded", VOID);
	}

	/**
	 * The state of Ethernet config is unknown
	 */
	public static final int ETH_STATE_UNKNOWN = 0;

	/**
	 * Has the same value 0 as ETH_STATE_UNKNOWN, so the two cannot both label cases in one switch.
	 */
	public static final int ETH_DEVICE_SCAN_RESULT_READY = 0;

	/**
	 * The state of Ethernet config is disabled
	 */
	public static final int ETH_STATE_DISABLED = 1;

	/**
	 * The state of Ethernet config is enabled
	 */
	public static final int ETH_STATE_ENABLED = 2;

	/**
	 * Broadcast intent action for a change of the Ethernet config state.
	 */
	public static final String ETH_STATE_CHANGED_ACTION = "android.net.ethernet.ETH_STATE_CHANGED";

	/**
	 * The lookup key for an int that holds the Ethernet config state.
	 *
	 * @see #ETH_STATE_DISABLED
	 * @see #ETH_STATE_ENABLED
	 */
	public static final String EXTRA_ETH_STATE = "eth_state";

	/**
	 * The lookup key for an int that holds the previous Ethernet config state.
	 *
	 * @see #EXTRA_ETH_STATE
	 */
	public static final String EXTRA_PREVIOUS_ETH_STATE = "previous_eth_state";

	/**
	 * Broadcast intent action for a change of the Ethernet connectivity state.
	 */
	public static final String NETWORK_STATE_CHANGED_ACTION = "android.net.ethernet.STATE_CHANGE";

	/**
	 * The lookup key for a {@link android.net.NetworkInfo} object associated with the
	 * Ethernet network.
	 */
	public static final String EXTRA_NETWORK_INFO = "networkInfo";

	/**
	 * Platform manager object returned by getSystemService, stored without a check. If the service
	 * is missing it is null, and each call then fails with a wrapped NullPointerException.
	 */
	private final Object mEthernetManager;

	public AmlEthernetManager(Context context) {
		try {
			mEthernetManager = context.getSystemService("ethernet");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isEthConfigured() {
		try {
			// The boxed Boolean from invoke is cast and unboxed. A platform exception arrives as
			// an InvocationTargetException inside this RuntimeException.
			return ((Boolean) gMethod_isEthConfigured.invoke(mEthernetManager, NO_ARGS)).booleanValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public EthernetDevInfo getSavedEthConfig() {
		try {
			// The returned platform object is wrapped, not copied, so setters on the result write
			// straight into it. A null result yields a wrapper whose accessors throw.
			return new AmlEthernetDevInfo(gMethod_getSavedEthConfig.invoke(mEthernetManager, NO_ARGS));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void updateEthDevInfo(EthernetDevInfo info) {
		try {
			// The argument is always copied field by field into a new platform object, even when
			// it already wraps one, and that copy is what the platform receives.
			gMethod_updateEthDevInfo.invoke(mEthernetManager, new AmlEthernetDevInfo(info).getObject());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String[] getDeviceNameList() {
		try {
			return (String[]) gMethod_getDeviceNameList.invoke(mEthernetManager, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setEthEnabled(boolean state) {
		try {
			// state is autoboxed for invoke and unboxed again to match the primitive parameter.
			gMethod_setEthEnabled.invoke(mEthernetManager, state);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public int getEthState() {
		try {
			// Compare the result with the ETH_STATE constants: 0 means unknown, 1 disabled, 2
			// enabled.
			return ((Integer) gMethod_getEthState.invoke(mEthernetManager, NO_ARGS)).intValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean ethConfigured() {
		try {
			return ((Boolean) gMethod_ethConfigured.invoke(mEthernetManager, NO_ARGS)).booleanValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public DhcpInfo getDhcpInfo() {
		try {
			// The platform result is cast to the public android.net.DhcpInfo type; a null result
			// is returned as null.
			return (DhcpInfo) gMethod_getDhcpInfo.invoke(mEthernetManager, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public int getTotalInterface() {
		try {
			return ((Integer) gMethod_getTotalInterface.invoke(mEthernetManager, NO_ARGS)).intValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void ethSetDefaultConf() {
		try {
			gMethod_ethSetDefaultConf.invoke(mEthernetManager, NO_ARGS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isEthDeviceUp() {
		try {
			return ((Boolean) gMethod_isEthDeviceUp.invoke(mEthernetManager, NO_ARGS)).booleanValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isEthDeviceAdded() {
		try {
			return ((Boolean) gMethod_isEthDeviceAdded.invoke(mEthernetManager, NO_ARGS)).booleanValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
