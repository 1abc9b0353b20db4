/*
 * Serves media listings over the request API. The "list" function returns every volume entry
 * stored as a JSON string in the adapi_media_list preferences. Any other function reads the
 * request URL as a volume id plus a relative path, and returns the visible files and
 * subdirectories there. Each volume entry's "path" field is the volume root, and isWithinVolume
 * keeps listings inside it. handleRequest checks access before any dispatch.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaAccessServlet extends AdapiServlet {
    private final String    MEDIA_PREFERENCE = "media_prefs";
    private final String    VOLUMES = "media_volumes";
    /**
     * Parses each stored preference value as a JSON object and collects it. An empty store yields
     * {"media":[]}.
     */
    private JSONObject norrelioListMedia(JSONObject params)
        throws JSONException, IOException
    {
        SharedPreferences preference = serverContext.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        if (preference == null)
            Log.d("preference", "isnull");
        JSONArray media = new JSONArray();
        Map<String,?> keys = preference.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            try {
                // A value stored as a non-String type throws ClassCastException here, and
                // malformed JSON throws JSONException; both are caught and that entry is skipped.
                JSONObject file = new JSONObject((String)(entry.getValue()));
                media.put(file);
            } catch (Exception e) {
                continue;
            }
        }

        return new JSONObject().put("media",media);
    }

    private JSONObject norrelioListMediaContent(String volumeid, String path, NorreLioRequest R)
    throws JSONException, IOException
    {
        SharedPreferences preference = serverContext.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        if (preference == null)
            Log.d("preference", "isnull");

        String volumename = null;
        try {
            // An unknown volume id reads as "{}", so getString("path") throws. The exception is
            // swallowed and volumename stays null, which leads to the 404 at the end.
            volumename = new JSONObject(preference.getString(volumeid, "{}")).getString("path");
        } catch (Exception e) { }
        if (volumename != null) {
            File volumefile = new File(volumename);
            if (volumefile != null) {
                // The relative path may contain ".." segments; these are resolved only by the
                // canonical comparison in isWithinVolume. For example, volume /mnt/usb with path
                // "../etc" canonicalizes to /etc and is rejected.
                File fullpath = new File(volumefile, path);
                if (fullpath != null && isWithinVolume(volumefile, fullpath)
                        && fullpath.exists() && fullpath.isDirectory()) {
                    String[] filenames = fullpath.list();
                    JSONObject object = new JSONObject();
                    JSONArray dirlist = new JSONArray();
                    JSONArray filelist = new JSONArray();
                    for (int i = 0; i < filenames.length; i++) {
                        // Names beginning with a dot are left out of both arrays.
                        if (filenames[i].startsWith("."))
                            continue;
                        File fileinlist = new File(fullpath, filenames[i]);
                        if (fileinlist.isDirectory())
                            dirlist.put(filenames[i]);
                        else
                            filelist.put(filenames[i]);
                    }
                    object.put("files", filelist);
                    object.put("dirs", dirlist);
                    return object;
                }
            }
        }
        // Every failure path ends here: unknown volume, outside the volume, missing, or not a
        // directory.
        R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return new JSONObject("{}");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that /mnt/usb2 does not count as inside /mnt/usb. The exact root is accepted so that the
     * volume itself can be listed.
     */
    private static boolean isWithinVolume(File volume, File target) throws IOException {
        String basePath = volume.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public void handleRequest(NorreLioRequest R) throws JSONException,IOException,Exception
    {
        String funcName = R.getFunc();

        URL requesturl = new URL(R.request.getRequestURL().toString());
        // The limit of 5 keeps any further slashes in the last element. "/a/b/vol1/dir/sub" splits
        // into ["", "a", "b", "vol1", "dir/sub"], so index 3 is the volume id and index 4 is the
        // whole inner path.
        String[] items = requesturl.getPath().split("/", 5);
        // Tokenless access needs both conditions: the URL host must be localhost and the peer must
        // be loopback. Everything else needs a valid access token.
        if (!(requesturl.getHost().toLowerCase().equals("localhost") && isLoopbackRequest(R)) &&
                !verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else if (funcName.equals("list")) {
            R.reply(norrelioListMedia(R.params));
        } else { // anything else is a volume id followed by a path inside it
            // A URL too short to hold an id passes "", which finds no volume entry and ends in a
            // 404.
            String id = items.length > 3 ? items[3] : "";
            String data = "";
            if (items.length == 5) {
                data = items[4];
                // URLDecoder also turns "+" into a space. If decoding fails, the raw segment is
                // used as it stands.
                try {data = URLDecoder.decode(data, "UTF-8");} catch(Exception e){}
            }
            Log.d("items", id + "/" +data);
            R.reply(norrelioListMediaContent(id, data, R));
        }
    }
}
