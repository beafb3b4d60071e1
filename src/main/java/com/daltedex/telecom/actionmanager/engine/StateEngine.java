/*
 * Turns group-call results and kernel events into StateDriver triggers and keeps the
 * MicroCallActionManager registry in step: successful creates and added groups are registered, and
 * deleted groups are removed. Talk, listen, record and error events are reduced to a PeerInfo
 * holding the group id before they reach StateDriver. Member, online and name changes go straight
 * to the app callback when one is set. A single lazily created instance is shared, and the flag
 * set through updateRecordState gates the record events.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupCoreWrapper;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.IGroupKernelNotifyCallbackForUI;
import com.daltedex.telecom.voip.engine.groupcall.IGroupOperationCallbackForUI;
import com.daltedex.telecom.voip.engine.groupcall.IGroupRecordCallbackForUI;

import org.pjsip.pjsua2.ErrorCategory;

import java.util.HashSet;

/**
 * Receives the group calls' results and events (on the main thread) and drives StateDriver and
 * the registry of live groups with them.
 */
public class StateEngine implements IGroupOperationCallbackForUI, IGroupRecordCallbackForUI, IGroupKernelNotifyCallbackForUI {
    private static final String TAG = "StateEngine";
    /**
     * Created on the first getInst call; the synchronized getter keeps two threads from making two
     * instances.
     */
    private static StateEngine sInst;

    private final GroupInfoManager mGroupInfoManager = new GroupInfoManager();
    /**
     * Starts false, so recorded-sound events are dropped until updateRecordState(true) is called.
     */
    private boolean mRecordEnabled;

    /** The groups' records as the SDK keeps them. */
    public static class GroupInfoManager {
        /**
         * Only drops the group from the live registry; StateDriver is not told.
         */
        public void deleteGroupRecord(String groupId) {
            MicroCallActionManager.getInst().removeGroup(groupId);
        }
    }

    public static synchronized StateEngine getInst() {
        if (sInst == null) {
            sInst = new StateEngine();
        }
        return sInst;
    }

    public GroupInfoManager getGroupInfoManager() {
        return mGroupInfoManager;
    }

    public void updateRecordState(boolean enabled) {
        mRecordEnabled = enabled;
    }

    @Override
    public void onCreateGroupResult(int operationId, int retCode, GroupCoreWrapper wrapper) {
        // Only a zero retCode registers the group, but StateDriver hears every outcome, success or
        // not, with the operation id and the code.
        if (retCode == 0) {
            MicroCallActionManager.getInst().addGroup(wrapper);
        }
        StateDriver.getInst().onCreateOrJoinGroup(operationId, retCode, wrapper);
    }

    @Override
    public void onSetGroupNameResult(GroupCallInterface group, int operationId, int retCode, String groupName) {
        // Only logged; the result reaches neither StateDriver nor the app.
        TLog.d(TAG, "onSetGroupNameResult: %s %d", group.getGroupId(), retCode);
    }

    @Override
    public void onAddGroupMemberResult(GroupCallInterface group, int operationId, int retCode, HashSet<String> memberIds) {
        TLog.d(TAG, "onAddGroupMemberResult: %s %d", group.getGroupId(), retCode);
    }

    @Override
    public void onTalkStateChange(GroupCallInterface group, MicroCallTalkState preState, MicroCallTalkState curState,
                                  TalkResponseState talkResponseState, String talkerId) {
        PeerInfo peer = new PeerInfo(group.getGroupId());
        // Entering TALKING starts a talk, and leaving TALKING for any other state ends it. Moves
        // between two non-talking states are ignored, and talkResponseState and talkerId are not
        // used.
        if (curState == MicroCallTalkState.TALKING) {
            StateDriver.getInst().triggerStartTalk(peer);
        } else if (preState == MicroCallTalkState.TALKING) {
            // End-talk takes the bare group id, while start-talk takes a PeerInfo.
            StateDriver.getInst().triggerEndTalk(group.getGroupId());
        }
    }

    @Override
    public void onGroupAdded(GroupCallInterface group) {
        // The registry only stores GroupCoreWrapper, so other implementations are not registered.
        if (group instanceof GroupCoreWrapper) {
            MicroCallActionManager.getInst().addGroup((GroupCoreWrapper) group);
        }
    }

    @Override
    public void onGroupDeleted(GroupCallInterface group) {
        // Removal comes first, so the registry no longer holds the id when StateDriver is told.
        MicroCallActionManager.getInst().removeGroup(group.getGroupId());
        StateDriver.getInst().onRemovedFromGroup(group.getGroupId());
    }

    @Override
    public void onGroupMemberChanged(GroupCallInterface group, HashSet<GroupMemberInfo> joinMembers,
                                     HashSet<GroupMemberInfo> leaveMembers) {
        // Each forward to the app checks for null because the app may not have set a callback; in
        // that case the event is lost.
        if (WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().onGroupMemberChanged(group.getGroupId(), joinMembers, leaveMembers);
        }
    }

    @Override
    public void onGroupOnlineStateChanged(GroupCallInterface group, HashSet<GroupMemberInfo> onlineMembers,
                                          HashSet<GroupMemberInfo> offlineMembers) {
        if (WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().onGroupOnlineStateChanged(group.getGroupId(), onlineMembers, offlineMembers);
        }
    }

    @Override
    public void onGroupNameChanged(GroupCallInterface group, String groupName) {
        if (WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().onGroupNameChanged(group.getGroupId(), groupName);
        }
    }

    @Override
    public void onRecordSoundCallback(GroupCallInterface group, String talkerId, byte[] soundStream, long startTime,
                                      long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId,
                                      boolean isGoodQuality) {
        // Only the group id travels on; the sound bytes, timing and ids are not passed to
        // StateDriver.
        if (mRecordEnabled) {
            StateDriver.getInst().triggerLocalAudioRecorded(new PeerInfo(group.getGroupId()));
        }
    }

    @Override
    public void onNeedAdditionalOfflineVoice(GroupCallInterface group, long roomId, long sentenceId, boolean needUpload) {
    }

    @Override
    public void onNotifyTalker(GroupCallInterface group, String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy) {
        // A talker notice starts listening for the group whatever talkerId or notifyWhenBusy say.
        StateDriver.getInst().triggerStartListen(new PeerInfo(group.getGroupId()));
    }

    @Override
    public void onErrorReport(GroupCallInterface group, ErrorCategory category, int orgErrorCode, int pjErrorCode) {
        // Only the error category is passed on; orgErrorCode and pjErrorCode stay here.
        StateDriver.getInst().onAudioErrorReport(new PeerInfo(group.getGroupId()), category);
    }

    @Override
    public void onReceiveRawRequest(GroupCallInterface group, RawRequestType type, String content) {
        // The request type is ignored; the content goes on as a push message.
        StateDriver.getInst().onPushMessage(content);
    }
}
