/*
 * Room data-access interface for DataSource rows: batch insert, update and delete, plus reads run
 * from prebuilt SQL. Room generates its implementation.
 */
package com.ixvoro.android.kit.tool.sqlite;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Collection;
import java.util.List;

@Dao
interface DataSourceDao {

    @RawQuery
    List<DataSource> query(SupportSQLiteQuery query);

    /**
     * REPLACE removes a row whose primary key clashes and then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Collection<DataSource> message);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(Collection<DataSource> message);

    @Delete
    int delete(Collection<DataSource> message);

}
