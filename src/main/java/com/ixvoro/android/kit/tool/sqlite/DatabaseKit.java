/*
 * Keeps one Room database per file name in a static map and runs every read and write against one
 * fixed table, DataSource. Callers work either with DataConverter objects, which are turned into
 * DataSource rows (null results dropped) and handed to the DAO, or with raw WHERE or SET fragments
 * whose ? placeholders are bound from the varargs in order. SELECT paths all end in rawQuery and
 * are converted back row by row. Failures are caught and logged through BestKit, so callers get an
 * empty map or list, false, 0 or null instead of an exception.
 */
package com.ixvoro.android.kit.tool.sqlite;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixvoro.android.kit.core.BestKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * SQLite前端：使用静态方式获得对象（按数据库文件名缓存），条件语句中使用占位符【?】，数量与传入参数一致。
 */
public final class DatabaseKit {

    private static final String DEFAULT_NAME = "DataSourceLite.db";//默认保存的数据库数据库文件名
    private static final String TABLE_NAME = "DataSource";//默认保存的数据表名（固定）
    /**
     * Guarded by synchronizing on itself and keyed by file name alone, so the Context passed on a
     * later call for a name already cached is ignored.
     */
    private static final HashMap<String, DatabaseKit> DB_MAP = new HashMap<>();

    public static DatabaseKit get() {
        return get(BestKit.get().getContext(), DEFAULT_NAME);
    }

    public static DatabaseKit get(Context context, String name) {
        synchronized (DB_MAP) {
            DatabaseKit instance = DB_MAP.get(name);
            // A new instance is built only when the name is missing or its database is null;
            // otherwise every caller with that name shares one database object.
            if (instance == null || instance.dataSourceLite == null) {
                instance = new DatabaseKit(context, name);
                DB_MAP.put(name, instance);
            }
            return instance;
        }
    }

    private BestKit kit() {
        return BestKit.get();
    }

    private DataSourceLite dataSourceLite;

    private DatabaseKit(Context context, String name) {
        // The application context is taken so the cached instance does not keep the passed Context
        // if it is an Activity. allowMainThreadQueries lets every method here run synchronously on
        // the calling thread, including the UI thread.
        dataSourceLite = Room.databaseBuilder(context.getApplicationContext(), DataSourceLite.class, name)
                .allowMainThreadQueries()
                .build();
    }

    private DataSourceLite getDatabase() { return dataSourceLite; }

    //创建数据对象（转存/插入用）
    public <T> Map<DataSource, T> save(DataConverter<T>... entities) {
        return save(Arrays.asList(entities));
    }
    /**
     * Maps each produced DataSource to its source entity, in input order; entities whose
     * toDataSource returns null are left out. Example: three entities, one converting to null,
     * insert two rows and return a map of size 2. If the insert fails or anything throws, the map
     * is cleared, so a non-empty result means insertSource returned true; if all convert to null,
     * insertSource gets an empty set and the result is empty.
     */
    public <T> Map<DataSource, T> save(Collection<? extends DataConverter<T>> entities) {
        Map<DataSource, T> result = new LinkedHashMap<>();
        if(kit().isEmpty(entities)) {
            return result;
        }
        boolean success = false;
        try {
            for (DataConverter<T> entity : entities) {
                DataSource dataSource = entity.toDataSource();
                if(dataSource != null) {
                result.put(dataSource, (T) entity);
                }
            }
            success = insertSource(result.keySet());
        } catch (Throwable e) {
            kit().log(e);
        }
        if(!success) {
            result.clear();
        }
        return result;
    }

    //删除数据对象根据对象
    public <T> boolean delete(DataConverter<T>... entities) {
        return delete(Arrays.asList(entities));
    }
    /**
     * Null conversions are skipped. The result is true only when the DAO reports at least one
     * deleted row, so false covers no match, an empty input and an error.
     */
    public <T> boolean delete(Collection<? extends DataConverter<T>> entities) {
        if (kit().isNotEmpty(entities)) {
            try {
                List<DataSource> dataSourceList = new ArrayList<>();
                for (DataConverter<T> entity : entities) {
                    DataSource dataSource = entity.toDataSource();
                    if(dataSource!=null) {
                        dataSourceList.add(dataSource);
                    }
                }
                return getDatabase().dataSourceDao().delete(dataSourceList)>0;
            } catch (Throwable e) {
                kit().log(e);
            }
        }
        return false;
    }

