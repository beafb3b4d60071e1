/*
 * Maps PhoneInfo objects to the PHONE_INFO table for greenDAO's AbstractDao. Four places describe
 * the same seven columns and must change together: the Properties ordinals, the column order in
 * createTable, the bind positions in bindValues and the cursor offsets in both readEntity forms.
 * The key is SQLite's autoincrement _id. bindValues leaves it unbound when it is null, so SQLite
 * assigns one, and updateKeyAfterInsert writes that row id back into the entity.
 */
package com.bratator.courier.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PHONE_INFO: one recipient number of the send screen; an empty or null TMPLID is a
 * number not yet saved under a template.
 */
public class PhoneInfoDao extends AbstractDao<PhoneInfo, Long> {

    public static final String TABLENAME = "PHONE_INFO";

    /**
     * Properties of entity PhoneInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the key flag set to true. Its column is "_id", while every other column is
         * the upper-cased field name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Phone = new Property(1, String.class, "phone", false, "PHONE");
        public final static Property Area = new Property(2, String.class, "area", false, "AREA");
        public final static Property Noone = new Property(3, String.class, "noone", false, "NOONE");
        public final static Property Nodivide = new Property(4, String.class, "nodivide", false, "NODIVIDE");
        public final static Property Notwo = new Property(5, String.class, "notwo", false, "NOTWO");
        public final static Property Tmplid = new Property(6, String.class, "tmplid", false, "TMPLID");
    }

    public PhoneInfoDao(DaoConfig config) {
        super(config);
    }

    public PhoneInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'PHONE_INFO' (...).
        // Calling it on a database that already has the table then does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'PHONE_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PHONE' TEXT," + // 1: phone
                "'AREA' TEXT," + // 2: area
                "'NOONE' TEXT," + // 3: noone
                "'NODIVIDE' TEXT," + // 4: nodivide
                "'NOTWO' TEXT," + // 5: notwo
                "'TMPLID' TEXT);"); // 6: tmplid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHONE_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhoneInfo entity) {
        // The reset is needed because null fields below are skipped, not bound. Without it, a
        // reused statement would keep the previous entity's value at that position instead of
        // NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // Bind positions are one-based, so they are the Properties ordinals plus one: _id at 1,
        // PHONE at 2, up to TMPLID at 7. A null id stays unbound, and the autoincrement column
        // then receives a new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        bindString(stmt, 2, entity.getPhone());
        bindString(stmt, 3, entity.getArea());
        bindString(stmt, 4, entity.getNoone());
        bindString(stmt, 5, entity.getNodivide());
        bindString(stmt, 6, entity.getNotwo());
        bindString(stmt, 7, entity.getTmplid());
    }

    /**
     * Skips null values, which SQLiteStatement.bindString rejects, so the position stays NULL
     * after clearBindings.
     */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so the id sits at offset
        // + 0 and TMPLID at offset + 6.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected PhoneInfo readEntity(Cursor cursor, int offset) {
        // Each isNull check turns SQL NULL into a Java null; getLong or getString alone would not
        // give null for a NULL id or text.
        PhoneInfo entity = new PhoneInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // phone
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // area
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // noone
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nodivide
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // notwo
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // tmplid
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PhoneInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPhone(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArea(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNoone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNodivide(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNotwo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTmplid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(PhoneInfo entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the insert's row id is the _id itself, so the entity
        // gets its new key here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PhoneInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
