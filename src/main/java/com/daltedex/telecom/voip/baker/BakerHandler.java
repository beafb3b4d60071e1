/*
 * Holds one user's group records and the per-group wrappers that listen to them. GroupRecordHandle
 * keys records by group id. On each put it either tells the life-cycle callback that a group is
 * new or compares the new record with the old one and reports name and member changes to that
 * group's wrapper. The maps change under the handle's lock, and the listeners are called after the
 * lock is released. deinitializeHandle drops every record and registration.
 */
package com.daltedex.telecom.voip.baker;

import android.text.TextUtils;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.groupcall.GroupBasicInfo;
import com.daltedex.telecom.voip.engine.groupcall.GroupCoreWrapper;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.ICoreWrapperLifeCycleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One user's group records and messages, as the Baker notifies them: the record handle keeps the
 * groups' records and tells the wrappers registered for a group when it changes.
 */
public class BakerHandler {
    private static final String TAG = "BakerHandler";

    private final String mUserId;
    private final GroupRecordHandle mGroupRecordHandle = new GroupRecordHandle();
    /**
     * Set by initializeHandle and cleared by deinitializeHandle; the sync methods below only log
     * it.
     */
    private boolean mInitialized;

    /** The groups' records of the user. */
    public static class GroupRecordHandle {
        /**
         * LinkedHashMap keeps insertion order, so group ids are listed in the order first put;
         * putting an existing group again keeps its place.
         */
        private final Map<String, GroupBasicInfo> mRecords = new LinkedHashMap<>();
        /**
         * Holds one wrapper per group id, so registering a second wrapper for a group replaces the
         * first.
         */
        private final Map<String, GroupCoreWrapper> mListeners = new HashMap<>();
        private ICoreWrapperLifeCycleCallback mLifeCycleCallback;

        public synchronized ArrayList<String> getAllGroupIds() {
            // A copy is returned, so the caller's list does not change as records come and go.
            return new ArrayList<>(mRecords.keySet());
        }

        public synchronized GroupBasicInfo getGroupBasicInfo(String groupId) {
            return mRecords.get(groupId);
        }

        /**
         * Stores a group's record; a new group is announced to the life-cycle callback, and a
         * changed name or member list to the wrapper registered for the group.
         */
        public void putGroupBasicInfo(GroupBasicInfo info) {
            GroupBasicInfo old;
            GroupCoreWrapper w;
            synchronized (this) {
                old = mRecords.put(info.groupId, info);
                w = mListeners.get(info.groupId);
            }
            // A group seen for the first time goes only to the life-cycle callback, never to a
            // wrapper, even when one is already registered.
            if (old == null) {
                if (mLifeCycleCallback != null) {
                    mLifeCycleCallback.onNotifiedGroupAdded(info.groupId);
                }
            } else if (w != null) {
                if (!TextUtils.equals(old.groupName, info.groupName)) {
                    w.onGroupNameChanged(info.groupName);
                }
                // Member lists are compared as sets, so order and duplicates don't count: old
                // {A,B} and new {B,C} give joined {C} and left {A}. Equality rests on
                // GroupMemberInfo's equals and hashCode.
                HashSet<GroupMemberInfo> joined = new HashSet<>(info.groupMemberInfoList);
                joined.removeAll(old.groupMemberInfoList);
                HashSet<GroupMemberInfo> left = new HashSet<>(old.groupMemberInfoList);
                left.removeAll(info.groupMemberInfoList);
                if (!joined.isEmpty() || !left.isEmpty()) {
                    w.onGroupMemberChanged(joined, left);
                }
            }
        }

        public void removeGroup(String groupId) {
            GroupCoreWrapper w;
            synchronized (this) {
                mRecords.remove(groupId);
                w = mListeners.remove(groupId);
            }
            // The wrapper is unregistered before it hears onGroupDeleted, and a group with no
            // wrapper is removed silently.
            if (w != null) {
                w.onGroupDeleted();
            }
        }

        public synchronized void registerRecordChangeCallback(GroupCoreWrapper wrapper) {
            mListeners.put(wrapper.getGroupId(), wrapper);
        }

        public synchronized void unregisterRecordChangeCallback(GroupCoreWrapper wrapper) {
            mListeners.remove(wrapper.getGroupId());
        }

        public void setGroupCoreLifeCycleCallback(ICoreWrapperLifeCycleCallback callback) {
            mLifeCycleCallback = callback;
        }

        synchronized void clear() {
            mRecords.clear();
            mListeners.clear();
        }
    }

    public BakerHandler(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public GroupRecordHandle getGroupRecordHandle() {
        return mGroupRecordHandle;
    }

    public void initializeHandle() {
        mInitialized = true;
        TLog.d(TAG, "initializeHandle: %s", mUserId);
    }

    public void deinitializeHandle() {
        mInitialized = false;
        mGroupRecordHandle.clear();
    }

    /** The records arrive with the group calls' own signalling; nothing to fetch here. */
    public void syncRecord() {
        TLog.d(TAG, "syncRecord: initialized=%s", mInitialized);
    }

    public void syncMessage() {
        TLog.d(TAG, "syncMessage: initialized=%s", mInitialized);
    }
}
