/*
 * Stores the SDK's preferences in a single SQLite file, one row per key, behind a process-wide
 * instance tied to one Context. getInstance rebuilds that instance through init whenever the SDK's
 * context is a different object from the stored one. It throws when neither context exists. Each
 * read and write holds the instance lock.
 */
package com.daltedex.telecom.db.sqlutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;

/**
 * The SDK's key/value preferences, kept in the SQLite table "preference" (key, value).
 */
public class PreferenceSqlUtil {
    private static final String DB_NAME = "daltedex_sdk_pref.db";
    private static final String TABLE = "preference";
    private static final String KEY_SELECTION = "key=?";

    private static PreferenceSqlUtil sInstance;
    private static Context sContext;
    private final SQLiteOpenHelper mHelper;

    private PreferenceSqlUtil(Context context) {
        // onCreate runs only when the file does not exist yet. Making key the primary key is what
        // lets CONFLICT_REPLACE in saveOrUpdate overwrite a stored value instead of adding a
        // second row.
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Gives the store its context. */
    public static synchronized void init(Context context) {
        // Uses the given context when it has no application context. The instance is rebuilt only
        // when the resolved context differs by identity from the stored one, so repeated init
        // calls with the same app reuse it.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sContext != app) {
            sContext = app;
            sInstance = new PreferenceSqlUtil(app);
        }
    }

    /** The store of the SDK's current context (WalkieTalkie's, once initialize has set it). */
    public static synchronized PreferenceSqlUtil getInstance() {
        Context ctx = WalkieTalkie.getContext();
        // A null SDK context leaves the current instance in place, so a store built by an earlier
        // init keeps serving.
        if (ctx != null && (sInstance == null || sContext != ctx)) {
            init(ctx);
        }
        if (sInstance == null) {
            throw new IllegalStateException("PreferenceSqlUtil: no context");
        }
        return sInstance;
    }

    public synchronized PreferenceMetaInfo findById(String key) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{"key", "value"}, KEY_SELECTION,
                new String[]{key}, null, null, null);
        try {
            // Columns are read by position, 0 for key and 1 for value, in projection order. No row
            // gives null, and the cursor is closed in finally on both paths.
            if (c.moveToFirst()) {
                PreferenceMetaInfo info = new PreferenceMetaInfo();
                info.setKey(c.getString(0));
                info.setValue(c.getString(1));
                return info;
            }
            return null;
        } finally {
            c.close();
        }
    }

    public synchronized void saveOrUpdate(PreferenceMetaInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("key", info.getKey());
        cv.put("value", info.getValue());
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteById(String key) {
        mHelper.getWritableDatabase().delete(TABLE, KEY_SELECTION, new String[]{key});
    }
}
