package com.daltedex.baker;

/**
 * Where Baker keeps the records it syncs, by path.
 */
public interface IRecordAccessor {
    String readRecord(String path);

    void writeRecord(String path, String content);
}
