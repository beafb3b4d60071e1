/*
 * Carries one group's operation results and talk-floor changes from its core to its wrapper, so no
 * group argument is needed.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

import java.util.HashSet;

/**
 * Results of a group's operations, from its core to its wrapper.
 */
public interface IGroupOperationCallbackForInternal {
    void onCreateGroupResult(int operationId, int retCode, String groupId);

    void onSetGroupNameResult(int operationId, int retCode, String groupName);

    void onAddGroupMemberResult(int operationId, int retCode, HashSet<String> memberIds);

    /**
     * The only result without an operation id; GroupCore drops the request id on this path.
     */
    void onSetSilentResult(int retCode, boolean isSilent);

    void onQuitGroupResult(int retCode);

    void onTalkStateChange(MicroCallTalkState preState, MicroCallTalkState curState,
                           TalkResponseState talkResponseState, String talkerId);
}
