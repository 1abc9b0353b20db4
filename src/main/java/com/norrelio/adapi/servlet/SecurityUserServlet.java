/*
 * Lists and manages console users stored in the NorreLioConsoleDB SQLite database through
 * DatabaseWrapper. After the token check, "list" returns every user name. Any other function name
 * is taken as a user: GET returns that user, and POST sets a new password with a fresh random
 * salt, then broadcasts it. Each operation opens its own database and cursor and closes both in a
 * finally block, cursor first.
 */
package com.norrelio.adapi.servlet;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityUserServlet extends AdapiServlet {
    private final String TAG = "SecurityUserServlet";
    public SecurityUserServlet() {
        super();
    }

    /**
     * Returns one {"name": ...} object per row of users. With no users the array is empty.
     */
    private JSONArray norrelioListUser(JSONObject params) throws SQLiteException,JSONException {
        SQLiteDatabase db=null;
        Cursor userinfo=null;
        JSONArray userlist=null;
        try {
            userlist = new JSONArray();
            String consoledbpath =
                    serverContext.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
            db= DatabaseWrapper.open(consoledbpath);
            userinfo = DatabaseWrapper.query(db,
                    "SELECT name FROM users");
            while (userinfo.moveToNext()) {
                String username = userinfo.getString(0);
                JSONObject current = new JSONObject();
                current.put("name", username);
                userlist.put(current);
            }
        }catch (SQLiteException se ) {
            // The catch only rethrows, so the finally block still closes the cursor and the
            // database on error.
            throw se;
        } finally {
            if (userinfo != null)
                userinfo.close();
            if (db!=null  )
                db.close();
        }
        return userlist;
    }

    /**
     * Chooses by HTTP method, case-insensitively. GET on an unknown user yields an empty object
     * rather than an error. POST on an unknown user keeps the "no such user" error. Any other
     * method also returns that error.
     */
    public JSONObject norrelioUserSetting(String httpmethod, String username, JSONObject param) throws SQLiteException,JSONException {
        JSONObject userinfoobj;
        if (httpmethod.toUpperCase().equals("GET")) {
            userinfoobj = new JSONObject();
            SQLiteDatabase db=null;
            Cursor userinfo=null;
            try {
                String consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
                db= DatabaseWrapper.open(consoledbpath);
                // sqlEscapeString wraps the name in single quotes and doubles any embedded quote,
                // so the name is matched as a string literal.
                userinfo = DatabaseWrapper.query(db, "SELECT name FROM users where users.name = " + DatabaseUtils.sqlEscapeString(username));
                if (userinfo.moveToNext())
                    userinfoobj.put("name",userinfo.getString(0));
            } catch (SQLiteException se ) {
                throw se;
            } finally {
                if (userinfo!=null)
                    userinfo.close();
                if (db!=null  )
                    db.close();
            }
        }else if (httpmethod.toUpperCase().equals("POST")) {
            SQLiteDatabase db=null;
            Cursor userinfo=null;
            userinfoobj = new JSONObject("{'error':'no such user'}");
            try {
                String newpassword = JSONUtil.getString(param,"password");
                String consoledbpath = serverContext.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
                db= DatabaseWrapper.open(consoledbpath);

                SecureRandom rn = new SecureRandom();
                userinfo = DatabaseWrapper.query(db, "SELECT name FROM users where users.name = " + DatabaseUtils.sqlEscapeString(username));
                // Nothing changes and no broadcast is sent unless the named user exists.
                if (userinfo.moveToNext()) {
                    byte[] saltbytes = new byte[16];
                    rn.nextBytes(saltbytes);
                    // BigInteger with signum 1 reads the 16 bytes as unsigned, and %032x
                    // zero-pads. A salt whose first byte is 0x00 therefore still gives exactly 32
                    // lowercase hex digits.
                    String newsalt = String.format("%032x", new BigInteger(1, saltbytes));
                    // The password is hashed followed by its salt. The salt is stored beside the
                    // hash, so a later check can recompute it.
                    String newpasswordhashed = Hash.md5(newpassword+newsalt);

                    // Password and salt are written in one statement, so they never get out of
                    // step for this user.
                    DatabaseWrapper.update(db,
                                "UPDATE users SET password="+DatabaseUtils.sqlEscapeString(newpasswordhashed)
                                +", salt="+DatabaseUtils.sqlEscapeString(newsalt)
                                +" WHERE name="+DatabaseUtils.sqlEscapeString(username));
                    // The success reply and the broadcast come only after the update has returned,
                    // so an SQLiteException in the update skips both.
                    userinfoobj = new JSONObject().put("name", username);
                    // the new password goes only to the console's own package
                    Intent intent = new Intent("norrelio.login.action.NEW_PASSWORD");
                    intent.setPackage(super.serverContext.getPackageName());
                    intent.putExtra("password", newpassword);
                    ContextWrapper.sendBroadcast(super.serverContext,intent);
                }
            } catch (SQLiteException se ) {
                throw se;
            } finally {
                if (userinfo!=null)
                    userinfo.close();
                if (db!=null  )
                    db.close();
            }
        }else {
            userinfoobj = new JSONObject("{'error':'no such user'}");
        }
        return userinfoobj;
    }

    synchronized public void handleRequest(NorreLioRequest R)  throws SQLiteException,JSONException,IOException,Exception
    {
        String funcName = R.getFunc();
        if (!verifyAccessToken(R.access_token)) {
            R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            R.reply("{'error':'ACCESSVIOLATION'}");
        } else if (funcName.equals("list")) {
            R.reply(norrelioListUser(R.params));
        } else { // any other function name is taken as a user name
            // Because "list" is checked first, a user actually named "list" cannot be read or
            // changed through this path.
            String username = funcName;
            R.reply(norrelioUserSetting(R.request.getMethod(), username, R.params));
        }
    }
}
