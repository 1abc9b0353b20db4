/*
 * Static helpers that open SQLite files by path and run raw SQL on them; the file database path is
 * kept in a static field that selectFileDBPath sets from a Context.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the SQLite files the servlets share and runs their statements.
 */
public class DatabaseWrapper {

    public static class DBSelectUtils {
        /** The file database that ContextListener creates. */
        public static String sFileDBPath = null;

        public static void selectFileDBPath(Context context) {
            sFileDBPath = context.getDatabasePath("NorreLioFileDB").getAbsolutePath();
        }
    }

    /**
     * Opens the file, creating it when missing.
     */
    public static SQLiteDatabase open(String path) {
        // Creates any missing parent directories first, so opening a database in a new directory
        // does not fail.
        new java.io.File(path).getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    /**
     * The cursor is left open for the caller to close; arguments cannot be bound here, so the SQL
     * must be complete.
     */
    public static Cursor query(SQLiteDatabase db, String sql) {
        return db.rawQuery(sql, null);
    }

    public static void update(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }
}
