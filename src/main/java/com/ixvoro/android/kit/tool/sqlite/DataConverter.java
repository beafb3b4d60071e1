package com.ixvoro.android.kit.tool.sqlite;

/**
 * 实体与通用行 {@link DataSource} 之间的转换
 */
public interface DataConverter<T> {

    DataSource toDataSource();

    T fromDataSource(DataSource dataSource);
}
