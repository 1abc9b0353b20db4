/*
 * Serves files from the download cache over HTTP GET and HEAD, looking each one up in the file
 * database by its download path. handleRequest checks access, takes the last URL path segment,
 * decodes it and prefixes it with "/user-data/". norrelioDownload then asks getCacheFileInfo for
 * the newest completed database row for that path. It sends the stored ETag, type, date and size
 * as headers and streams the file from the app's external files directory. A missing row or a
 * missing file gives 404.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class ContentAccessSevlet extends AdapiServlet {
    /**
     * Shared by all requests on this instance; handleRequest is synchronized, so only one request
     * uses this formatter at a time, and its time zone is set to GMT before each parse.
     */
    private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
    static final String TAG = "user-data";
    static final boolean DEBUG = false;


    /**
     * One cache row as norrelioDownload needs it; the empty-string defaults are what the caller
     * tests to decide whether to send each optional header.
     */
    class CacheFileInfo {
        public String eTag = "";
        public long fileSize = 0;
        public String filePath = "";
        public String modifiedDate = "";
        public String mimeType = "";
    };

    /**
     * Returns the newest completed row for downloadPath, or null when there is no such row or when
     * any step throws; the caller turns null into 404.
     */
    private CacheFileInfo getCacheFileInfo(String downloadPath) {
        SQLiteDatabase db = null;
        Cursor result = null;
        String sql = "";
        CacheFileInfo info = null;

        try {
            //check whether cached already
            sql = "SELECT * FROM files WHERE downloadPath=? AND completed > 0 ORDER BY entryid DESC";
            db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);

            result = db.rawQuery(sql, new String[] { downloadPath });

            if (result.getCount() > 0) {
                // The cursor starts before the first row, so this single move selects the newest
                // match.
                result.moveToNext();

                // The SQL already filters on completed > 0, so this check repeats that condition
                // for the row just read.
                int completed = result.getInt(result.getColumnIndex("completed"));

                //this is cached and completed file, so return saved information for it
                if (completed > 0) {
                    info = new CacheFileInfo();
                    info.eTag = result.getString(result.getColumnIndex("etag"));
                    info.fileSize = result.getLong(result.getColumnIndex("fileSize"));

                    String id = result.getString(result.getColumnIndex("id"));
                    // Cached content is stored under the external files directory with the row's
                    // id as the file name, not under the download path.
                    String filepath = new File(serverContext.getExternalFilesDir(null), id).getAbsolutePath();

                    info.filePath = filepath;
                    info.modifiedDate = result.getString(result.getColumnIndex("modifiedDate"));
                    info.mimeType = result.getString(result.getColumnIndex("mimeType"));
                }
            }

            result.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (result != null) result.close();
            if (db != null) db.close();
            // Any failure, including a missing column, discards a partly filled object so the
            // caller never sees half a row.
            info = null;
        }

        return info;
    }


    /**
     * Serves a cached file requested through /user-data/<fileid>.
     */
    private void norrelioDownload(String downloadPath, NorreLioRequest  R) {
        try {
            boolean headonly = false;

            String method = R.request.getMethod().toUpperCase();
            Log.i(TAG, method + " " + downloadPath);

            // HEAD gets the same headers as GET with no body; any other method gets 405 before the
            // database is touched.
            if (method.equals("HEAD")) {
                headonly = true;
            } else if (method.equals("GET")) {
            } else {
                R.response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            CacheFileInfo fileinfo = getCacheFileInfo(downloadPath);

            if (fileinfo != null) {
                File cachefile = new File(fileinfo.filePath);
                if (cachefile.exists()) {
                    if (!fileinfo.eTag.equals("")) {
                        R.response.setHeader("ETag", fileinfo.eTag);
                    }

                    if (!fileinfo.mimeType.equals("")) {
                        R.response.setHeader("Content-Type", fileinfo.mimeType);
                    }



                    // The stored date is ISO 8601 text; parse with a ParsePosition returns null on
                    // text it cannot read instead of throwing, and then Last-Modified is left out.
                    if (!fileinfo.modifiedDate.equals("")) {
                        ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date fileDate = ISO8601FORMAT.parse(fileinfo.modifiedDate, new ParsePosition(0));

                        if (fileDate != null) {
                            SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                            HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                            // Splitting on '+' keeps only the text before any '+', so a zone
                            // written with an offset after "GMT" loses the offset.
                            String datefields[] = HttpFormat.format(fileDate.getTime()).split("\\+");
                            R.response.setHeader("Last-Modified", datefields[0]);
                        }
                    }


                    // The length comes from the database row, not from the file on disk.
                    R.response.setHeader("Content-Length", String.valueOf(fileinfo.fileSize));
                    R.response.setHeader("Content-Location", cachefile.toURI().toString());


                    if (!headonly) {

                        FileInputStream in = new FileInputStream(cachefile);

                        OutputStream out = R.response.getOutputStream();

                        byte[] buf = new byte[4096];

                        try {
                            // read returns -1 at end of file, which ends the loop; a read of 0
                            // bytes writes nothing and goes on.
                            for (int count; (count = in.read(buf)) >= 0; ) {
                                out.write(buf, 0, count);
                            }
                        } finally {
                            in.close();
                        }
                        out.close();
                    }
                } else {
                    R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            } else {
                R.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            e.printStackTrace();
            R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }



    @Override
    public synchronized void
    handleRequest(NorreLioRequest  R)
                    throws JSONException, IOException, Exception {
        // Called for its effect on R; the function name it returns is not used here.
        R.getFunc();

        Log.d(TAG, "Get Contents");
        URL requesturl = new URL(R.request.getRequestURL().toString());

        String cloudHost = requesturl.getHost().toLowerCase();

        // Localhost requests from the loopback address need no token; any other request must carry
        // a valid access token, or it gets 403.
        if ((cloudHost.equals("localhost") && isLoopbackRequest(R))
                || verifyAccessToken(R.access_token)) {
            // With limit 4, "/user-data/abc%20x" splits into "", "user-data", "abc%20x"; a deeper
            // path such as "/a/b/c/d" keeps "c/d" whole as the last element.
            String[] path = requesturl.getPath().split("/",4);

            Log.d(TAG, "=================================" + requesturl.getPath());

            if (path != null && path.length > 1) {
                // Only the last element is decoded, so "abc%20x" becomes "abc x" and the lookup
                // key is "/user-data/abc x".
                String decode_url = URLDecoder.decode(path[path.length-1], "UTF-8");
                this.norrelioDownload("/user-data/" + decode_url, R);
            } else {
                R.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
