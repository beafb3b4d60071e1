/*
 * Caches one open helper per database name and builds CREATE TABLE text for a model class by
 * reflection. getInstance hands every caller asking for the same name the one shared helper, under
 * a class-wide lock. onCreate and onUpgrade do nothing, so a table exists only after a caller
 * executes the text from getCreateTableSql itself. The IF NOT EXISTS clause lets that text run on
 * every open without failing once the table is there.
 */
package com.daltedex.telecom.db.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.constants.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The per-user chat database ("andes_<userId>.db"); tables are made from model classes, one
 * column per public field.
 */
public class SqliteDBOpenHelper extends SQLiteOpenHelper {
    /**
     * Keyed by database name; entries are only ever added, so a helper stays cached for the rest
     * of the process.
     */
    private static final Map<String, SqliteDBOpenHelper> sHelpers = new HashMap<>();

    private SqliteDBOpenHelper(String dbName) {
        super(WalkieTalkie.getContext(), dbName, null, Constants.DB_VERSION);
    }

    /** The database of a user, or "" without a user. */
    public static String getDBName(String userId) {
        // Null and empty ids both give ""; for example, id "42" gives "andes_42.db".
        return userId == null || userId.isEmpty() ? "" : "andes_" + userId + ".db";
    }

    /** CREATE TABLE IF NOT EXISTS for the class's public fields (numbers INTEGER, the rest TEXT). */
    public static String getCreateTableSql(Class<?> model, String table) {
        // Example: a class with public int a and public String b, for table t, gives CREATE TABLE
        // IF NOT EXISTS "t" (a INTEGER, b TEXT).
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
        boolean first = true;
        for (Field f : model.getFields()) {
            // getFields includes inherited public fields; static ones such as constants are
            // skipped so they get no column.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Class<?> t = f.getType();
            // boolean is stored as INTEGER here, while float, double and every object type fall to
            // TEXT.
            boolean number = t == int.class || t == long.class || t == short.class || t == boolean.class;
            sb.append(f.getName()).append(number ? " INTEGER" : " TEXT");
        }
        return sb.append(")").toString();
    }

    public static synchronized SqliteDBOpenHelper getInstance(String dbName) {
        SqliteDBOpenHelper h = sHelpers.get(dbName);
        if (h == null) {
            h = new SqliteDBOpenHelper(dbName);
            sHelpers.put(dbName, h);
        }
        return h;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
