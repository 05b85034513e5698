/*
 * Stores key/value strings in a SQLite database named localstorage.db, in a single table, and
 * reads one value by key. The singleton and its SQLiteOpenHelper are both created on first use
 * under synchronization. The helper is built on the application context, so the first caller's
 * activity is not retained. getContent turns every miss, NULL value or error into "".
 */
package com.obdaren.pig.libbase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A small key/value store in SQLite (table "data", columns key and value), read by the game's
 * GetLocalStorage.
 */
public class SqliteHelper {
    static final String TAG = "SqliteHelper";
    static final String DB_NAME = "localstorage.db";
    static final String TABLE = "data";

    private static SqliteHelper instance;
    private SQLiteOpenHelper openHelper;

    public static synchronized SqliteHelper getInstance() {
        if (instance == null) {
            instance = new SqliteHelper();
        }
        return instance;
    }

    /**
     * Synchronized so two threads cannot create two helpers for the same file. The schema version
     * is fixed at 1 and onUpgrade does nothing.
     */
    private synchronized SQLiteOpenHelper helper(Context context) {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper;
    }

    /**
     * The value stored under key, or "" when there is none (never null).
     */
    public String getContent(Context context, String key) {
        if (key == null) {
            return "";
        }
        Cursor c = null;
        try {
            // The key is bound as a query argument; only the constant table name is concatenated
            // into the SQL.
            c = helper(context).getReadableDatabase().rawQuery(
                    "SELECT value FROM " + TABLE + " WHERE key = ?", new String[]{key});
            // A row whose value is NULL is treated the same as a missing row.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getContent " + key + ": " + e);
        } finally {
            // Runs on the return path and on the error path alike, so the cursor is always closed.
            if (c != null) {
                c.close();
            }
        }
        return "";
    }
}
