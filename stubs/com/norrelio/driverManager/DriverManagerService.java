/*
 * onBind creates one handler thread on the first bind and hands every later bind the same
 * Messenger, so all requests run one at a time on that thread. GETs answer with a copy of the held
 * Bundle; POSTs merge the message's fields into a copy and also into the held state unless
 * evalOnly is set. BIND_DRIVER, INIT and any unknown code get no reply.
 */
package com.norrelio.driverManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the player's driver manager (package com.norrelio.driver). It holds one display,
 * one light and the RS232 port as Bundles, applies each POST's fields to what it holds (unless
 * evalOnly) and answers GETs from it, over the Messenger protocol of HardwareSettingsServlet:
 * replies carry the request code with the top bit set, arg1 = type and arg2 = id.
 */
public class DriverManagerService extends Service {
    static final int MSG_INIT = 1;
    static final int MSG_BIND_DRIVER = 2;
    static final int MSG_LIST_IDS_BY_TYPE = 0x10001;
    static final int MSG_QUERY_GET = 0x20001;
    static final int MSG_QUERY_POST = 0x20002;
    static final int REPLY = 0x80000000;
    static final int TYPE_DISPLAY = 1;
    static final int TYPE_LIGHT = 2;
    static final int TYPE_RS232 = 3;

    /** type, then id, then the device's state */
    private final Map<Integer, Map<Integer, Bundle>> devices = new TreeMap<Integer, Map<Integer, Bundle>>();
    /** "package/class" of every serial driver bound */
    public final List<String> boundDrivers = new CopyOnWriteArrayList<String>();
    private Messenger messenger;

    public DriverManagerService() {
        Bundle display = new Bundle();
        display.putString("modelName", "Stand-in display");
        display.putString("vendorId", "NRL");
        display.putString("productId", "D-100");
        display.putString("serialNumber", "DSP-0001");
        display.putString("version", "1.0");
        display.putDoubleArray("temperatures", new double[] {38.5});
        display.putString("diagnosis", "ok");
        display.putString("power", "on");
        display.putString("input", "HDMI1");
        display.putDouble("brightness", 80.0);
        display.putDouble("soundLevel", 30.0);
        display.putBoolean("mute", false);
        display.putBoolean("screenSaver", false);
        add(TYPE_DISPLAY, 0, display);

        Bundle light = new Bundle();
        light.putInt("id", 0);
        light.putString("name", "status");
        light.putDouble("brightness", 100.0);
        light.putString("color", "#00ff00");
        light.putString("trigger", "none");
        add(TYPE_LIGHT, 0, light);

        Bundle rs232 = new Bundle();
        rs232.putString("control", "");
        rs232.putString("baudrate", "9600");
        rs232.putString("repeatCount", "0");
        rs232.putString("repeatInterval", "0");
        rs232.putString("controls", "[]");
        add(TYPE_RS232, 0, rs232);
    }

    private void add(int type, int id, Bundle state) {
        if (!devices.containsKey(type)) {
            devices.put(type, new TreeMap<Integer, Bundle>());
        }
        devices.get(type).put(id, state);
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        if (messenger == null) {
            HandlerThread thread = new HandlerThread("DriverManagerService");
            thread.start();
            messenger = new Messenger(new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handle(msg);
                }
            });
        }
        return messenger.getBinder();
    }

    /**
     * A light is posted with id 0 in the message and picked by the "id" or "name" it carries;
     * everything else by the id in the message.
     */
    private Bundle find(int type, int id, Bundle params) {
        Map<Integer, Bundle> ofType = devices.get(type);
        if (ofType == null) {
            return null;
        }
        if (type != TYPE_LIGHT || !(params.containsKey("id") || params.containsKey("name"))) {
            return ofType.get(id);
        }
        for (Bundle light : ofType.values()) {
            if (params.containsKey("id") ? params.getInt("id") == light.getInt("id")
                    : light.getString("name").equals(params.getString("name"))) {
                return light;
            }
        }
        return null;
    }

    private synchronized void handle(Message msg) {
        Bundle params = msg.getData();
        Bundle reply = null;
        switch (msg.what) {
            case MSG_BIND_DRIVER:
                boundDrivers.add(params.getString("driverPackage") + "/" + params.getString("driverClass"));
                Log.i("DriverManagerService", "bound serial driver " + boundDrivers.get(boundDrivers.size() - 1));
                return;
            case MSG_LIST_IDS_BY_TYPE: {
                Map<Integer, Bundle> ofType = devices.get(msg.arg1);
                int[] ids = new int[ofType == null ? 0 : ofType.size()];
                int i = 0;
                for (int id : ofType == null ? new ArrayList<Integer>() : ofType.keySet()) {
                    ids[i++] = id;
                }
                reply = new Bundle();
                reply.putIntArray("ids", ids);
                break;
            }
            case MSG_QUERY_GET: {
                Bundle state = find(msg.arg1, msg.arg2, params);
                reply = state == null ? null : new Bundle(state);
                break;
            }
            case MSG_QUERY_POST: {
                Bundle state = find(msg.arg1, msg.arg2, params);
                if (state != null) {
                    boolean evalOnly = params.getBoolean("evalOnly", false);
                    params.remove("evalOnly");
                    Bundle next = new Bundle(state);
                    next.putAll(params);
                    if (!evalOnly) {
                        state.putAll(params);
                    }
                    reply = new Bundle();
                    reply.putParcelableArray("list", new Parcelable[] {next});
                }
                break;
            }
            default: // MSG_INIT
                return;
        }
        // For a GET, 0x20001 | 0x80000000 gives 0x80020001, and arg1 and arg2 echo the request's
        // type and id; a failed lookup sends the reply with null data rather than none.
        Message answer = Message.obtain(null, msg.what | REPLY, msg.arg1, msg.arg2);
        answer.setData(reply);
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException e) {
            Log.e("DriverManagerService", "reply failed", e);
        }
    }
}
