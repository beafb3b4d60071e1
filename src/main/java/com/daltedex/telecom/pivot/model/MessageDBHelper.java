package com.daltedex.telecom.pivot.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat message database of one user; MessageBundleAccessor creates its tables as needed.
 */
class MessageDBHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    MessageDBHelper(Context context, String userId) {
        super(context, "pivot_messages_" + userId + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
