/*
 * Runs once when the servlet context starts: it creates the file database table, waits for
 * external storage and reconciles cached files with database rows, then initialises the
 * configuration classes. initFileDB must run before checkFileConsistency, because it chooses the
 * database path that the check then opens. The check logs through AppLogger to rotating files in
 * internal storage. It may ask the device to reboot if storage never mounts or the database cannot
 * be opened.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigDebug;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigMobile;
import com.norrelio.adapi.config.ConfigTime;
import com.norrelio.adapi.config.ConfigWifi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
    private String TAG = "ContextListener";

    /**
     * Appends one timestamped line to a log file in internal storage, choosing the first candidate
     * under 10 MiB. Since the index is appended to the growing name, the candidates are
     * "err.log.0" and then "err.log.01". If err.log.0 is 12 MiB and err.log.01 is 3 MiB, the line
     * goes to err.log.01. If both are at least 10 MiB, err.log.0 is deleted on the last pass and
     * written again from empty. It is synchronized so that lines from parallel callers do not
     * interleave.
     */
    private synchronized void AppLogger(Context serverContext, String msg) {
        try {
            int   i, rotate = 2;
            String logfilename = "err.log.";

            for (i = 0; i < rotate; i++) {
                logfilename += i;
                File logfile = new File(serverContext.getFilesDir(), logfilename);

                if (logfile == null) {
                    break;
                }else if (logfile.length() < 10 * 1024 * 1024) {
                    break;
                }

                if ((i == (rotate - 1)) && (logfile != null)) {
                    logfilename = "err.log." + 0;
                    File firstlogfile = new File(serverContext.getFilesDir(), logfilename);
                    firstlogfile.delete();
                }

            }

            // The day uses %te, so it is not zero-padded; month, hour, minute and second are.
            String formattedmsg = String.format("%1$tY-%1$tm-%1$te %1$tH:%1$tM:%1$tS", Calendar.getInstance());
            formattedmsg += " " + msg + "\n";

            FileOutputStream fos = serverContext.openFileOutput(logfilename, Context.MODE_APPEND);
            fos.write(formattedmsg.getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e(this.TAG, "app logger open file failed");
        }
    }



    /**
     * Selects the database path and creates the files table if it is absent; the path chosen here
     * is the one every later open reads.
     */
    private synchronized void initFileDB(Context serverContext) throws SQLiteException {
        SQLiteDatabase  db = null;

        try {
            DatabaseWrapper.DBSelectUtils.selectFileDBPath(serverContext);

            db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
            db.beginTransaction();

            db.execSQL("CREATE TABLE IF NOT EXISTS files (entryid INTEGER PRIMARY KEY ASC, id VARCHAR UNIQUE, etag VARCHAR, mimeType VARCHAR, createdDate TEXT, modifiedDate TEXT, downloadPath VARCHAR, fileSize, BIGINT, transferredSize BIGINT, completed SMALLINT);");
            // Without this mark, endTransaction in the finally block rolls the table creation
            // back.
            db.setTransactionSuccessful();
        } catch (SQLiteException sqe) {
            // Rethrown so that contextInitialized fails instead of going on without a table.
            throw sqe;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Checks only that the database file opens read-only; any exception means false.
     */
    private boolean validateDataBase(Context serverContext) {
        boolean ret = true;
        SQLiteDatabase  db = null;

        try {
            db = SQLiteDatabase.openDatabase(DatabaseWrapper.DBSelectUtils.sFileDBPath, null, SQLiteDatabase.OPEN_READONLY);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }


    /**
     * Runs a command and returns its standard output, one newline per line plus one extra trailing
     * newline; any failure gives an empty string, never null.
     */
    private String executeShellCmd(String cmd) {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            BufferedReader inreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line, output = "";
            while ((line = inreader.readLine()) != null)
             {
                output += line + "\n";
            }

            output += "\n";

            inreader.close();

            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // ends the process and closes its streams
            if (proc != null) proc.destroy();
        }
    }


    /**
     * Stores the count in the private preferences under "storageMissedCount"; apply and then
     * commit both write it.
     */
    private void setMissedRebootCount(Context serverContext, int count) {
        SharedPreferences  preference = serverContext.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putInt("storageMissedCount", count);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int getMissedRebootCount(Context serverContext) {
        SharedPreferences  preference = serverContext.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        return preference.getInt("storageMissedCount", 0);
    }


    /**
     * The USB and mount tables are logged once before waiting, so the log shows the storage state
     * at startup.
     */
    private void checkFileConsistency(Context serverContext) {
        AppLogger(serverContext, "====== Start Check File DB and Cache");
        String mountinfo = executeShellCmd("cat /proc/mounts");
        String usbinfo = executeShellCmd("cat /proc/bus/usb/devices");

        AppLogger(serverContext, "====== USB hub Info");
        AppLogger(serverContext, "\n" + usbinfo);
        AppLogger(serverContext, "====== End of USB hub Info");

        AppLogger(serverContext, "====== Mount Info");
        AppLogger(serverContext, "\n" + mountinfo);
        AppLogger(serverContext, "====== End of Mount Info");

        int count = 0;

        // Polls /proc/mounts every 10 seconds until it lists the external storage path.
        while (true) {

            String ext_path = Environment.getExternalStorageDirectory().getPath();

            mountinfo = executeShellCmd("cat /proc/mounts");

            if ((mountinfo == null) || (ext_path == null) || !mountinfo.contains(ext_path)) {

                try {
                    // 180 polls of 10 seconds each make 30 minutes; after that a reboot is
                    // requested.
                    if (count >= 180) {         //30 min
                        AppLogger(serverContext, "====== Wait Ext Mount failed in 30 min, reboot");

                        PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
                        pm.reboot("Reboot for Ext Mnt Failed");
                    }

                    Thread.sleep(10000);
                    count++;

                }catch (Exception e) {
                    AppLogger(serverContext, "====== Exception thrown while waiting external storage mounted");

                    PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
                    pm.reboot("Reboot for exeception");
                }
            } else {
                break;
            }
        }


        SQLiteDatabase db = null;
        Cursor result = null;
        try {
            // A database that will not open leads to a reboot rather than to cleanup against a
            // broken database.
            boolean validate = validateDataBase(serverContext);

            if (validate == false) {
                AppLogger(serverContext, "DB Open Failed");

                PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
                pm.reboot("REST: File DB Open Failed");
            } else {

                String sql = "SELECT * FROM files";
                // Collects every id in the table; ids are UNIQUE, so each one appears only once.
                Vector ids_indb = new Vector();
                db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
                result = db.rawQuery(sql, null);

                AppLogger(serverContext, "id list in file database ======================================");

                if (result.getCount() > 0) {
                    Log.d("checkFileConsistency","id list in file database ======================================");

                    while (result.moveToNext()) {
                        String fileid = result.getString(result.getColumnIndex("id"));
                        AppLogger(serverContext, fileid);
                        Log.d("checkFileConsistency:", fileid);

                        ids_indb.add(result.getString(result.getColumnIndex("id")));
                    }
                    Log.d("checkFileConsistency","end of id list in file database ======================================");
                }

                AppLogger(serverContext, "end id list in file database ======================================");

                result.close();

                File filedir = serverContext.getExternalFilesDir(null);

                AppLogger(serverContext, "files absolutepath ====================================== :" + filedir.getAbsolutePath());

                if (filedir.exists()) {
                    File[] files = null;

                    AppLogger(serverContext, "files in directory ======================================");

                    // This loop runs once, so the directory is listed a single time.
                    for (int i = 0; i < 1; i++) {
                        files = filedir.listFiles();
                        if (files.length > 0) {
                            break;
                        } else {
                            AppLogger(serverContext, "list no files ===================");
                            continue;
                        }
                    }

                    // Remove files that have no DB record; ids left over have no file
                    for (int i = 0; i < files.length; i++) {
                        AppLogger(serverContext, files[i].getName());
                        if (!ids_indb.contains(files[i].getName())) {
                            if (files[i].delete()) {
                                AppLogger(serverContext, "DB record not found, remove file " + files[i].getName() + "Success");
                            } else {
                                AppLogger(serverContext, "DB record not found, remove file " + files[i].getName() + "Failed");
                            }
                        } else {
                            ids_indb.remove(files[i].getName());
                        }
                    }

                    AppLogger(serverContext, "end of files in directory ======================================");

                    String idliststring = new String();
                    // The ids left over are quoted and joined, for example 'b','c', and their rows
                    // are deleted in one statement.
                    if (ids_indb.size() > 0) {
                        for (int i = 0; i < ids_indb.size(); i++) {
                            idliststring += "'" + ids_indb.elementAt(i) + "'";
                            if (i != (ids_indb.size() - 1)) {
                                idliststring += ",";
                            }
                        }

                        String deletesql = "DELETE FROM files WHERE id IN (" + idliststring + ")";
                        AppLogger(serverContext, "File not found in data directory ,  remove DB record :" + deletesql);
                        db.execSQL(deletesql);
                }

                } else {

                Log.e("Error", "File Under" + (serverContext.getExternalFilesDir(null)) + "missed");
                AppLogger(serverContext, "Directory " + (serverContext.getExternalFilesDir(null)) + " missed");
                AppLogger(serverContext, "External Storage Status:" + Environment.getExternalStorageState());

            }

                db.close();
            }
        }catch (Exception e) {
            // Errors during cleanup are printed and startup goes on.
            e.printStackTrace();
        } finally {
            // an exception above skips the closes
            if (result != null) result.close();
            if (db != null && db.isOpen()) db.close();
        }



    }

    /**
     * Each configuration class gets the Android context after the file database work has finished.
     */
    private void initConfigInstances(Context context) {
        ConfigAudio.init(context);
        ConfigEthernet.init(context);
        ConfigWifi.init(context);
        ConfigMobile.init(context);
        ConfigTime.init(context);
        ConfigDebug.init(context);
    }
    /**
     * Default constructor.
     */
    public ContextListener() {

    }

    public void contextInitialized(ServletContextEvent sce) {
        // The Android Context comes from a servlet context attribute, so the server must set that
        // attribute before this listener runs.
        Context serverContext = (Context) sce.getServletContext().getAttribute("com.norrelio.console.httpd.context");
        initFileDB(serverContext);
        checkFileConsistency(serverContext);

        initConfigInstances(serverContext);
     }

    public void contextDestroyed(ServletContextEvent sce) {
    }
}
