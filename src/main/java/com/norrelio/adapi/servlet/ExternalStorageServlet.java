/*
 * Serves files from the device's external storage over HTTP GET and HEAD. handleRequest checks
 * access, decodes the last URL path segment and passes it on as a path relative to the storage
 * root. norrelioDownload sends it only if the canonical target lies inside that root and is a
 * regular file. Headers come from the file itself, and the body is streamed in 4096-byte blocks.
 */
package com.norrelio.adapi.servlet;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class ExternalStorageServlet extends AdapiServlet {
    static final String TAG = "ExternalStorageServlet";
    static final boolean DEBUG = true;

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator stops a sibling such as "/sdcard2" from matching the base "/sdcard". An I/O error
     * counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void norrelioDownload(String downloadPath, NorreLioRequest R) {
        boolean headonly = false;

        // HEAD sends headers only; methods other than GET and HEAD get 405.
        String method = R.request.getMethod().toUpperCase();
        Log.i(TAG, method + " " + downloadPath);

        if (method.equals("HEAD")) {
            headonly = true;
        } else if (method.equals("GET")) {
        } else {
            R.response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        File externalStorage = Environment.getExternalStorageDirectory();

        Log.d(TAG, "external path:"+externalStorage.getAbsolutePath());

        // The path starts with "/", but the two-argument File constructor still places it under
        // the storage root; isInsideDirectory then rejects results that leave it.
        File targetFile = new File(externalStorage, downloadPath);



        // Directories, missing files and paths outside storage all get 404, so the reply does not
        // say which case failed.
        if (targetFile != null && isInsideDirectory(externalStorage, targetFile)
                && targetFile.exists() && targetFile.isFile()) {
            SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Splitting on '+' drops any offset written after the zone name in the Last-Modified
            // value.
            String datefields[] = HttpFormat.format(targetFile.lastModified()).split("\\+");
            R.response.setHeader("Last-Modified", datefields[0]);

            // Unlike the cache servlet, length and date are read from the file on disk.
            R.response.setHeader("Content-Length", String.valueOf(targetFile.length()));
            R.response.setHeader("Content-Location", targetFile.toURI().toString());

            if (!headonly) {
                try {
                    FileInputStream in = new FileInputStream(targetFile);

                    OutputStream out = R.response.getOutputStream();

                    byte[] buf = new byte[4096];

                    try {
                        for (int count; (count = in.read(buf)) >= 0; ) {
                            out.write(buf, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    out.close();
                } catch (IOException ioex) {
                    R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else {
            R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }




    @Override
    public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {
        R.getFunc();

        Log.d(TAG, "Get Contents");
        URL requesturl = new URL(R.request.getRequestURL().toString());

        String cloudHost = requesturl.getHost().toLowerCase();

        // Loopback requests to localhost skip the token; all others need a valid access token, or
        // they get 403.
        if ((cloudHost.equals("localhost") && isLoopbackRequest(R))
                || verifyAccessToken(R.access_token)) {
            // With limit 4, "/a/b/c/d" splits into "", "a", "b", "c/d", so a nested relative path
            // stays whole in the last element.
            String[] path = requesturl.getPath().split("/",4);

            Log.d(TAG, "=================================" + requesturl.getPath());

            if (path != null && path.length > 1) {
                // Decoding turns a segment such as "Music%2Fx.mp3" into "Music/x.mp3", so encoded
                // separators reach subdirectories.
                String decode_url = URLDecoder.decode(path[path.length-1], "UTF-8");
                Log.d(TAG, "Get url:"+decode_url);
                this.norrelioDownload("/" + decode_url, R);
            } else {
                R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
