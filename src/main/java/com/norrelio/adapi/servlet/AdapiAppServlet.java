/*
 * Serves the app-launch API: handleRequest checks the access token and dispatches on the function
 * name. "start", "fallback" and "wallpaper" store or return a JSON launch description in the
 * "adapi_servlet" SharedPreferences. "switch" turns the stored description for a mode into an
 * Intent, registers client credentials for the target package, wraps it in a proxied Intent for
 * the recoverer activity and starts it. "exec" builds and starts an Intent directly from the
 * request. Switches share state with other code through SessionHelper.session
 * ("lastest_switched_mode" and "launcher_token"), and handleRequest is synchronized, so requests
 * run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.adapi.helper.SessionHelper;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Servlet for configuring and launching apps **/
@SuppressWarnings("serial")
public class AdapiAppServlet extends AdapiServlet {

    private final String TAG = "AdapiAppServlet";

    // constants, place holders in the start application attributes 
    private static final String URI_KEYWORD_PID="{$player-id}";
    /**
     * Both placeholders are substituted only in the stored "start" description, from the
     * ro.adapi.playerId and ro.adapi.firmwareVersion system properties.
     */
    private static final String URI_KEYWORD_FW="{$fw-version}";
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    /**
     * Modifies and returns the same JSONObject it was given, so callers that keep using their
     * original reference see the changes.
     */
    private JSONObject removeEmptyAttributes(JSONObject obj) throws JSONException {
        JSONObject newobj = obj;
        String pkg = JSONUtil.getString(obj,"packageName");
        String cls = JSONUtil.getString(obj,"className");
        String action = JSONUtil.getString(obj,"action");
        String uri = JSONUtil.getString(obj,"uri");
        String type = JSONUtil.getString(obj,"type");

        // Blank (whitespace-only) values are removed rather than kept, so that createIntent later
        // treats them as absent.
        if (pkg != null && pkg.trim().equals("")) {
            newobj.remove("packageName");
        }
        if (cls != null && cls.trim().equals("")) {
            newobj.remove("className");
        }
        // An absent action gets VIEW as its default, while an explicitly blank action is removed.
        // The caller can therefore opt out of any action by sending "".
        if (action == null) {
            newobj.put("action","android.intent.action.VIEW");
        }
        else if (action != null && action.trim().equals("")) {
            newobj.remove("action");
        }
        if (uri != null && uri.trim().equals("")) {
            newobj.remove("uri");
        }
        if (type != null && type.trim().equals("")) {
            newobj.remove("type");
        }
        return newobj;
    }

    /**
     * Maps the description keys onto an Intent. A className is honored only together with a
     * packageName; a className alone is ignored.
     */
    private Intent createIntent(JSONObject desc) {
        Intent intent = new Intent();
        String pkg  = JSONUtil.getString(desc,"packageName");
        String cls  = JSONUtil.getString(desc,"className");
        String act  = JSONUtil.getString(desc,"action");
        String uri  = JSONUtil.getString(desc,"uri");
        String type  = JSONUtil.getString(desc,"type");

        // setClassName targets one explicit component, while setPackage alone lets the system
        // resolve the action within that package.
        if (pkg != null) {
            if (cls != null) {
                Log.d("create intent",pkg+":"+cls);
                intent.setClassName(pkg,cls);
            } else {
                intent.setPackage(pkg);
            }
        }
        
        Log.d(TAG, "package name in desp:" + pkg);
        Log.d(TAG, "package name in intent:" + intent.getPackage());

        if (act != null) {
            intent.setAction(act);
        }

        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }

        // Intent.setData does not touch the type, and setType here runs after it.
        if (type != null && !type.trim().equals("")) {
            intent.setType(type);
        }

