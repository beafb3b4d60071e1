/*
 * Carries operation results to the SDK with the group attached. A create result carries the new
 * GroupCoreWrapper itself, and there are no silence or quit results at this level.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

import java.util.HashSet;

/**
 * Results of a group's operations, from its wrapper to the SDK.
 */
public interface IGroupOperationCallbackForUI {
    void onCreateGroupResult(int operationId, int retCode, GroupCoreWrapper wrapper);

    void onSetGroupNameResult(GroupCallInterface group, int operationId, int retCode, String groupName);

    void onAddGroupMemberResult(GroupCallInterface group, int operationId, int retCode, HashSet<String> memberIds);

    void onTalkStateChange(GroupCallInterface group, MicroCallTalkState preState, MicroCallTalkState curState,
                           TalkResponseState talkResponseState, String talkerId);
}
