package com.daltedex.andesbaker;

/**
 * Told when a group's record changes.
 */
public interface IAndesRecordCallback {
    void onGroupRecordChanged(String groupId);
}
