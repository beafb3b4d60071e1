/*
 * Passes one group's record changes to the SDK with the group attached. Member and online changes
 * each come as a pair of sets: joined and left, or online and offline.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * Changes of a group's record, from its wrapper to the SDK.
 */
public interface IGroupRecordCallbackForUI {
    void onGroupAdded(GroupCallInterface group);

    void onGroupDeleted(GroupCallInterface group);

    void onGroupMemberChanged(GroupCallInterface group, HashSet<GroupMemberInfo> joinMembers,
                              HashSet<GroupMemberInfo> leaveMembers);

    void onGroupOnlineStateChanged(GroupCallInterface group, HashSet<GroupMemberInfo> onlineMembers,
                                   HashSet<GroupMemberInfo> offlineMembers);

    void onGroupNameChanged(GroupCallInterface group, String groupName);
}
