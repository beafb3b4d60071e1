/*
 * Room database holding only the DataSource table, at schema version 2, with no schema export.
 */
package com.ixvoro.android.kit.tool.sqlite;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {DataSource.class}, version = 2, exportSchema = false)
abstract class DataSourceLite extends RoomDatabase {

    abstract DataSourceDao dataSourceDao();

}
