/*
 * Grants access tokens either for a user name and password checked against the users table, or for
 * a client id and secret pair this instance handed out earlier. Granted tokens go into an
 * in-memory set that verifyAccessToken checks, and registered client secrets go into an in-memory
 * map, so both last only as long as this instance. Every password check opens the database, makes
 * sure the table and the admin row exist, reads that user's password hash and salt, and closes the
 * database again.
 */
package com.norrelio.adapi.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrelio.adapi.servlet.DatabaseWrapper;
import com.norrelio.util.Hash;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passwords are checked against the users table (name, password, salt) of the console database,
 * where password is md5(password + salt). Tokens and client credentials live in memory.
 */
public class AuthenticationManager implements IAuthenticationManager {
    private static final String TAG = "AuthenticationManager";

    /**
     * One SecureRandom serves every token, client id suffix and client secret.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Concurrent set, because requests may be served on more than one thread; nothing in this
     * class removes a token, so once issued a token stays valid while the instance lives.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<String, String>();

    /**
     * 128 random bits written in hex: at most 32 digits, and fewer when the leading bits are zero,
     * since BigInteger drops leading zeros.
     */
    private String newSecret() {
        return new BigInteger(128, random).toString(16);
    }

    private AccesstokenInfo newToken() {
        AccesstokenInfo info = new AccesstokenInfo();
        info.m_accesstoken = newSecret();
        tokens.add(info.m_accesstoken);
        return info;
    }

    @Override
    public AccesstokenInfo grantAccessTokenByPassword(Context context, String user, String password) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The console database file; DatabaseWrapper.open creates it and its directory when
            // they are missing.
            db = DatabaseWrapper.open(context.getDatabasePath("NorreLioConsoleDB").getAbsolutePath());
            // A new console database holds the admin user with an empty password.
            db.execSQL("CREATE TABLE IF NOT EXISTS users (name VARCHAR UNIQUE, password VARCHAR, salt VARCHAR)");
            // Because name is UNIQUE, INSERT OR IGNORE adds the admin row only the first time;
            // after that an existing admin row, and any password set on it, is kept.
            db.execSQL("INSERT OR IGNORE INTO users (name, password, salt) VALUES ('admin', ?, '')", new Object[] {Hash.md5("")});
            cursor = db.rawQuery("SELECT password, salt FROM users WHERE name = ?", new String[] {user});
            // The password is followed by the row's salt before hashing. For the seeded admin the
            // salt is '' and the stored hash is md5(""), so md5("" + "") matches and an empty
            // password is accepted. An unknown user gives an empty cursor and therefore no token.
            if (cursor.moveToNext() && Hash.md5(password + cursor.getString(1)).equals(cursor.getString(0))) {
                return newToken();
            }
        } catch (Exception e) {
            // Any database or hashing failure is logged and ends in the same null result as a
            // wrong password.
            Log.e(TAG, "password check failed: " + e);
        } finally {
            // Runs on every path, including the early return with a token.
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return null;
    }

    @Override
    public AccesstokenInfo grantAccessTokenByClientCredential(ClientCredential credential) {
        // A null id is never looked up; an unknown id gives a null secret, and either case refuses
        // the token.
        String secret = credential.m_client_id == null ? null : clientSecrets.get(credential.m_client_id);
        // The secret is compared exactly, and a null secret in the credential never matches.
        return secret != null && secret.equals(credential.m_client_secret) ? newToken() : null;
    }

    @Override
    public ClientCredential registerClientCredential(String packageName) {
        ClientCredential credential = new ClientCredential();
        // The random suffix gives each registration its own id, even for the same package, so
        // every earlier pair for that package stays valid as well.
        credential.m_client_id = packageName + "." + newSecret();
        credential.m_client_secret = newSecret();
        clientSecrets.put(credential.m_client_id, credential.m_client_secret);
        return credential;
    }

    @Override
    public boolean verifyAccessToken(String token) {
        return token != null && tokens.contains(token);
    }
}
