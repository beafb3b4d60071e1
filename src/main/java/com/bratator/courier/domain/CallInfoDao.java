/*
 * Maps CallInfo objects to rows of CALL_INFO for greenDAO. Properties gives each column its cursor
 * index, field name and column name. bindValues, readKey and both readEntity methods use the same
 * order, so columns 0 to 4 must line up in the table, the statement and the cursor. createTable
 * and dropTable issue the DDL that DaoMaster runs. After an insert, updateKeyAfterInsert stores
 * the new row id on the entity.
 */
package com.bratator.courier.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CALL_INFO.
 */
public class CallInfoDao extends AbstractDao<CallInfo, Long> {

    public static final String TABLENAME = "CALL_INFO";

    /**
     * Properties of entity CallInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * true marks id as the primary key; the column is named _id, the name Android cursor
         * adapters look for.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Phone = new Property(1, String.class, "phone", false, "PHONE");
        public final static Property State = new Property(2, boolean.class, "state", false, "STATE");
        public final static Property StartTime = new Property(3, long.class, "startTime", false, "START_TIME");
        public final static Property CallTime = new Property(4, Long.class, "callTime", false, "CALL_TIME");
    }

    public CallInfoDao(DaoConfig config) {
        super(config);
    }

    public CallInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'CALL_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PHONE' TEXT," + // 1: phone
                "'STATE' INTEGER NOT NULL ," + // 2: state
                "'START_TIME' INTEGER NOT NULL ," + // 3: startTime
                "'CALL_TIME' INTEGER);"); // 4: callTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CALL_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CallInfo entity) {
        // The statement is reused, and a null field skips its bind; clearing first stops a value
        // left from the previous entity from being written in place of NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, one above the Properties ordinals. A null id stays NULL, so
            // SQLite assigns one on insert.
            stmt.bindLong(1, id);
        }
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(2, phone);
        }
        // SQLite has no boolean type, so state is stored as 1 or 0.
        stmt.bindLong(3, entity.getState() ? 1L : 0L);
        stmt.bindLong(4, entity.getStartTime());
        Long callTime = entity.getCallTime();
        if (callTime != null) {
            stmt.bindLong(5, callTime);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset shifts every column index, so the same code reads this entity's columns wherever
        // they begin in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected CallInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order, which is also the column order. START_TIME is
        // NOT NULL, so it is read without a null check.
        CallInfo entity = new CallInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // phone
                cursor.getShort(offset + 2) != 0, // state
                cursor.getLong(offset + 3), // startTime
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // callTime
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, CallInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPhone(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Any non-zero value reads as true, matching the 1 or 0 that bindValues writes.
        entity.setState(cursor.getShort(offset + 2) != 0);
        entity.setStartTime(cursor.getLong(offset + 3));
        // A NULL CALL_TIME leaves the entity's current callTime as it is, since the setter takes a
        // primitive and cannot store null.
        if (!cursor.isNull(offset + 4)) {
            entity.setCallTime(cursor.getLong(offset + 4));
        }
    }

    @Override
    protected Long updateKeyAfterInsert(CallInfo entity, long rowId) {
        // The entity gets its key here, so later updates and deletes by key find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CallInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets greenDAO write changes to an existing entity back with an update.
        return true;
    }

}
