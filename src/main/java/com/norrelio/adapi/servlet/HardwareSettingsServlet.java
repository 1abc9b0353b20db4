/*
 * Serves hardware settings requests over HTTP after an access-token check. audioOut and videoOut
 * are handled with local audio and video configuration. display, light and rs232 requests go to a
 * separate driver manager service through Android Messengers. serial requests read and write
 * driver settings kept in SharedPreferences, and init replays those settings to the service. On
 * families flagged by the static block, init binds to the service on a dedicated Looper thread.
 * Request threads post their work to that thread's handler and block on a Wait until a reply, a
 * timeout or an error settles it. Outgoing messages register callbacks in pendingReplyCallbacks
 * under a (what, type, id) list key, and the reply handler rebuilds that key from each reply to
 * fire them.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.json.JSONUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareSettingsServlet extends AdapiServlet {
    private static final String LOG_TAG = "HardwareSettingsServlet";

    /**
     * Package and class name are set explicitly on the bind Intent, so only this one service
     * component is bound.
     */
    private static final String DRIVER_MANAGER_PACKAGE = "com.norrelio.driver";
    private static final String DRIVER_MANAGER_CLASS =
            "com.norrelio.driverManager.DriverManagerService";
    private static final String DRIVER_MANAGER_ACTION =
            "com.norrelio.adapi.android.action.startDriverManagerService";
    /**
     * Used twice: as the time to wait for onServiceConnected after bindService succeeds, and as
     * the delay before each rebind attempt made by retryConnect.
     */
    private static final long BIND_TIMEOUT = 1000; // In milliseconds
    private static final String DEFAULT_SERIAL_DRIVER_PACKAGE = DRIVER_MANAGER_PACKAGE;

    /**
     * Written only by the static block below, from the platform family. When HAS_DRIVER_MANAGER is
     * false, init skips binding and handleRequest rejects every function.
     */
    private static boolean HAS_DRIVER_MANAGER = false;
    private static boolean HAS_SERIAL_PORTS = false;

    static {
        // Only the AML8726M3 family gets both flags. The RK3188 and RK3288 families get the driver
        // manager without serial ports, and every other family gets neither.
        switch (AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                HAS_DRIVER_MANAGER = true;
                HAS_SERIAL_PORTS = true;
                break;
            case RK3188_ADAPI:
            case RK3288_ADAPI:
                HAS_DRIVER_MANAGER = true;
                HAS_SERIAL_PORTS = false;
                break;
            default:
                HAS_DRIVER_MANAGER = false;
                HAS_SERIAL_PORTS = false;
                break;
        }
    }

    /**
     * MSG_INIT is sent on every new connection. MSG_BIND_DRIVER is sent once for each valid stored
     * serial setting during init.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_BIND_DRIVER = 2;

    /**
     * Each reply code is its request code with the top bit set. newReplyHandler maps a reply back
     * to the request code, so the callback key built at send time can be found again.
     */
    private static final int MSG_LIST_IDS_BY_TYPE = 0x10001;
    private static final int MSG_LIST_IDS_BY_TYPE_REPLY = 0x80010001;
    private static final int MSG_QUERY_GET = 0x20001;
    private static final int MSG_QUERY_GET_REPLY = 0x80020001;
    private static final int MSG_QUERY_POST = 0x20002;
    private static final int MSG_QUERY_POST_REPLY = 0x80020002;

    /**
     * Sent as arg1 of every query message and echoed back in the reply, so it forms part of the
     * callback key.
     */
    private static final int TYPE_DISPLAY = 1;
    private static final int TYPE_LIGHT = 2;
    private static final int TYPE_RS232 = 3;

    /**
     * Applies to each whole GET or POST query. After 10000 ms the waiting request thread gets a
     * ServletException, and its callbacks are unregistered.
     */
    private static final long QUERY_TIMEOUT = 10000; // In millisecond

    /**
     * One-shot result holder shared by a blocking request thread and the handler thread. Every
     * state change is posted to the handler, and the first of ready, exception or timeout wins.
     * Later calls find the state no longer WAITING and do nothing.
     */
    final class Wait<T> {
        private static final int WAITING = 0;
        private static final int READY = 1;
        private static final int TIMEOUT = 2;
        private static final int EXCEPTION = 3;
        /**
         * Starts WAITING and moves exactly once to READY, TIMEOUT or EXCEPTION. waitReady returns
         * only after that move.
         */
        private int state = WAITING;
        private T retValue = null;
        private Throwable throwable = null;
        /**
         * Kept so that setReady or setThrowable can cancel the pending timeout once a result
         * arrives first.
         */
        private Runnable timeoutRunnable = null;

        /**
         * Lets reply callbacks ignore replies that arrive after the wait has already timed out or
         * failed.
         */
        final synchronized boolean isWaiting() {
            return state == WAITING;
        }

        /**
         * Arms the timeout on the handler thread, and only if the wait is still pending at that
         * moment. While armed, the wait sits in waitsWithTimeout, so retryConnect can fail it when
         * the binding is lost.
         */
        final void setTimeout(final long timeoutInMillis, final Runnable timeoutCallback) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // If a result was already posted ahead of this runnable, no timeout is
                    // registered and the wait stays out of waitsWithTimeout.
                    if (state == WAITING) {
                        waitsWithTimeout.add(Wait.this);
                        timeoutRunnable = new Runnable() {
                            @Override
                            public final void run() {
                                synchronized (Wait.this) {
                                    state = TIMEOUT;
                                    waitsWithTimeout.remove(Wait.this);
                                    if (timeoutCallback != null) {
                                        timeoutCallback.run();
                                    }
                                    // Waiters are woken only after the callback has run, so its
                                    // cleanup is finished before the blocked thread reads the
                                    // TIMEOUT state.
                                    Wait.super.notifyAll();
                                }
                            }
                        };
                        handler.postDelayed(timeoutRunnable, timeoutInMillis);
                    }
                }
            });
        }

        /**
         * Posts the result rather than setting it directly. The transition therefore runs on the
         * handler thread in order with timeouts and other replies. A null result is allowed and is
         * returned as null.
         */
        final void setReady(final T rv) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (Wait.this) {
                        // A result that arrives after a timeout or an exception is dropped here.
                        if (state == WAITING) {
                            state = READY;
                            retValue = rv;
                            waitsWithTimeout.remove(Wait.this);
                            // Cancels the armed timeout; otherwise the timeout would fire later
                            // against a finished wait.
                            if (timeoutRunnable != null) {
                                handler.removeCallbacks(timeoutRunnable);
                            }
                            Wait.super.notifyAll();
                        }
                    }
                }
            });
        }

        /**
         * Same as setReady, but stores a cause that getReturnValue rethrows wrapped in a
         * ServletException.
         */
        final void setThrowable(final Throwable t) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (Wait.this) {
                        if (state == WAITING) {
                            state = EXCEPTION;
                            throwable = t;
                            waitsWithTimeout.remove(Wait.this);
                            if (timeoutRunnable != null) {
                                handler.removeCallbacks(timeoutRunnable);
                            }
                            Wait.super.notifyAll();
                        }
                    }
                }
            });
        }

        /**
         * Interrupts are swallowed and the loop keeps waiting, so only a state change on the
         * handler thread releases the caller.
         */
        private synchronized void waitReady() {
            while (state == WAITING) {
                try {
                    super.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * READY returns the stored value. TIMEOUT throws with a fixed message, and EXCEPTION wraps
         * the stored cause. WAITING would return null, but callers always call waitReady first.
         */
        private synchronized T getReturnValue() throws ServletException {
            T retValue = null;
            switch (state) {
                case READY:
                    retValue = this.retValue;
                    break;
                case TIMEOUT:
                    throw new ServletException("Time out occurs");
                case EXCEPTION:
                    throw new ServletException(throwable);
            }
            return retValue;
        }
    }

    /**
     * Waits with an armed timeout. retryConnect fails all of them with IllegalStateException when
     * the service connection is lost.
     */
    final Set<Wait> waitsWithTimeout = Sets.newHashSet();

    /**
     * Callbacks keyed by Arrays.asList(what, type, id). List equality is element-wise, so the key
     * rebuilt from a reply matches the one stored at send time. Several callbacks may share a key,
     * and one reply fires all of them.
     */
    final Multimap<Object, IReplyCallback> pendingReplyCallbacks =
            LinkedHashMultimap.create();

    /**
     * Handler of the dedicated Looper thread created in initServiceBinding. Work that touches the
     * messengers and callback maps is posted to it.
     */
    Handler handler = null;
    /**
     * Set as replyTo on every outgoing message, so replies land on the handler thread.
     */
    private Messenger replyMessenger = null;
    /**
     * Null until onServiceConnected and again after retryConnect. sendMessageToManager refuses to
     * send while it is null.
     */
    Messenger managerMessenger = null;

    interface IReplyCallback {
        void onReply(Bundle data);
    }

    /**
     * Holds serial settings as "serial<id>" keys with JSON string values.
     */
    SharedPreferences sharedPreferences = null;

    @Override
    public final void init(ServletConfig config) throws ServletException {
        // The base init runs first, because serverContext is used right after it.
        super.init(config);

        if (HAS_DRIVER_MANAGER) {
            sharedPreferences = super.serverContext.getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE);
            // Order matters: initSerialPorts posts to the handler created by initServiceBinding,
            // and it needs managerMessenger already set for anything to be sent.
            initServiceBinding();
            initSerialPorts();
        }
    }

    /**
     * Starts a thread that owns a Looper and the reply Handler, then blocks until the first bind
     * outcome. Errors are only logged and never rethrown, so init continues even without a
     * connection.
     */
    private void initServiceBinding() {
        // Readied by the first connect, the first bind failure or the first bind timeout. Later
        // outcomes from retries are ignored by the Wait.
        final Wait wait = new Wait();
        new Thread() {
            @Override
            public final void run() {
                // Looper.prepare must run before the Handler is created, because the no-argument
                // Handler constructor binds to the current thread's Looper.
                Looper.prepare();
                try {
                    handler = newReplyHandler();

                    replyMessenger = new Messenger(handler);

                    final Intent intent = new Intent(DRIVER_MANAGER_ACTION);
                    intent.setClassName(DRIVER_MANAGER_PACKAGE, DRIVER_MANAGER_CLASS);

                    handler.post(new Runnable() {
                        // Counts consecutive bindService failures. A successful bindService call
                        // resets it to zero.
                        int bindFailures = 0;

                        // Fails every timed wait and drops all pending reply callbacks, because
                        // replies from the old connection can no longer arrive. It then schedules
                        // this same bind runnable again after BIND_TIMEOUT.
                        private void retryConnect() {
                            // Abort all waiting objects with IllegalStateException
                            for (Wait tw : waitsWithTimeout) {
                                tw.setThrowable(new IllegalStateException());
                            }
                            waitsWithTimeout.clear();

                            // Kill all reply callbacks
                            pendingReplyCallbacks.clear();

                            managerMessenger = null;

                            // Removes any pending copy of this runnable first, so a retry
                            // triggered from several paths is not scheduled twice.
                            handler.removeCallbacks(this);

                            handler.postDelayed(this, BIND_TIMEOUT);
                        }

                        @Override
                        public void run() {
                            // A fresh Wait for each attempt, used only to detect that
                            // onServiceConnected did not arrive within BIND_TIMEOUT.
                            final Wait bindWait = new Wait();
                            final ServiceConnection serviceConnection =
                                    new ServiceConnection() {
                                        @Override
                                        public void onServiceConnected(ComponentName name, IBinder service) {
                                            Log.i(LOG_TAG, "Start initialization DriverManagerService");
                                            // A new Messenger is made for each connection;
                                            // retryConnect clears it on loss.
                                            managerMessenger = new Messenger(service);
                                            try {
                                                // A failed MSG_INIT send is only logged, and the
                                                // connection is still treated as ready.
                                                managerMessenger.send(Message.obtain(null, MSG_INIT));
                                            } catch (RemoteException e) {
                                                Log.e(LOG_TAG, "Exception occurs while sending MSG_INIT to DriverManagerService", e);
                                            }
                                            wait.setReady(null);
                                            bindWait.setReady(null);
                                        }

                                        @Override
                                        public void onServiceDisconnected(ComponentName name) {
                                            Log.wtf(LOG_TAG, "DriverManagerService has been disconnected, retry connection again");
                                            // Unbinds the old connection before retryConnect
                                            // starts a fresh bind with a new ServiceConnection.
                                            serverContext.unbindService(this);
                                            retryConnect();
                                        }
                                    };
                            // The boolean tells only whether the bind request was accepted.
                            // Completion is reported later through onServiceConnected or enforced
                            // by the bindWait timeout.
                            boolean success = ContextWrapper.bindService(
                                    serverContext,
                                    intent,
                                    serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                            if (!success) {
                                Log.wtf(LOG_TAG, "Failed to bind to DriverManagerService, retry again");
                                wait.setReady(null);
                                // Example: failures 1 to 7 give counts below 8 and schedule a
                                // retry. The 8th consecutive failure makes the count 8, and
                                // retrying stops until something else calls retryConnect.
                                if (++bindFailures < 8) {
                                    retryConnect();
                                }
                            } else {
                                bindFailures = 0;
                                Log.i(LOG_TAG, "Bound to DriverManagerService");
                                // If onServiceConnected does not fire within BIND_TIMEOUT, this
                                // binding is dropped and a new attempt is scheduled.
                                bindWait.setTimeout(BIND_TIMEOUT, new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.wtf(LOG_TAG, "Timeout occurs while binding to DriverManagerService, retry again");
                                        serverContext.unbindService(serviceConnection);
                                        wait.setReady(null);
                                        retryConnect();
                                    }
                                });
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.wtf(LOG_TAG, "Exception occurs while binding to DriverManagerService", t);
                    wait.setThrowable(t);
                }
                // Blocks this thread for good, running posted work and Messenger replies.
                // Everything posted to handler executes here.
                Looper.loop();
            }
        }
                .start();
        // Returns on the first bind outcome. The Wait result is never read, so a failure does not
        // stop init.
        wait.waitReady();
    }

    /**
     * On the handler thread, sends one MSG_BIND_DRIVER for each stored setting that
     * retrieveSerialSettings accepts, then blocks the caller until the pass ends.
     */
    private void initSerialPorts() {
        final Wait wait = new Wait();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no connection nothing is sent, but the wait still completes, so init
                    // does not hang.
                    if (managerMessenger != null) {
                        for (Map.Entry<String, ?> entry : sharedPreferences.getAll()
                                .entrySet()) {
                            SerialSettings settings = retrieveSerialSettings(
                                    entry.getKey(), entry.getValue());
                            if (settings != null) {
                                final String driverPackage;
                                final String driverClass;
                                // The driver value is "package/class" or a bare class. Examples:
                                // "a.b/.Drv" and "a.b/Drv" give package a.b and class a.b.Drv, and
                                // "a.b/x.y.Drv" gives class x.y.Drv.
                                String[] pkgClass = settings.driver.split("/");
                                // A driver string made only of slashes splits to an empty array,
                                // and that entry is skipped.
                                if (pkgClass.length >= 1) {
                                    String part0 = pkgClass[0].trim();
                                    if (pkgClass.length >= 2) {
                                        String part1 = pkgClass[1].trim();
                                        driverPackage = part0;
                                        if (part1.startsWith(".")) {
                                            driverClass = part0 + part1;
                                        } else if (!part1.contains(".")) {
                                            driverClass = part0 + "." + part1;
                                        } else {
                                            driverClass = part1;
                                        }
                                    } else {
                                        // Example: ".Drv" becomes DEFAULT_SERIAL_DRIVER_PACKAGE +
                                        // ".Drv", with the default package.
                                        if (part0.startsWith(".")) {
                                            driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
                                            driverClass = DEFAULT_SERIAL_DRIVER_PACKAGE + part0;
                                        } else if (!part0.contains(".")) {
                                            driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
                                            driverClass =
                                                    DEFAULT_SERIAL_DRIVER_PACKAGE + "." + part0;
                                        } else {
                                            // Example: "x.y.Drv" is a full class name, so the
                                            // package is the part before the last dot, "x.y".
                                            int pos = part0.lastIndexOf(".");
                                            driverPackage = pos >= 0 ? part0.substring(0, pos) : part0;
                                            driverClass = part0;
                                        }
                                    }
                                    // The stored option name and value pairs are forwarded
                                    // unchanged as a nested Bundle.
                                    Bundle data = new Bundle();
                                    data.putString("driverPackage", driverPackage);
                                    data.putString("driverClass", driverClass);
                                    data.putBundle("options", settings.options);
                                    Message msg = Message.obtain(null, MSG_BIND_DRIVER);
                                    msg.setData(data);
                                    try {
                                        managerMessenger.send(msg);
                                    } catch (RemoteException e) {
                                        Log.e(
                                                LOG_TAG,
                                                "Exception occurs while sending MSG_BIND_DRIVER("
                                                        + driverPackage
                                                        + "/"
                                                        + driverClass
                                                        + ") to DriverManagerService",
                                                e);
                                    }
                                }
                            }
                        }
                    }
                    // Readied even when individual sends failed, since those failures are only
                    // logged.
                    wait.setReady(null);
                } catch (Throwable t) {
                    Log.wtf(LOG_TAG, "Exception occurs while binding to serial drivers", t);
                    wait.setThrowable(t);
                }
            }
        });
        wait.waitReady();
    }
    /**
     * Replies with a one-element array holding id 0 and the level string from the first exported
     * audio entry. The loop runs exactly once.
     */
    private void replyAudioOut(NorreLioRequest R) throws ServletException, JSONException {
        JSONArray soundlevelarr = ConfigAudio.export();

        // Assumes the export has at least one JSONObject entry carrying a "value" string.
        JSONObject  soundlevelobj = (JSONObject) soundlevelarr.get(0);
        String mastersoundlevel = soundlevelobj.getString("value");

        int arrayLength = 1;
        JSONArray resultJSONArray = new JSONArray();

        for(int i=0;i<arrayLength;i++){
           JSONObject obj = new JSONObject()
               .put("id", 0)
               .put("masterSoundLevel",mastersoundlevel);
            resultJSONArray.put(obj);
        }        
        R.reply(resultJSONArray);
    }

    /**
     * Reads the current video-out state from the system on each call and replies with one JSON
     * object per output.
     */
    private void replyVideoOut(NorreLioRequest R) throws ServletException, JSONException {
        JSONArray voutarr = new JSONArray();
        HardwareVideoOutSettings[] vouts = HardwareVideoOutSettings.fetchSystem
            (super.serverContext);
        for (int i = 0; i < vouts.length; i++) {
            JSONObject obj = vouts[i].toJSON();
            voutarr.put(obj);
        }
        R.reply(voutarr);
    }

    /**
     * Checks the access token before anything else; a bad token gets HTTP 403 and an error body.
     * Otherwise it dispatches on function name and HTTP method. Non-Exception throwables are
     * wrapped in ServletException.
     */
    @Override
    public final void handleRequest(NorreLioRequest R) throws Exception {
        String funcName = R.getFunc();
        String method = R.request.getMethod();
        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        } else {
            try {
                // This check runs before dispatch, so on families without a driver manager even
                // audioOut and videoOut, which do not use the service, are rejected.
                if (!HAS_DRIVER_MANAGER) {
                    throw new ServletException(funcName + " not supported.");
                }
                if (funcName.equals("audioOut")) {
                    if (method.equals("GET")) {
                        handleRequestAudioOutGet(R);
                    } else if (method.equals("POST")) {
                        handleRequestAudioOutPost(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } else if (funcName.equals("videoOut")) {
                    if (method.equals("GET")) {
                        handleRequestVideoOutGet(R);
                    } else if (method.equals("POST")) {
                        handleRequestVideoOutPost(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } 
                else if (funcName.equals("display")) {
                    if (method.equals("GET")) {
                        handleRequestGet(R, TYPE_DISPLAY, displayGetCallback);
                    } else if (method.equals("POST")) {
                        handleRequestDisplayPost(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } else if (funcName.equals("light")) {
                    if (method.equals("GET")) {
                        handleRequestGet(R, TYPE_LIGHT, lightGetCallback);
                    } else if (method.equals("POST")) {
                        handleRequestLightPost(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } else if (funcName.equals("serial")) {
                    if (method.equals("GET")) {
                        handleRequestSerialGet(R);
                    } else if (method.equals("POST")) {
                        handleRequestSerialPost(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } else if (funcName.equals("rs232")) {
                    // rs232 accepts only POST; there is no GET branch for it.
                    Log.d("rs232","rs232 request");
                    if (method.equals("POST")) {
                        handleRequestRS232Post(R);
                    } else {
                        throw new ServletException("Method "+method+" not supported.");
                    }
                } else {
                    throw new ServletException(funcName + " not supported.");
                }
            } catch (Exception e) {
                throw e;
            } catch (Throwable t) {
                throw new ServletException(t);
            }
        }
    }
    private void handleRequestAudioOutGet(NorreLioRequest R) throws ServletException, JSONException {
        replyAudioOut(R);
    }

    /**
     * Parses masterSoundLevel, validates it, applies it unless evalOnly is true, and replies with
     * the resulting level.
     */
    private void handleRequestAudioOutPost(NorreLioRequest R) throws ServletException, JSONException {
        Integer hardwareId = JSONUtil.getInteger(R.params, "id");
        String mastersoundlevel = JSONUtil.getString(R.params, "masterSoundLevel");
        Boolean evalonly = JSONUtil.getBoolean(R.params, "evalOnly");

        // Missing id or level gets an error object reply rather than an exception.
        if (hardwareId == null) {
            R.reply(buildJSONError("id is not specified"));
        } else if (mastersoundlevel == null) {
            R.reply(buildJSONError("mastersoundlevel is not specified"));
        } else {
            String parsedlevel;
            try
            {
                // reset runs before every parse, so a level is always built from a fresh
                // configuration.
                ConfigAudio.reset();
                // Accepted forms: "mute" in any case; "-6dB", the number before the first "dB",
                // giving -6.0; "50%", the number before the last '%' divided by 100, giving 0.5;
                // and a plain ratio such as "0.5".
                if(mastersoundlevel.toLowerCase().equals("mute"))
                    ConfigAudio.setMute();
                else if(mastersoundlevel.contains("dB"))
                {
                    parsedlevel = mastersoundlevel.substring(0,mastersoundlevel.indexOf("dB"));
                    ConfigAudio.setSoundLevelDB(Double.parseDouble(parsedlevel));
                }
                else if(mastersoundlevel.contains("%"))
                {
               	    parsedlevel = mastersoundlevel.substring(0,mastersoundlevel.lastIndexOf('%'));
					
                    ConfigAudio.setSoundLevelRatio(Double.parseDouble(parsedlevel)/100.0);
                }
                else
                    ConfigAudio.setSoundLevelRatio(Double.parseDouble(mastersoundlevel));
                // An invalid level returns before apply, so nothing is changed.
                if(!ConfigAudio.isValid())
                {
            	    R.reply(buildJSONError("data is not valid"));
            	    return;
                }
                // An absent evalOnly counts as false, so the setting is applied.
                if (evalonly == null || !evalonly)
                    ConfigAudio.apply();
            }
            catch(Exception e)
            {
            	// Any parse or apply error, such as NumberFormatException from "abcdB", becomes
            	// the same "data is not valid" reply.
            	R.reply(buildJSONError("data is not valid"));
            	return ;
            }

            // Only an explicit evalOnly:false takes this branch. It replies with id as the string
            // "0" and the key "mastersoundlevel". An absent or true evalOnly goes to
            // replyAudioOut, which uses id 0 and "masterSoundLevel".
            if (evalonly != null && evalonly == false)
            {
                JSONArray soundlevelarr = ConfigAudio.export();
                 
                JSONObject  soundlevelobj = (JSONObject) soundlevelarr.get(0);
                String realmastersoundlevel = soundlevelobj.getString("value");
                JSONObject responseobj = new JSONObject();
                JSONArray resultJSONArray = new JSONArray();     

                responseobj.put("id", "0");
                responseobj.put("mastersoundlevel", realmastersoundlevel);
                resultJSONArray.put(responseobj);
                R.reply(resultJSONArray);
            } 
            else {
                replyAudioOut(R);
            }
        }    	    
    }

    /**
     * Returns the string field, with blank or whitespace-only values turned into null.
     */
    private String getParameters(JSONObject obj, String key)
    {
    	String result = JSONUtil.getString(obj, key);
    	if (result != null)
    	{
    		if (result.trim().equals(""))
    			result = null;
    	}
    	return result;
    }

    /**
     * write content to the sys
     * @param path
     * @param value
     */
    public boolean writeSysClass(String path, String value) {
        // Returns true only when the file opened and the UTF-8 bytes were written. Open or write
        // IOExceptions give false, while a close failure is only logged and leaves the result
        // unchanged.
        boolean succeeded = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            os.write(value.getBytes("utf-8"));
            succeeded = true;
        } catch (IOException e) {
            // nothing - we return false
        } finally {
            // The stream is null when the FileOutputStream constructor threw, so only an opened
            // stream is closed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    logd("write watchdog failed: " + e);
                }
            }
        }
        return succeeded;
    }

    /**
     * The type argument here is the RS232 mode chosen in handleRequestRS232Post, not a TYPE_
     * constant. 0 echoes "control", and any other value echoes the serial parameters and the
     * "controls" JSON array.
     */
    private final static IQueryGetCallback rs232GetCallback = new IQueryGetCallback() {
        @Override
        public final JSONObject translate(final int type, int hardwareId, final Bundle data) throws JSONException {
            JSONObject jo = new JSONObject();
            if(type == 0) {
               setStringFromBundleToJSONObj(data, "control", jo, "control");
            } else {
               setStringFromBundleToJSONObj(data, "baudrate", jo, "baudrate");
               setStringFromBundleToJSONObj(data, "repeatCount", jo, "repeatCount");
               setStringFromBundleToJSONObj(data, "repeatInterval", jo, "repeatInterval");
               // "controls" arrives as a JSON array serialized into a string, matching how
               // handleRequestRS232Post sends it.
               JSONArray ctrls = new JSONArray(data.getString("controls"));
               jo.put("controls", ctrls);
            }
            return jo;
        }
    };
    
    /**
     * Posts either a control command or a serial configuration to the RS232 driver, using hardware
     * id 0, and replies with the driver's answer translated in the same mode.
     */
    private void handleRequestRS232Post(NorreLioRequest R) throws ServletException, JSONException {
        final Bundle params = new Bundle();
        int type;
        // A present "control" field selects mode 0, and the other fields are ignored. Otherwise
        // mode 1 sends baudrate, repeat count, repeat interval and the controls array.
        if (JSONUtil.getString(R.params, "control") != null) {
           type = 0;
           setStringFromJSONObjToBundle(R.params, "control", params, "control");
        } else {
           type = 1;
           setStringFromJSONObjToBundle(R.params, "baudrate", params, "baudrate");
           setStringFromJSONObjToBundle(R.params, "repeatCount", params, "repeatCount");
           setStringFromJSONObjToBundle(R.params, "repeatInterval", params, "repeatInterval");
           // The array is sent as its JSON string. A missing or non-array "controls" throws
           // JSONException out of this method.
           params.putString("controls", R.params.getJSONArray("controls").toString());
        }

        // A null result means the reply carried no "list" entry; a timeout instead throws from
        // queryPost.
        Bundle ret = queryPost(TYPE_RS232, 0, params);
        if (ret == null) {
            Log.d(LOG_TAG, "Failed to POST data to hardware/RS232");
            R.reply(buildJSONError("Failed to POST data to hardware/RS232"));
        } else {
            JSONArray ja = new JSONArray();
            ja.put(rs232GetCallback.translate(type, 0, ret));
            R.reply(ja);
        }
    }

    private static JSONObject buildJSONError(String errMsg) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("error", errMsg);
        return jo;
    }

    /**
     * Copies the light fields present in the request into the Bundle. Fields that are missing or
     * of the wrong type are left out by the helpers.
     */
    private void handleRequestLightPost(NorreLioRequest R) throws ServletException, JSONException {
        final Bundle params = new Bundle();
        setIntFromJSONObjToBundle(R.params, "id", params, "id");
        setStringFromJSONObjToBundle(R.params, "name", params, "name");
        setLevelFromJSONObjToBundle(R.params, "brightness", params, "brightness");
        setStringFromJSONObjToBundle(R.params, "color", params, "color");
        setStringFromJSONObjToBundle(R.params, "trigger", params, "trigger");
        setBooleanFromJSONObjToBundle(R.params, "evalOnly", params, "evalOnly");

        // on and off are forwarded only when trigger equals "timer", ignoring case.
        String trigger  = JSONUtil.getString(R.params, "trigger");
        if(trigger !=null && !trigger.isEmpty() && trigger.equalsIgnoreCase("timer")){
            setIntFromJSONObjToBundle(R.params, "on", params, "on");
            setIntFromJSONObjToBundle(R.params, "off", params, "off");
        }

        // At least one of id or name must be given. The query itself always uses hardware id 0, so
        // the target is chosen by the Bundle contents.
        Integer hardwareId = JSONUtil.getInteger(R.params, "id");
        String name = JSONUtil.getString(R.params, "name");
        if (hardwareId == null && name == null) {
            R.reply(buildJSONError("id or name is not specified"));
        } else {
            Bundle ret = queryPost(TYPE_LIGHT, 0, params);
            if (ret == null) {
                Log.d(LOG_TAG, "Failed to POST data to hardware/light");
                R.reply(buildJSONError("Failed to POST data to hardware/light"));
            } else {
                JSONArray ja = new JSONArray();
                ja.put(lightGetCallback.translate(TYPE_LIGHT, 0, ret));
                R.reply(ja);
            }
        }
    }

    private void handleRequestVideoOutGet(NorreLioRequest R) throws ServletException, JSONException {
        replyVideoOut(R);
    }

    /**
     * Parses the requested output settings, applies them unless evalOnly is true (default false),
     * then replies with the state re-read from the system.
     */
    private void handleRequestVideoOutPost(NorreLioRequest R) throws ServletException, JSONException {
        final boolean evalonly = JSONUtil.getBoolean(R.params, "evalOnly", false);
        final HardwareVideoOutSettings vout;
        try {
            // A parse or apply IllegalArgumentException is returned as an error object carrying
            // its message.
            vout = HardwareVideoOutSettings.parse(R.params);
            if (!evalonly) {
                vout.apply(super.serverContext);
            }
        } catch (IllegalArgumentException e) {
            R.reply(buildJSONError(e.getMessage()));
            return;
        }
        replyVideoOut(R);
    }

    /**
     * Forwards the display fields present in the request to the display whose id is given, and
     * replies with that display's translated answer.
     */
    private void handleRequestDisplayPost(NorreLioRequest R) throws ServletException, JSONException {
        final Bundle params = new Bundle();
        setStringFromJSONObjToBundle(R.params, "power", params, "power");
        setStringFromJSONObjToBundle(R.params, "input", params, "input");
        setLevelFromJSONObjToBundle(R.params, "brightness", params, "brightness");
        setLevelFromJSONObjToBundle(R.params, "soundLevel", params, "soundLevel");
        setBooleanFromJSONObjToBundle(R.params, "mute", params, "mute");
        setBooleanFromJSONObjToBundle(R.params, "screenSaver", params, "screenSaver");
        setBooleanFromJSONObjToBundle(R.params, "evalOnly", params, "evalOnly");

        Integer hardwareId = JSONUtil.getInteger(R.params, "id");
        if (hardwareId == null) {
            R.reply(buildJSONError("id is not specified"));
        } else {
            // Here the hardware id is part of the message and of the reply key, unlike the light
            // and rs232 posts, which use 0.
            Bundle ret = queryPost(TYPE_DISPLAY, hardwareId, params);
            if (ret == null) {
                R.reply(buildJSONError("Failed to POST data to hardware/display"));
            } else {
                JSONArray ja = new JSONArray();
                ja.put(displayGetCallback.translate(TYPE_DISPLAY, hardwareId, ret));
                R.reply(ja);
            }
        }
    }

    /**
     * Lists every stored serial setting that passes retrieveSerialSettings, in the normalized form
     * built by SerialSettings. Entries that fail that check are skipped.
     */
    private void handleRequestSerialGet(NorreLioRequest R) {
        JSONArray ja = new JSONArray();
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            SerialSettings settings =
                    retrieveSerialSettings(entry.getKey(), entry.getValue());
            if (settings != null) {
                ja.put(settings.joSettings);
            }
        }
        R.reply(ja);
    }

    /**
     * Stores or deletes the serial setting for the given id and replies with the normalized stored
     * value, or with an empty array after deletion.
     */
    private void handleRequestSerialPost(NorreLioRequest R) throws ServletException, JSONException {
        SerialSettings settings = new SerialSettings(R.params);
        // A missing or non-integer id becomes -1 in SerialSettings and is rejected here.
        if (settings.id < 0) {
            throw new ServletException();
        }

        // Example: id 2 is stored under "serial2", the key form retrieveSerialSettings parses
        // back.
        String key = "serial" + settings.id;
        JSONArray ja = new JSONArray();
        // The whole request JSON is stored, not only id, driver and options.
        // retrieveSerialSettings re-parses it into the reply. Drivers are bound from these
        // settings by initSerialPorts during init; this method sends nothing to the service.
        if (settings.driver != null) {
            String value = R.params.toString();
            sharedPreferences.edit().putString(key, value).commit();

            SerialSettings returnSettings = retrieveSerialSettings(key, value);
            if (returnSettings != null) {
                ja.put(returnSettings.joSettings);
            }
        } else {
            // A request without "driver" deletes the entry.
            sharedPreferences.edit().remove(key).commit();
        }
        R.reply(ja);
    }

    /**
     * Returns null unless the key is "serial<int>", the value is a JSON string, its id equals that
     * int, and its driver is set. Example: "serial3" with {"id":3,"driver":"Drv"} is accepted;
     * "serial3" with id 4 is not.
     */
    final SerialSettings retrieveSerialSettings(String key, Object value) {
        SerialSettings settings = null;
        if (key.startsWith("serial")) {
            int id;
            try {
                // substring(6) skips the "serial" prefix. A bare "serial" or "serialX" fails to
                // parse and returns null.
                id = Integer.parseInt(key.substring(6));
            } catch (NumberFormatException e) {
                return settings;
            }

            // A stored value that is not a String is ignored.
            if (value instanceof String) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject((String) value);
                } catch (JSONException e) {
                    return settings;
                }

                settings = new SerialSettings(jo);
                if (settings.id != id) {
                    // Don't match with key
                    settings = null;
                } else if (settings.driver == null) {
                    // null driver name means deletion of settings
                    settings = null;
                }
            }
        }
        return settings;
    }

    /**
     * Normalized serial setting: id, driver name, and the options that have both a name and a
     * value, as a Bundle for the service and as JSON for replies.
     */
    final class SerialSettings {
        private final int id;
        final String driver;
        final Bundle options = new Bundle();
        private final JSONObject joSettings = new JSONObject();

        private SerialSettings(JSONObject jo) {
            // A missing id becomes -1, which handleRequestSerialPost rejects.
            id = getIntFromJSONObj(jo, "id", -1);
            driver = JSONUtil.getString(jo, "driver");
            // Missing options give an empty list. Entries that are not objects or lack a name or
            // value are skipped without error.
            JSONArray jaOptions = JSONUtil.getJSONArray(jo, "options");
            int optionCnt = jaOptions != null ? jaOptions.length() : 0;
            JSONArray jaSettingsOptions = new JSONArray();
            for (int i = 0; i < optionCnt; i++) {
                try {
                    JSONObject joOption = jaOptions.getJSONObject(i);
                    String name = JSONUtil.getString(joOption, "name");
                    String value = JSONUtil.getString(joOption, "value");
                    if (name != null && value != null) {
                        options.putString(name, value);
                        JSONObject joSettingsOption = new JSONObject();
                        joSettingsOption.put("name", name);
                        joSettingsOption.put("value", value);
                        jaSettingsOptions.put(joSettingsOption);
                    }
                } catch (JSONException e) {
                }
            }

            // joSettings echoes only id, driver and the accepted options, dropping any other
            // request fields.
            try {
                joSettings.put("id", id);
                joSettings.put("driver", driver);
                joSettings.put("options", jaSettingsOptions);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Two-stage GET on the handler thread: list the ids of one hardware type, query each id, and
     * collect the translated replies into one JSON array. The request thread blocks until every
     * queried id replies, or until QUERY_TIMEOUT.
     */
    private void handleRequestGet(
            final NorreLioRequest R,
            final int hardwareType,
            final IQueryGetCallback callback)
            throws ServletException {
        // Readied with the array once the last expected id replies. A timeout or send error throws
        // from getReturnValue instead, and partial results are discarded.
        final Wait<JSONArray> wait = new Wait<JSONArray>();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Records every callback this request registered, so the timeout can remove
                    // exactly those from pendingReplyCallbacks.
                    final Multimap<Object, IReplyCallback> usedReplyCallbacks =
                            LinkedHashMultimap.create();
                    IReplyCallback replyCallback = new IReplyCallback() {
                        @Override
                        public final void onReply(final Bundle data) {
                            // A list reply that arrives after a timeout is ignored and starts no
                            // queries.
                            if (wait.isWaiting()) {
                                final JSONArray ja = new JSONArray();
                                final int[] hardwareIds;
                                if (data != null) {
                                    hardwareIds = data.getIntArray("ids");
                                } else {
                                    // A list reply without data counts as zero ids, so the request
                                    // completes at once with an empty array.
                                    hardwareIds = EMPTY_INT_ARRAY;
                                }
                                // Holds ids still awaiting a reply. It is touched only from reply
                                // callbacks on the handler thread, so no locking is needed.
                                final Set<Integer> waitingHardwareIds = Sets.newHashSet();
                                for (final int hardwareId : hardwareIds) {
                                    IReplyCallback replyCallback = new IReplyCallback() {
                                        @Override
                                        public final void onReply(Bundle data) {
                                            // remove returns false for an id already answered or
                                            // never sent, so each id adds at most one result.
                                            if (wait.isWaiting()
                                                    && waitingHardwareIds.remove(hardwareId)) {
                                                if (data != null) {
                                                    try {
                                                        ja.put(callback.translate(
                                                                hardwareType,
                                                                hardwareId,
                                                                data));
                                                    } catch (JSONException e) {
                                                        // Skip current JSONObject
                                                    }
                                                }
                                                // The last outstanding id completes the wait. An id
                                                // reply with no data still counts as answered but
                                                // adds nothing.
                                                if (waitingHardwareIds.isEmpty()) {
                                                    wait.setReady(ja);
                                                }
                                            }
                                        }
                                    };
                                    try {
                                        Object replyKey = sendMessageToManager(
                                                MSG_QUERY_GET,
                                                hardwareType,
                                                hardwareId,
                                                null,
                                                replyCallback);
                                        // An id is expected only after its send succeeded. Failed
                                        // sends are logged and left out of the wait.
                                        usedReplyCallbacks.put(replyKey, replyCallback);
                                        waitingHardwareIds.add(hardwareId);
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Exception occurs while sending MSG_QUERY_GET(" + hardwareType
                                                + ", "
                                                + hardwareId + " to DriverManagerService", e);
                                    }
                                }
                                // Covers the cases where the list is empty or every per-id send
                                // failed: the request completes with whatever is collected,
                                // possibly nothing.
                                if (waitingHardwareIds.isEmpty()) {
                                    wait.setReady(ja);
                                }
                            }
                        }
                    };
                    // The list request uses hardware id 0, matching the 0 that newReplyHandler
                    // puts into the key of MSG_LIST_IDS_BY_TYPE_REPLY.
                    Object replyKey = sendMessageToManager(
                            MSG_LIST_IDS_BY_TYPE,
                            hardwareType,
                            0,
                            null,
                            replyCallback);
                    usedReplyCallbacks.put(replyKey, replyCallback);
                    // On timeout all callbacks of this request are unregistered, so late replies
                    // for it fire nothing.
                    wait.setTimeout(QUERY_TIMEOUT, new Runnable() {
                        @Override
                        public final void run() {
                            for (Map.Entry<Object, IReplyCallback> used : usedReplyCallbacks.entries()) {
                                pendingReplyCallbacks.remove(used.getKey(), used.getValue());
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.wtf(LOG_TAG, "Exception occurs while processing GET request", t);
                    wait.setThrowable(t);
                }
            }
        });
        wait.waitReady();
        R.reply(wait.getReturnValue());
    }

    /**
     * Sends one MSG_QUERY_POST with the given params and blocks until the reply or QUERY_TIMEOUT.
     * Returns the last Bundle of the reply's "list" array, or null when the reply has none.
     */
    private Bundle queryPost(
            final int hardwareType,
            final int hardwareId,
            final Bundle params)
            throws ServletException {
        final Wait<Bundle> wait = new Wait<Bundle>();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    IReplyCallback replyCallback = new IReplyCallback() {
                        @Override
                        public final void onReply(Bundle data) {
                            Bundle retData = null;
                            if (data != null) {
                                // Example: a "list" of three Bundles returns the third. A missing
                                // or empty list returns null, which callers report as a failure.
                                Parcelable[] array = data.getParcelableArray("list");
                                if (array != null && array.length > 0) {
                                    retData = (Bundle) array[array.length - 1];
                                }
                            }

                            wait.setReady(retData);
                        }
                    };
                    Object replyKey = sendMessageToManager(MSG_QUERY_POST,
                            hardwareType,
                            hardwareId,
                            params,
                            replyCallback);
                    // On timeout the callback is removed, so a late reply cannot complete an
                    // already finished wait.
                    wait.setTimeout(QUERY_TIMEOUT, new Runnable() {
                        @Override
                        public final void run() {
                            pendingReplyCallbacks.remove(replyKey, replyCallback);
                        }
                    });
                } catch (Throwable t) {
                    Log.wtf(LOG_TAG, "Exception occurs while processing POST request", t);
                    wait.setThrowable(t);
                }
            }
        });
        wait.waitReady();
        return wait.getReturnValue();
    }

    /**
     * Sends a message carrying type and id in arg1 and arg2, and registers the callback under the
     * key its reply will map to. Throws IllegalStateException while unbound, and RemoteException
     * if the send fails.
     */
    final Object sendMessageToManager(
            int msgWhat,
            int hardwareType,
            int hardwareId,
            Bundle params,
            IReplyCallback replyCallback)
            throws IllegalStateException, RemoteException {
        if (managerMessenger == null) {
            throw new IllegalStateException();
        }
        // hardwareType and hardwareId travel as arg1 and arg2, and the service is expected to echo
        // them so the reply key matches.
        Message msg = Message.obtain(null, msgWhat, hardwareType, hardwareId);
        msg.setData(params);
        msg.replyTo = replyMessenger;
        managerMessenger.send(msg);
        // The callback is registered only after a successful send; a RemoteException leaves
        // nothing behind in the map.
        Object replyKey = Arrays.asList(msgWhat, hardwareType, hardwareId);
        pendingReplyCallbacks.put(replyKey, replyCallback);
        return replyKey;
    }

    /**
     * Runs on the Looper thread and turns each reply into the same list key used by
     * sendMessageToManager. Unknown codes go to the default Handler handling.
     */
    private Handler newReplyHandler() {
        return new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_QUERY_POST_REPLY:
                        handleMsgReply(
                                Arrays.asList(MSG_QUERY_POST, msg.arg1, msg.arg2),
                                msg.getData());
                        break;
                    case MSG_QUERY_GET_REPLY:
                        handleMsgReply(
                                Arrays.asList(MSG_QUERY_GET, msg.arg1, msg.arg2),
                                msg.getData());
                        break;
                    case MSG_LIST_IDS_BY_TYPE_REPLY:
                        // Only the type is taken from the list reply; the id is forced to 0 to
                        // match the key registered when the list was requested.
                        handleMsgReply(
                                Arrays.asList(MSG_LIST_IDS_BY_TYPE, msg.arg1, 0),
                                msg.getData());
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Fires and unregisters every callback waiting on the key. Replies with no registered
     * callback, such as ones after a timeout, are dropped.
     */
    private void handleMsgReply(Object key, Bundle data) {
        // The view is copied first because removeAll empties the live view, and callbacks may
        // register new entries while they run.
        List<IReplyCallback> callbacks =
                Lists.newArrayList(pendingReplyCallbacks.get(key));
        pendingReplyCallbacks.removeAll(key);
        for (IReplyCallback replyCallback : callbacks) {
            replyCallback.onReply(data);
        }
    }

    /**
     * These Bundle-to-JSON helpers copy a field only when it is present with the exact expected
     * type; anything else is silently left out of the JSON.
     */
    static void setStringFromBundleToJSONObj(
            Bundle data,
            String dataField,
            JSONObject jo,
            String jsonField)
            throws JSONException {
        String value = data.getString(dataField);
        if (value != null) {
            jo.put(jsonField, value);
        }
    }

    static void setIntFromBundleToJSONObj(
            Bundle data,
            String dataField,
            JSONObject jo,
            String jsonField)
            throws JSONException {
        Object value = data.get(dataField);
        // An int stored under another numeric type, such as long, is not copied.
        if (value instanceof Integer) {
            jo.put(jsonField, (int) value);
        }
    }

    private static void setBooleanFromBundleToJSONObj(
            Bundle data,
            String dataField,
            JSONObject jo,
            String jsonField)
            throws JSONException {
        Object value = data.get(dataField);
        if (value instanceof Boolean) {
            jo.put(jsonField, (boolean) value);
        }
    }

    static void setDoubleFromBundleToJSONObj(
            Bundle data,
            String dataField,
            JSONObject jo,
            String jsonField)
            throws JSONException {
        Object value = data.get(dataField);
        if (value instanceof Double) {
            jo.put(jsonField, (double) value);
        }
    }

    private static void setDoubleArrayFromBundleToJSONObj(
            Bundle data,
            String dataField,
            JSONObject jo,
            String jsonField)
            throws JSONException {
        Object value = data.get(dataField);
        if (value instanceof double[]) {
            JSONArray ja = new JSONArray();
            for (double elem : (double[]) value) {
                ja.put(elem);
            }
            jo.put(jsonField, ja);
        }
    }

    /**
     * These JSON-to-Bundle helpers catch the JSONException for a missing or unconvertible field
     * and leave it out, so only fields present in the request are forwarded.
     */
    private static void setIntFromJSONObjToBundle(
            JSONObject jo,
            String jsonField,
            Bundle data,
            String dataField)
            throws JSONException {
        try {
            data.putInt(dataField, jo.getInt(jsonField));
        } catch (JSONException e) {
        }
    }

    private static void setStringFromJSONObjToBundle(
            JSONObject jo,
            String jsonField,
            Bundle data,
            String dataField)
            throws JSONException {
        try {
            data.putString(dataField, jo.getString(jsonField));
        } catch (JSONException e) {
        }
    }

    private static void setBooleanFromJSONObjToBundle(
            JSONObject jo,
            String jsonField,
            Bundle data,
            String dataField)
            throws JSONException {
        try {
            data.putBoolean(dataField, jo.getBoolean(jsonField));
        } catch (JSONException e) {
        }
    }

    /**
     * Accepts a number, or a string ending in "%" given as its number without the sign. Example:
     * 0.8 gives 0.8, and " 75 % " gives 75.0, not 0.75. Other strings are dropped.
     */
    private static void setLevelFromJSONObjToBundle(
            JSONObject jo,
            String jsonField,
            Bundle data,
            String dataField)
            throws JSONException {
        try {
            data.putDouble(dataField, jo.getDouble(jsonField));
        } catch (JSONException e) {
            try {
                String percentage = jo.getString(jsonField).trim();
                // A non-numeric string without "%" fails getDouble and is left out here.
                if (percentage.endsWith("%")) {
                    data.putDouble(
                            dataField,
                            Double.parseDouble(percentage.substring(0, percentage.length() - 1).trim()));
                }
            } catch (NumberFormatException he) {
            } catch (JSONException he) {
            }
        }
    }

    /**
     * Turns one service reply Bundle into the JSON object sent to the client for a single hardware
     * entry.
     */
    interface IQueryGetCallback {
        JSONObject translate(final int hardwareType, int hardwareId, final Bundle data)
                throws JSONException;
    }

    private final static IQueryGetCallback displayGetCallback = new IQueryGetCallback() {
        @Override
        public final JSONObject translate(final int hardwareType, int hardwareId, final Bundle data) throws JSONException {
            JSONObject jo = new JSONObject();
            // The display id comes from the queried id rather than from the reply Bundle.
            jo.put("id", hardwareId);
            setStringFromBundleToJSONObj(data, "modelName", jo, "modelName");
            setStringFromBundleToJSONObj(data, "vendorId", jo, "vendorId");
            setStringFromBundleToJSONObj(data, "productId", jo, "productId");
            setStringFromBundleToJSONObj(data, "serialNumber", jo, "serialNumber");
            setStringFromBundleToJSONObj(data, "version", jo, "version");
            setDoubleArrayFromBundleToJSONObj(data, "temperatures", jo, "temperatures");
            setStringFromBundleToJSONObj(data, "diagnosis", jo, "diagnosis");
            setStringFromBundleToJSONObj(data, "power", jo, "power");
            setStringFromBundleToJSONObj(data, "input", jo, "input");
            setDoubleFromBundleToJSONObj(data, "brightness", jo, "brightness");
            setDoubleFromBundleToJSONObj(data, "soundLevel", jo, "soundLevel");

            setBooleanFromBundleToJSONObj(data, "mute", jo, "mute");
            setBooleanFromBundleToJSONObj(data, "screenSaver", jo, "screenSaver");
            return jo;
        }
    };

    /**
     * Unlike the display callback, id is read from the reply Bundle and is omitted when the Bundle
     * has no int "id".
     */
    private final static IQueryGetCallback lightGetCallback = new IQueryGetCallback() {
        @Override
        public final JSONObject translate(final int hardwareType, int hardwareId, final Bundle data) throws JSONException {
            JSONObject jo = new JSONObject();
            setIntFromBundleToJSONObj(data, "id", jo, "id");
            setStringFromBundleToJSONObj(data, "name", jo, "name");
            setDoubleFromBundleToJSONObj(data, "brightness", jo, "brightness");
            setStringFromBundleToJSONObj(data, "color", jo, "color");
            setStringFromBundleToJSONObj(data, "trigger", jo, "trigger");
            setIntFromBundleToJSONObj(data, "on", jo, "on");
            setIntFromBundleToJSONObj(data, "off", jo, "off");
            return jo;
        }
    };

    /**
     * Shared zero-length array for list replies without data, so the per-id loop simply runs zero
     * times.
     */
    static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * Returns the field's string, or def when JSONUtil.getString gives null.
     */
    private String getStringFromJSONObj(JSONObject jo, String field, String def) {
        String value = JSONUtil.getString(jo, field);
        if (value == null) {
            value = def;
        }
        return value;
    }

    /**
     * Returns the field as an int, or def when JSONUtil.getInteger gives null.
     */
    private int getIntFromJSONObj(JSONObject jo, String field, int def) {
        Integer value = JSONUtil.getInteger(jo, field);
        return value != null ? value : def;
    }

    // function to find spec of ID from array
    public static JSONObject getConfigById(final JSONArray jarray, final String configName,
            final int id) {
        // Returns the first grouped object whose "id" matches. Any JSONException, including a
        // group without an int id, yields null, just as when nothing matches.
        try {
            JSONArray splittedList = splitConfigById(jarray, configName);
            for (int i = 0; i < splittedList.length(); i++) {
                JSONObject jsonObject = splittedList.getJSONObject(i);
                if (id == jsonObject.getInt("id")) {
                    return jsonObject;
                }
            }
        } catch (final JSONException e) {

        }
        return null;
    }

    /**
     * Groups flat name/value entries into one object per numeric id. Example: for item "display",
     * entries "hardware.display.2.power"="on" and "hardware.display.2.input"="hdmi" give
     * {"id":2,"power":"on","input":"hdmi"}.
     */
    public static JSONArray splitConfigById(final JSONArray jarray, final String item) throws JSONException {

        String regex;
        Pattern pattern;
        Matcher match;
        final JSONArray result = new JSONArray();
        final HashMap<Integer, JSONObject> id_map = new HashMap<Integer, JSONObject>();

        for (int i = 0; i < jarray.length(); i++) {
            final JSONObject j = (JSONObject) jarray.get(i);
            final String name = JSONUtil.getString(j, "name");
            if (name != null) {
                // item is placed into the pattern as given. The trailing group takes the rest of
                // the name, including further dots, as the field name.
                regex = "^hardware\\." + item + "\\.(\\d+)\\.(.*)$";
                pattern = Pattern.compile(regex);
                match = pattern.matcher(name);
                // Names that do not match are skipped. Each entry must be a JSONObject, or the
                // cast above throws ClassCastException.
                if (match.find()) {
                    final int id = Integer.parseInt(match.group(1));
                    JSONObject json;
                    if (id_map.containsKey(id)) {
                        json = id_map.get(id);
                    } else {
                        json = new JSONObject();
                        id_map.put(id, json);
                        json.put("id", id);
                    }
                    final String realname = match.group(2);
                    String value = JSONUtil.getString(j, "value");
                    
                    json.put(realname, value);
                }
            }
        }

        // Output order follows HashMap key iteration, not the order of the input entries.
        for (final Integer id : id_map.keySet()) {
            result.put(id_map.get(id));
        }
        return result;
    }
}
