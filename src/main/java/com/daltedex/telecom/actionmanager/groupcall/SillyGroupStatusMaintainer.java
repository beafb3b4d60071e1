/*
 * Keeps per-group statuses in memory and answers a query with the explicitly set status first,
 * otherwise IDLE when a group-call interface exists for the id, otherwise EMPTY.
 */
package com.daltedex.telecom.actionmanager.groupcall;

import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

import java.util.HashMap;

class SillyGroupStatusMaintainer {

    private static final String TAG = "SillyGroupStatusMaintainer";

    private HashMap<String, GroupStatus> mGroupStatusMap = new HashMap<>();

    void setGroupStatus(String groupId, GroupStatus groupStatus) {
        TLog.d(TAG, String.format("setGroupStatus: groupId=[%s], groupStatus=[%s]", groupId, groupStatus));
        mGroupStatusMap.put(groupId, groupStatus);
    }

    GroupStatus getGroupStatus(String groupId) {
        GroupStatus groupStatus = GroupStatus.EMPTY;
        // containsKey rather than a null check, so an explicitly stored status, even null, wins
        // over the fallback.
        if (mGroupStatusMap.containsKey(groupId)) {
            groupStatus = mGroupStatusMap.get(groupId);
        } else {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
            if (groupCallInterface != null) {
                groupStatus = GroupStatus.IDLE;
            }
        }
        TLog.d(TAG, String.format("getGroupStatus: groupId=[%s], groupStatus=[%s]", groupId, groupStatus));
        return groupStatus;
    }
}
