/*
 * Reports whether Bluetooth is enabled and starts or stops LE advertising on the default adapter.
 * The two advertising calls are found once by reflection when the class loads and invoked with
 * values from params. Any failure on those paths becomes a false reply rather than an error.
 */
package com.norrelio.adapi.servlet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class BluetoothAdapterServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * If startLeAdvertising is not found, the catch skips the second lookup, so both fields stay
	 * null; if only stopLeAdvertising is missing, only that field is null.
	 */
	private static Method gBluetoothAdapter_startLeAdvertising = null;
	private static Method gBluetoothAdapter_stopLeAdvertising = null;
	static {
		try {
			gBluetoothAdapter_startLeAdvertising = BluetoothAdapter.class.getMethod(
					"startLeAdvertising", int.class, byte[].class);
			gBluetoothAdapter_stopLeAdvertising = BluetoothAdapter.class
					.getMethod("stopLeAdvertising");
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Upper-cases the input, strips characters outside the hex class and parses what remains as an
	 * unsigned base-16 number. Leading zero bytes in the input are lost: "0001" gives the single
	 * byte 0x01, and "00" gives an empty array.
	 */
	private static byte[] hexStringToByteArray(String in) {
		byte[] out = (new BigInteger(in.toUpperCase(Locale.ENGLISH).
				replaceAll("[^[A-F][0-9]]",""), 16)).toByteArray();
		
        // toByteArray adds a leading zero sign byte when the top bit is set: "80" parses to 128,
        // giving {0x00, 0x80}, which becomes {0x80}.
        if (out[0] == 0) {
            out = Arrays.copyOfRange(out, 1, out.length);
        }			
		return out;
	}
	
	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
		// The adapter is fetched before the token check, so it is looked up for denied requests
		// too.
		BluetoothAdapter ba = ((BluetoothManager) serverContext
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		String funcName = R.getFunc();

		if (!verifyAccessToken(R.access_token)) {
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		if (funcName.equals("isEnabled")) {
			R.reply(ba.isEnabled());
		} else if (funcName.equals("startLeAdvertising")) {
			boolean succeeded = false;
    		try {
    			Boolean ret = ((Boolean) gBluetoothAdapter_startLeAdvertising.invoke(ba, 
    					R.params.getInt("interval"),
    					hexStringToByteArray(R.params.getString("data"))));
        		succeeded = ret.booleanValue();
    		} catch (Exception e) {
    			
    		}
    		R.reply(succeeded);
		} else if (funcName.equals("stopLeAdvertising")) {
			boolean succeeded = false;
    		try {
    			Boolean ret = ((Boolean)gBluetoothAdapter_stopLeAdvertising.invoke(ba));
        		succeeded = ret.booleanValue();
    		} catch (Exception e) {
    			
    		}
    		R.reply(succeeded);
		} else {
			throw new Exception(funcName + " not supported.");
		}
	}
}