    //更新数据对象根据对象
    public <T> boolean update(DataConverter<T>... entities) {
        return update(Arrays.asList(entities));
    }
    /**
     * Same conversion rules as delete; true only when at least one row was updated.
     */
    public <T> boolean update(Collection<? extends DataConverter<T>> entities) {
        if (kit().isNotEmpty(entities)) {
            try {
                List<DataSource> dataSourceList = new ArrayList<>();
                for (DataConverter<T> entity : entities) {
                    DataSource dataSource = entity.toDataSource();
                    if (dataSource != null) {
                        dataSourceList.add(dataSource);
                    }
                }
                return getDatabase().dataSourceDao().update(dataSourceList) > 0;
            } catch (Throwable e) {
                kit().log(e);
            }
        }
        return false;
    }

    //查询一条数据（querySingle返回泛型实体，queryFirst返回DataSource和泛型实体组合）
    public <T> T querySingle(DataConverter<T> fillable, String whereCause, Object... whereArgs) {
        // Receives null both when no row matches and when the converter returns null, because
        // queryFirst never returns a null Pair.
        return queryFirst(fillable, whereCause, whereArgs).second;
    }

    public <T> Pair<DataSource, T> queryFirst(DataConverter<T> fillable, String whereCause, Object... whereArgs) {
        String sql;
        if(!TextUtils.isEmpty(whereCause)){
            // whereCause is inserted as written and LIMIT 1 keeps at most one row; whereArgs must
            // match its ? count.
            sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + whereCause + " LIMIT 1 ";
        } else {
            sql = "SELECT * FROM " + TABLE_NAME + " LIMIT 1 ";
        }
        try {
            List<DataSource> cursor = rawQuery(sql, whereArgs);
            if(!cursor.isEmpty()){
                DataSource dataSource = cursor.get(0);
                return Pair.create(dataSource, fillable.fromDataSource(dataSource));
            }
        } catch (Throwable e) {
            kit().log(e, fillable, sql, whereCause, whereArgs);
        }
        // On no row or an error, both members are null rather than the Pair itself.
        return Pair.<DataSource, T>create(null, null);
    }

    //查询数据列表
    public <T> List<T> queryList(DataConverter<T> fillable, String whereCause, Object... whereArgs) {
        // A copy of the converted values in row order, without the DataSource keys.
        return new ArrayList<>(query(fillable, whereCause, whereArgs).values());
    }

    //查询数据列表（以DataSource为键）
    public <T> Map<DataSource, T> query(final DataConverter<T> converter, String whereCause, Object... whereArgs) {
        Map<DataSource, T> result = new LinkedHashMap<>();
        try {
            for (final DataSource dataSource : querySource(whereCause, whereArgs)) {
                // Each row is converted through kit().runSafely; a null item is logged and
                // skipped, so the map can hold fewer entries than matched rows. LinkedHashMap
                // keeps the rows' order.
                T item = kit().runSafely(new Callable<T>() {
                    @Override
                    public T call() {
                        return converter.fromDataSource(dataSource);
                    }
                });
                if(item!=null) {
                    result.put(dataSource, item);
                } else {
                    kit().log("DataConverter fromDataSource is null", converter);
                }
            }
        } catch (Throwable e) {
            kit().log(e, converter, whereCause, whereArgs);
        }
        return result;
    }

