/*
 * Maps TmplInfo objects to the TMPL_INFO table for greenDAO. The key is the template's own string
 * id (ID, TEXT PRIMARY KEY NOT NULL), not a row id. The caller must therefore set it before
 * inserting, and updateKeyAfterInsert ignores SQLite's row id. The Properties ordinals,
 * createTable's column order, the bindValues positions and the readEntity offsets describe the
 * same eight columns and must change together.
 */
package com.bratator.courier.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TMPL_INFO.
 */
public class TmplInfoDao extends AbstractDao<TmplInfo, String> {

    public static final String TABLENAME = "TMPL_INFO";

    /**
     * Properties of entity TmplInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the key flag set. SignID is the one property of primitive type int, matching
         * its NOT NULL column.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Status = new Property(3, String.class, "status", false, "STATUS");
        public final static Property Order = new Property(4, String.class, "order", false, "ORDER");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property SignID = new Property(6, int.class, "signID", false, "SIGN_ID");
        public final static Property SignName = new Property(7, String.class, "signName", false, "SIGN_NAME");
    }

    public TmplInfoDao(DaoConfig config) {
        super(config);
    }

    public TmplInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table ("ORDER" is a keyword: every column is quoted). */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Inserting a null id fails on the NOT NULL primary key, and a plain insert of an id
        // already stored fails as a duplicate key.
        db.execSQL("CREATE TABLE " + constraint + "'TMPL_INFO' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'CONTENT' TEXT," + // 2: content
                "'STATUS' TEXT," + // 3: status
                "'ORDER' TEXT," + // 4: order
                "'TYPE' TEXT," + // 5: type
                "'SIGN_ID' INTEGER NOT NULL ," + // 6: signID
                "'SIGN_NAME' TEXT);"); // 7: signName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TMPL_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TmplInfo entity) {
        // A null field below is skipped rather than bound. Without this reset, the previous
        // entity's value would remain at that position of the reused statement.
        stmt.clearBindings();
        // Positions are ordinals plus one, ID at 1 up to SIGN_NAME at 8. The id also goes through
        // bindString, so a null id leaves position 1 NULL and the NOT NULL key rejects the row.
        bindString(stmt, 1, entity.getId());
        bindString(stmt, 2, entity.getName());
        bindString(stmt, 3, entity.getContent());
        bindString(stmt, 4, entity.getStatus());
        bindString(stmt, 5, entity.getOrder());
        bindString(stmt, 6, entity.getType());
        // Bound unconditionally as a long, so an unset signID stores 0, never NULL.
        stmt.bindLong(7, entity.getSignID());
        bindString(stmt, 8, entity.getSignName());
    }

    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected TmplInfo readEntity(Cursor cursor, int offset) {
        // Columns are read in the full constructor's parameter order. SIGN_ID skips the isNull
        // check because its column is NOT NULL.
        TmplInfo entity = new TmplInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // status
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // order
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
                cursor.getInt(offset + 6), // signID
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // signName
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TmplInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrder(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSignID(cursor.getInt(offset + 6));
        entity.setSignName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected String updateKeyAfterInsert(TmplInfo entity, long rowId) {
        // The key is the entity's own id, so the rowId passed in is not stored anywhere; the id
        // the entity was inserted with is returned unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(TmplInfo entity) {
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
