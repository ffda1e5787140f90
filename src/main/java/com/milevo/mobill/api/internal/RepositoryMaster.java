/*
 * Keeps one process-wide open helper and hands out its writable database. open has to succeed
 * first; until then getDatabase returns null, which the DAO turns into empty or zero results. The
 * DAO closes the database after each call, and the next getDatabase call reopens it.
 */
package com.milevo.mobill.api.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.util.DebugLog;

import java.lang.reflect.Method;

public class RepositoryMaster {
    private static final String DB_NAME = "mobill.db";
    private static final int DB_VERSION = 3;
    private static RepositoryOpenHelper mOpenHelper = null;

    /**
     * Creates the helper once, then opens and closes the database; the reflective getDatabaseName
     * call only logs. If a later step throws, the helper stays set and later calls skip this
     * setup.
     */
    public static synchronized void open(Context context) {
        if (mOpenHelper == null) {
            DebugLog.i("local DB make and open start");
            try {
                mOpenHelper = new RepositoryOpenHelper(context, DB_NAME, null, DB_VERSION);
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                DebugLog.d("Database is exists, path = %s", db.getPath());
                close(db);
                Class clazz = mOpenHelper.getClass();
                Method method = clazz.getMethod("getDatabaseName");
                DebugLog.d("Initilize database, dbName = %s", method.invoke(mOpenHelper));
            } catch (Exception e) {
                DebugLog.d("Could not read database name. getDatabaseName() method "
                        + "is available higher API Level 14.");
            }
        }
    }

    static synchronized SQLiteDatabase getDatabase() {
        return (mOpenHelper == null) ? null : mOpenHelper.getWritableDatabase();
    }

    static synchronized void close(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

}