        JSONArray ja = null;
        // "extras" is expected to be a JSON array text of {"name":..,"value":..} objects, all put
        // as String extras. A parse failure is logged and the Intent is built without extras.
        String extraString = JSONUtil.getString(desc, "extras");
        if (extraString != null) {
            try {
                ja = new JSONArray(extraString);
            }catch(JSONException je) {
                Log.e(TAG,"parse extras failed:" + extraString);
            }
        }
        if (ja != null) {
            JSONObject eo;
            Log.d(TAG, "extras:" + ja.toString());
            try {
                // An entry that is not an object, or lacks name or value, throws and ends the
                // loop; the extras already added stay and the later ones are skipped.
                for (int i = 0 ; i < ja.length(); i++) {
                    eo = (JSONObject)ja.get(i);
                    intent.putExtra(eo.getString("name"), eo.getString("value"));
                }
            } catch (Exception e) {
            }
        }
        Log.d("create intent", "completed");
        return intent;
    }
    
    // Get proxied Intent by launch intent, AutoRecoverer should create
    // the component instance to start.
    private Intent createProxiedIntent(Intent intent) throws ClassNotFoundException, Exception {
        try 
        {
            // The original Intent must resolve to at least one activity; otherwise the
            // "INVALID_INTENT" message becomes the error JSON through getLaunchDescription's
            // catch.
            List<ResolveInfo> list =
                    serverContext.getPackageManager().queryIntentActivities(intent, 0);
    
            if (list.isEmpty())
                throw new Exception("INVALID_INTENT");
                
            // The real launch Intent travels as the "PROXIED_INTENT" extra of an Intent aimed at
            // the recoverer activity, which is what actually gets started.
            return new Intent(serverContext, Class.forName("com.norrelio.console.AutoRecoverer"))
                    .putExtra("PROXIED_INTENT", intent);
            
        } 
        catch (ClassNotFoundException e) 
        {
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    private boolean launchIntent(Intent intent) {
        try {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // and TASK_ON_HOME replace any existing task and put the home screen behind it.
            // Failures only return false, and callers ignore the result.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            ContextWrapper.startActivity(super.serverContext, intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A GET or null params returns the stored value untouched; any other method stores params
     * first. The reply is always re-read from the preferences, defaulting to "{}".
     */
    private JSONObject norrelioStart(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference =
                serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) {
            Log.d("preference","isnull");
        }
        if (method.toUpperCase().equals("GET") || params == null) {
        } else {
            JSONObject adjustedparams = params;
            // An empty object is stored as is, so it does not receive the default VIEW action and
            // can be used to clear the description.
            if (!adjustedparams.toString().equals("{}")) {
                removeEmptyAttributes(params);
            }
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set start orig",adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_start",adjustedparams.toString());
                Log.d("set start putted",adjustedparams.toString());
                editor.apply(); 
                editor.commit();
                Log.d("set start",preference.getString("app_start","{}"));
            }
        }
        return new JSONObject(preference.getString("app_start", "{}"));
    }

    /**
     * Same flow as norrelioStart, under the "app_fallback" key read by the "fallback" switch mode.
     */
    private JSONObject norrelioFallback(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference =
                serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) {
            Log.d("preference","isnull");
        }
        if (method.toUpperCase().equals("GET") || params == null) {
        } else {
            JSONObject adjustedparams = params;
            if (!adjustedparams.toString().equals("{}")) {
                removeEmptyAttributes(params);
            }
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set fallback orig",adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_fallback",adjustedparams.toString());
                Log.d("set fallback putted",adjustedparams.toString());
                editor.apply(); 
                editor.commit();
                Log.d("set fallback",preference.getString("app_fallback","{}"));
            }
        }
        return new JSONObject(preference.getString("app_fallback", "{}"));
    }

    /**
     * Same flow again under the "app_wallpaper" key; nothing in this servlet reads that key back.
     */
    private JSONObject norrelioWallpaper(String method, JSONObject params) throws JSONException, ServletException, IOException {
        SharedPreferences preference =
                serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference == null) {
            Log.d("preference","isnull");
        }
        if (method.toUpperCase().equals("GET") || params == null) {
        } else {
            JSONObject adjustedparams = params;
            if (!adjustedparams.toString().equals("{}")) {
                removeEmptyAttributes(params);
            }
            Log.d("adjusted", "completed");
            Log.d("adjusted", adjustedparams.toString());
            if (preference != null) {
                Log.d("set wallpaper orig",adjustedparams.toString());
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_wallpaper",adjustedparams.toString());
                Log.d("set wallpaper putted",adjustedparams.toString());
                editor.apply(); 
                editor.commit();
                Log.d("set wallpaper",preference.getString("app_wallpaper","{}"));
            }
        }
        return new JSONObject(preference.getString("app_wallpaper", "{}"));
    }

    /**
     * Unlike a switch, the Intent is launched directly, without the recoverer proxy, the
     * credential registration or a session update, and no stored description is read. The reply
     * echoes the cleaned parameters.
     */
    private JSONObject norrelioExec(JSONObject params, String access_token) throws JSONException, ServletException, IOException {
        JSONObject adjustedparams = removeEmptyAttributes(params);
        Intent intent = createIntent(adjustedparams);
        if (intent == null) {
            Log.d("Servlet", "create intent failed");
            adjustedparams = new JSONObject("{'error':'Create Intent Failed'}");
        } else {
            // Marks the launch so the started app can tell an exec apart from the modes set in
            // getLaunchDescription.
            intent.putExtra("com.norrelio.adapi.android.extra.launch_mode","exec");
            launchIntent(intent);                
        }
        return adjustedparams;
    }

    private void _recordLaunchIntent(String spec)
    {
        // Overwrites a fixed file with the launch description about to be used. An IOException is
        // only printed, so the switch goes on.
        String fn = "/norrelio_hack/lastLaunchIntent";
        File file = new File(fn);
        
        try 
        {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                os.write(spec.getBytes());
            } finally {
                os.close();
            }
            // The two false arguments grant read and write to every user, not only the owner.
            file.setReadable(true, false);
            file.setWritable(true, false);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Resolves a mode into the Intent to start plus the JSON to reply with. For example, mode
     * "start" with x-stay-home true right after a switch to "home" returns no Intent and
     * {'error':'X-STAY-HOME'}, leaving the session untouched.
     */
    private LaunchDescription getLaunchDescription(JSONObject params, String access_token)
    {
        final SharedPreferences preference = serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        // optString with a null fallback makes a missing "mode" take the invalid-parameter path.
        final String mode = params != null ? params.optString("mode", null) : null;
        final String lastest_switched_mode = (String)SessionHelper.session.get("lastest_switched_mode");
        
        String spec = "{'error':'invalid parameter'}";
        Intent intent = null;
        
        if(mode == null)
        {
            spec = "{'error':'invalid parameter'}";
        }
        else
        {
            if(mode.equals("home"))
            {
                spec = "{'packageName': 'com.norrelio.console', 'className':'com.norrelio.console.SignageLauncher', 'action':'android.intent.action.MAIN', 'uri':'', 'type':''}";
            }
            else if(mode.equals("start"))
            {
                // x-stay-home refuses to leave the home screen only when the last successful mode
                // switch recorded in the session was "home".
                boolean stay_home = params != null ? params.optBoolean("x-stay-home", false) : false;
                if(stay_home && "home".equals(lastest_switched_mode))
                {
                    Log.d(TAG, "stay home is set, and lastest switch is going home, skip switch:" + mode);
                    return new LaunchDescription(intent, "{'error':'X-STAY-HOME'}");
                }

                // An unset description yields "{}", which gives an Intent with no component or
                // action and fails the activity query in createProxiedIntent.
                spec = preference.getString("app_start", "{}");
                // Example: a stored uri "p={$player-id}" with playerId "P1" becomes "p=P1" before
                // it is parsed.
                if(spec.contains(URI_KEYWORD_PID) || spec.contains(URI_KEYWORD_FW))
                {
                    //replace the keywords with real value.
                    String playerId = ReflectionUtil.getSystemProperty("ro.adapi.playerId");
                    String firmwareversion = ReflectionUtil.getSystemProperty("ro.adapi.firmwareVersion");
                    
                    spec = spec.replace(URI_KEYWORD_PID, playerId);
                    spec = spec.replace(URI_KEYWORD_FW, firmwareversion);
                    
                    Log.d(TAG, "description after replacing keyword:" + spec);
                }
            }
            else if(mode.equals("fallback"))
            {
                boolean stay_home = params != null ? params.optBoolean("x-stay-home", false) : false;
                if(stay_home && "home".equals(lastest_switched_mode))
                {
                    Log.d(TAG, "stay home is set, and lastest switch is going home, skip switch:" + mode);
                    return new LaunchDescription(intent, "{'error':'X-STAY-HOME'}");
                }
                
                spec = preference.getString("app_fallback", "{}");
            }
            else
            {
                return new LaunchDescription(intent, "{'error':'not supported mode'}");
            }
            
            Log.d(TAG, "Launching " + mode + ": " + spec);
            
            //remember the latest switched mode
            SessionHelper.session.put("lastest_switched_mode", mode);
            //reset the launcher_token
            SessionHelper.session.remove("launcher_token");
            
            //record the launch description and create the proxied intent.
            _recordLaunchIntent(spec);
            // The session already records this mode and the launcher token was cleared above, so
            // both changes stand even if building the Intent fails below.
            try{
                JSONObject despobj = new JSONObject(spec);
                intent = createIntent(despobj);
                
                // Start and fallback targets get a fresh client id and secret as extras, so the
                // launched app can authenticate against this API.
                if(mode.toLowerCase().equals("start") || mode.toLowerCase().equals("fallback"))
                {
                    //register client credential for the package
                    String packagename = JSONUtil.getString(despobj, "packageName");
                    if(packagename != null)
                    {
                        // The manager is looked up by name from the factory and cast to
                        // IAuthenticationManager; a null credential simply adds no extras.
                        IAuthenticationManager manager = (IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager");
                        IAuthenticationManager.ClientCredential credential = manager.registerClientCredential(packagename);
                        
                        if(credential != null)
                        {
                            Log.d(TAG, "description:" + spec 
                                + "; package:" + packagename
                                + " clientid:" + credential.m_client_id);
                            
                            intent.putExtra("com.norrelio.adapi.android.extra.client_id", credential.m_client_id);
                            intent.putExtra("com.norrelio.adapi.android.extra.client_secret", credential.m_client_secret);
                        }
                    }
                }
                else if(mode.toLowerCase().equals("home"))
                {
                    //set the launcher token
                    SessionHelper.session.put("launcher_token", access_token);
                }
                
                // The mode is attached before wrapping, so it travels inside the PROXIED_INTENT
                // extra.
                intent.putExtra("com.norrelio.adapi.android.extra.launch_mode", mode);
                intent = createProxiedIntent(intent);
            }catch(Exception e){
                // Any failure clears the Intent and turns the exception message into the reply,
                // e.g. {"error":"INVALID_INTENT"}. If even that JSON cannot be built, the literal
                // {'error':'exception'} remains.
                Log.e(TAG, "Create intent failed: " + e.getMessage());
                spec = "{'error':'exception'}";
                intent = null;
                try
                {
                    spec = new JSONObject().put("error", e.getMessage()).toString();
                }
                catch (Exception e2) 
                {
                }
            }
        }
        
        return new LaunchDescription(intent, spec);
    }
    
    /**
     * Pairs the possibly null Intent to start with the JSON text to reply; a null intent means
     * nothing is launched.
     */
    private class LaunchDescription
    {
        public Intent intent;
        public String json;
        public LaunchDescription(Intent i, String j)
        {
            this.intent = i;
            this.json= j;
        }
    }
    
    private JSONObject norrelioSwitch(JSONObject params, String access_token) throws JSONException, ServletException, IOException {
        Log.d(TAG, "switch");
        // The Intent checked here is already the proxied one, so the query checks that the
        // recoverer activity resolves, not the target app.
        LaunchDescription ld = this.getLaunchDescription(params, access_token);
        if(ld.intent != null)
        {
            PackageManager packageManager = serverContext.getPackageManager();
            // When no activity matches, the reply is replaced with INVALID_INTENT and nothing is
            // launched.
            List<ResolveInfo> list = packageManager.queryIntentActivities(ld.intent, 0);

            if(list.isEmpty())
            {
                Log.d(TAG, "invalid intent");
                ld.json = "{'error':'INVALID_INTENT'}";
            }
            else
            {
                Log.d(TAG,"launchIntent");
                launchIntent(ld.intent);
            }
        }
        return new JSONObject(ld.json);
    }

    @Override
    public synchronized void handleRequest(NorreLioRequest req) throws JSONException,
                                                       IOException, Exception {
        String funcName = req.getFunc();
        // A token that fails verification gets HTTP 403 and an ACCESSVIOLATION reply, and no
        // function runs.
        if (!verifyAccessToken(req.access_token)) {
            req.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            req.reply("{'error':'ACCESSVIOLATION'}");
        } else {
            // Function names are matched case-sensitively; an unknown name throws instead of
            // sending a reply.
            if (funcName.equals("switch")) {
                req.reply(norrelioSwitch(req.params, req.access_token));
            } else if (funcName.equals("start")) {
                req.reply(norrelioStart(req.request.getMethod(), req.params));
            } else if (funcName.equals("fallback")) {
                req.reply(norrelioFallback(req.request.getMethod(), req.params));
            } else if (funcName.equals("wallpaper")) {
                req.reply(norrelioWallpaper(req.request.getMethod(), req.params));
            } else if (funcName.equals("exec")) {
                req.reply(norrelioExec(req.params, req.access_token));
            } 
            else 
            {
                throw new Exception(funcName + " not supported.");
            }
        } 
    }
}
