package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * Changes of a group's record, from the records to the group's wrapper.
 */
public interface IGroupRecordCallbackForInternal {
    void onGroupAdded();

    void onGroupDeleted();

    void onGroupMemberChanged(HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leaveMembers);

    void onGroupOnlineStateChanged(HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers);

    void onGroupNameChanged(String groupName);
}