    //创建数据对象
    public boolean insertSource(Collection<DataSource> dataSourceList) {
        try {
            if (kit().isNotEmpty(dataSourceList)) {
                getDatabase().dataSourceDao().insert(dataSourceList);
                return true;
            }
        } catch (Throwable e) {
            kit().log(e);
        }
        return false;
    }
    //删除数据对象
    public boolean deleteSource(Collection<DataSource> dataSourceList){
        try {
            if (kit().isNotEmpty(dataSourceList)) {
                return getDatabase().dataSourceDao().delete(dataSourceList)>0;
            }
        } catch (Throwable e) {
            kit().log(e);
        }
        return false;
    }
    //更新数据对象
    public boolean updateSource(Collection<DataSource> dataSourceList) {
        try {
            if (kit().isNotEmpty(dataSourceList)) {
                return getDatabase().dataSourceDao().update(dataSourceList)>0;
            }
        } catch (Throwable e) {
            kit().log(e);
        }
        return false;
    }
    //查询数据对象
    public List<DataSource> querySource(String sql, Object... bindArgs) {
        if(!TextUtils.isEmpty(sql)) {
            sql = String.format("SELECT * FROM %s WHERE %s", TABLE_NAME, sql);
        } else {
            sql = String.format("SELECT * FROM %s", TABLE_NAME);
        }
        return rawQuery(sql, bindArgs);
    }

    private List<DataSource> rawQuery(String sql, Object... bindArgs) {
        try {
            // Any failure yields a fresh empty list, so callers cannot tell an error from no
            // matching rows.
            return getDatabase().dataSourceDao().query(new SimpleSQLiteQuery(sql, bindArgs));
        } catch (Throwable e) {
            kit().log(e, sql, bindArgs);
        }
        return new ArrayList<>();
    }

    //查询符合条件的数据数量
    public long count(String whereCause, Object... whereArgs) {
        // Stays 0 when compiling or running the query fails.
        long total = 0;
        String query;
        if(!TextUtils.isEmpty(whereCause)) {
            query = String.format("SELECT COUNT(*) FROM %s WHERE %s", TABLE_NAME, whereCause);
        } else {
            query = String.format("SELECT COUNT(*) FROM %s", TABLE_NAME);
        }
        // try-with-resources closes the statement that compileStatement leaves open.
        try (SupportSQLiteStatement statement = compileStatement(query, whereArgs)) {
            total = statement.simpleQueryForLong();
        } catch (Throwable e) {
            kit().log(e, query, whereArgs);
        }
        return total;
    }

    //更新数据对象
    public boolean update(String sql, Object... bindArgs) {
        if(!TextUtils.isEmpty(sql)){
            sql = String.format("UPDATE %s SET %s", TABLE_NAME, sql);
        } else {
            sql = String.format("UPDATE %s", TABLE_NAME);
        }
        try (SupportSQLiteStatement statement = compileStatement(sql, bindArgs)) {
            return statement.executeUpdateDelete() > 0;
        } catch (Throwable e) {
            kit().log(e, sql, bindArgs);
        }
        return false;
    }

    //删除数据对象
    public boolean delete(String sql, Object... bindArgs) {
        if(!TextUtils.isEmpty(sql)) {
            sql = String.format("DELETE FROM %s WHERE %s", TABLE_NAME, sql);
        } else {
            // With no condition this deletes every row in the table.
            sql = String.format("DELETE FROM %s", TABLE_NAME);
        }
        try (SupportSQLiteStatement statement = compileStatement(sql, bindArgs)) {
            return statement.executeUpdateDelete() > 0;
        } catch (Throwable e) {
            kit().log(e, sql, bindArgs);
        }
        return false;
    }

    //编译一条SQL语句并绑定参数
    public SupportSQLiteStatement compileStatement(final String sql, final Object... bindArgs) {
        SupportSQLiteStatement sqLiteStatement = getDatabase().compileStatement(sql);
        SimpleSQLiteQuery.bind(sqLiteStatement, bindArgs);
        return sqLiteStatement;
    }

    //事务执行工具
    public <V> V runInTransaction(final Callable<V> callable) {
        try {
            // Room commits when the callable returns and rolls back when it throws; the exception
            // is then logged and null returned, so a null result can mean either a real null or a
            // rollback.
            return getDatabase().runInTransaction(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    return callable.call();
                }
            });
        } catch (Throwable e) {
            kit().log(e);
        }
        return null;
    }



}
