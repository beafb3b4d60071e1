/*
 * Wraps one group call's GroupCore for the UI layer. Each UI command is wrapped in a Runnable and
 * handed to the worker-thread runner. Commands that return an int give back an id from
 * OperationIdGenerator at once, so the later result callback can be matched to the request.
 * GroupCore reports back through the internal callback interfaces this class implements. Those
 * handlers update the cached group id, name, member map, talk state and talker, then forward to
 * the matching UI callback with this wrapper as the source. The getters read only these cached
 * fields, so they reflect the last callback received.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.engine.Kernel;
import com.daltedex.telecom.voip.engine.facility.IWorkerThreadTaskRunner;
import com.daltedex.telecom.voip.engine.facility.OperationIdGenerator;

import java.util.HashMap;
import java.util.HashSet;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.ErrorCategory;
import org.pjsip.pjsua2.PjMediaCodecInfo;

public class GroupCoreWrapper implements GroupCallInterface, IGroupOperationCallbackForInternal, IGroupRecordCallbackForInternal, IGroupKernelNotifyCallbackForInternal {

    private static final String TAG = "GroupCoreWrapper";

    /**
     * Group type codes. GROUP_TYPE_INVALID is the starting value of mGroupType, and
     * GroupMessageSender leaves out the group_type key when it is given this value.
     */
    public final static int GROUP_TYPE_INVALID = -1;
    public final static int GROUP_TYPE_ORDINARY = 0;
    public final static int GROUP_TYPE_CHAT_GROUP = 1;

    /**
     * The local user's name taken from the kernel's user info, or "" when there is none. isSilent
     * uses it as the key into mGroupMemberMap.
     */
    private final String mHostUserId;
    /**
     * Set by the constructor, by joinGroup, and by a successful create result.
     */
    private String mGroupId = "";
    private String mGroupName = "";
    private int mGroupType = GROUP_TYPE_INVALID;

    private MicroCallTalkState mCurrentTalkState;
    private String mCurrentTalkerId;
    private boolean isAddedFromRestore;
    /**
     * Keyed by userId. setupWithBakerInfo fills it, and the member and online-state callbacks
     * update it. getAllMembers hands out the same GroupMemberInfo objects, so isOnline changes
     * made here are visible to callers holding them.
     */
    private HashMap<String, GroupMemberInfo> mGroupMemberMap = new HashMap<>();

    private final GroupCore mGroupCore;

    private final IWorkerThreadTaskRunner mWorkerThreadTaskRunner;
    private final IGroupOperationCallbackForUI mOperationCallback;
    private final IGroupRecordCallbackForUI mRecordChangeCallback;
    private final IGroupKernelNotifyCallbackForUI mKernelNotifyCallback;

    private final ICoreWrapperLifeCycleCallback mLifeCycleCallback;

    public GroupCoreWrapper(Kernel kernel, Account account, String groupId, IWorkerThreadTaskRunner workerThreadTaskRunner,
                            IGroupOperationCallbackForUI operationCallback, IGroupRecordCallbackForUI recordUpdateCallback, IGroupKernelNotifyCallbackForUI kernelNotifyCallback,
                            ICoreWrapperLifeCycleCallback lifeCycleCallback, boolean isAddedFromRestore) {
        // A null or empty id is cached as "", but GroupCore below still receives groupId exactly
        // as passed.
        mGroupId = TextUtils.isEmpty(groupId) ? "" : groupId;
        mWorkerThreadTaskRunner = workerThreadTaskRunner;
        mOperationCallback = operationCallback;
        mRecordChangeCallback = recordUpdateCallback;
        mKernelNotifyCallback = kernelNotifyCallback;
        mLifeCycleCallback = lifeCycleCallback;

        // This wrapper is passed twice, as the callback targets GroupCore reports results through.
        mGroupCore = new GroupCore(kernel, account, groupId, this, this);
        mHostUserId = kernel.getUserInfo() == null ? "" : kernel.getUserInfo().getUserName();

        this.isAddedFromRestore = isAddedFromRestore;
    }

    @Override
    public boolean isAddedFromRestore() {
        return isAddedFromRestore;
    }

    /**
     * Loads a group's known state. Members are put by userId, so a later entry with the same id
     * replaces an earlier one. The audio-parameter task is queued first, and then a setSilent task
     * derived from the host member's online flag.
     */
    public void setupWithBakerInfo(String groupName, final long ssrc,
                                   int groupType, final PjMediaCodecInfo codec, final String fec,
                                   HashSet<GroupMemberInfo> groupMembers) {
        for (GroupMemberInfo memberInfo : groupMembers) {
            mGroupMemberMap.put(memberInfo.userId, memberInfo);
        }
        mGroupName = groupName;
        mGroupType = groupType;
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.updateAudioParam(mGroupId, ssrc, codec, fec);
            }
        }, false);

        // Must run after the loop, because isSilent reads the host entry from the map just filled.
        // For example, a host entry with isOnline false queues setSilent(true).
        setSilent(isSilent());
    }

    /**
     * Returns the operation id before the call is made. The outcome arrives later in
     * onCreateGroupResult carrying the same id.
     */
    public int makeGroupCall(final HashSet<String> inviteeIds, final int groupType) {
        TLog.d(TAG, String.format("makeGroup: invitees=[%s]", inviteeIds == null ? null : inviteeIds.toString()));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.makeGroupCall(operationId, inviteeIds, groupType);
            }
        }, false);
        return operationId;
    }

    public int joinGroup(final String groupId) {
        TLog.d(TAG, String.format("joinGroup: groupId=[%s]", groupId));
        // Set on the calling thread before the task is queued, so getGroupId reports the new id at
        // once.
        mGroupId = groupId;
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.joinGroup(operationId, groupId);
            }
        }, false);
        return operationId;
    }

    /*
     GroupCallInterface
     */
    @Override
    public String getGroupId() {
        return mGroupId;
    }

    @Override
    public String getDisplayName() {
        return mGroupName;
    }

    @Override
    public HashSet<GroupMemberInfo> getAllMembers() {
        // A new set each call, so adding or removing entries in it leaves mGroupMemberMap
        // unchanged.
        HashSet<GroupMemberInfo> memberSet = new HashSet<>();
        memberSet.addAll(mGroupMemberMap.values());
        return memberSet;
    }

    @Override
    public MicroCallTalkState getMicroTalkState() {
        return mCurrentTalkState;
    }

    @Override
    public String getCurrentTalkerId() {
        return mCurrentTalkerId;
    }

    @Override
    public int getGroupType() {
        return mGroupType;
    }

    @Override
    public void quit() {
        TLog.d(TAG, String.format("quitGroup: groupId=[%s]", mGroupId));
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.quitGroup();
            }
        }, false);
    }

    @Override
    public void setSilent(final boolean isSilent) {
        TLog.d(TAG, String.format("setSilent: groupId=[%s], isSilent=[%s]", mGroupId, isSilent));

        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.setSilent(isSilent);
            }
        }, false);
    }

    @Override
    public boolean isSilent() {
        // Silent means the host is in the map and marked offline. If the host is not in the map,
        // the result is false.
        GroupMemberInfo memberInfo = mGroupMemberMap.get(mHostUserId);
        return (null != memberInfo) && !memberInfo.isOnline;
    }

    @Override
    public int addMembers(final HashSet<String> memberIds) {
        // Null or empty input queues nothing and returns -1 rather than an operation id.
        if (memberIds == null || memberIds.isEmpty()) {
            return -1;
        }
        TLog.d(TAG, String.format("addMembers: groupId=[%s], memberIds=[%s]", mGroupId, memberIds.toString()));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.addGroupMember(operationId, memberIds);
            }
        }, false);
        return operationId;
    }

    @Override
    public int setGroupName(final String groupName) {
        TLog.d(TAG, String.format("setGroupName: groupId=[%s], groupName=[%s]", mGroupId, groupName));
        final int operationId = OperationIdGenerator.generateOperationId();
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.setGroupName(operationId, groupName);
            }
        }, false);
        return operationId;
    }

    /*
     申请讲话权限
     */
    @Override
    public void preAcquireTalk() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.preAcquireGroupTalk();
            }
        }, false);
    }

    /*
     正式申请讲话权限
     */
    @Override
    public void applyTalk() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.applyGroupTalk();
            }
        }, false);
    }

    /*
     释放讲话权限
     */
    @Override
    public void releaseTalk() {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.releaseGroupTalk();
            }
        }, false);
    }

    /*
     发送透传消息
     */
    @Override
    public void sendRawRequest(final RawRequestType type, final String content) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.sendRawRequest(type, content);
            }
        }, false);
    }

    @Override
    public void playLocalAudio(final byte[] soundStream) {
        mWorkerThreadTaskRunner.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mGroupCore.playLocalAudio(soundStream);
            }
        }, false);
    }

    /*
     IGroupOperationCallbackForInternal
     */
    @Override
    public void onCreateGroupResult(int operationId, int retCode, String groupId) {
        TLog.d(TAG, String.format("onCreateGroupResult: retCode=[%d], groupId=[%s]", retCode, groupId));
        // A retCode of 0 means success. The server's group id is cached before the life-cycle
        // callback, so listeners already see it. On failure the wrapper is reported destroyed, and
        // the UI callback fires in both cases.
        if (retCode == 0) {
            mGroupId = groupId;
            mLifeCycleCallback.onCoreWrapperCreated(GroupCoreWrapper.this);
        } else {
            mLifeCycleCallback.onCoreWrapperDestroyed(GroupCoreWrapper.this);
        }
        mOperationCallback.onCreateGroupResult(operationId, retCode, GroupCoreWrapper.this);
    }

    @Override
    public void onSetGroupNameResult(int operationId, int retCode, String groupName) {
        TLog.d(TAG, String.format("onSetGroupNameResult: operationId=[%d], retCode=[%d], groupName=[%s]", operationId, retCode, groupName));

        // Only a success updates mGroupName. On failure both callbacks below still get the
        // requested name while the cached name keeps its old value.
        if (retCode == 0) {
            mGroupName = groupName;
        }

        /*
         变更群名称的消息无论成功失败始终回调到UI
         */
        mOperationCallback.onSetGroupNameResult(this, operationId, retCode, groupName);
        /*
         变更群名称较为特殊，网络失败的情况也回调到IM层
         */

        mRecordChangeCallback.onGroupNameChanged(this, groupName);
    }

    @Override
    public void onAddGroupMemberResult(int operationId, int retCode, HashSet<String> memberIds) {
        // memberIds must be non-null here, since the log line calls toString on it.
        TLog.d(TAG, String.format("onAddGroupMemberResult: operationId=[%d], retCode=[%d], memberIds=[%s]", operationId, retCode, memberIds.toString()));
        mOperationCallback.onAddGroupMemberResult(this, operationId, retCode, memberIds);
    }

    @Override
    public void onSetSilentResult(int retCode, boolean isSilent) {
        // Only logged. isSilent stays derived from the host's online flag in the member map.
        TLog.d(TAG, String.format("onSetSilentResult: retCode=[%d], isSilent=[%s]", retCode, isSilent));
    }

    @Override
    public void onQuitGroupResult(int retCode) {
        // Only logged; the wrapper's cached state and life cycle are not touched here.
        TLog.d(TAG, String.format("onQuitGroupResult: retCode=[%d]", retCode));
    }

    @Override
    public void onTalkStateChange(MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState talkResponseState, String talkerId) {
        TLog.d(TAG, String.format("onTalkStateChange: state=[%s->%s], talkResponseState=[%s], talkerId=[%s]", preState, curState, talkResponseState, talkerId));
        // Cached before forwarding, so getters called from within the UI callback already return
        // the new state.
        mCurrentTalkState = curState;
        mCurrentTalkerId = talkerId;
        mOperationCallback.onTalkStateChange(this, preState, curState, talkResponseState, talkerId);
    }

    /*
     IGroupRecordCallbackForInternal
    */
    @Override
    public void onGroupAdded() {
        TLog.d(TAG, "onGroupAdded");
        mRecordChangeCallback.onGroupAdded(this);
    }

    @Override
    public void onGroupDeleted() {
        TLog.d(TAG, "onGroupDeleted");

        // The life-cycle callback is told before the record callback.
        mLifeCycleCallback.onCoreWrapperDestroyed(this);
        mRecordChangeCallback.onGroupDeleted(this);
    }

    @Override
    public void onGroupMemberChanged(HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leaveMembers) {
        TLog.d(TAG, String.format("onGroupMemberChanged: joinMembers=[%s], leaveMembers=[%s]", joinMembers == null ? null : joinMembers.toString(), leaveMembers == null ? null : leaveMembers.toString()));

        // Leaves are applied before joins. A member listed in both sets therefore ends up present,
        // stored as the joining object.
        if (null != leaveMembers) {
            for (GroupMemberInfo memberInfo : leaveMembers) {
                String userId = memberInfo.userId;
                if (mGroupMemberMap.containsKey(userId)) {
                    mGroupMemberMap.remove(userId);
                }
            }
        }

        if (null != joinMembers) {
            for (GroupMemberInfo memberInfo : joinMembers) {
                // An existing entry is kept rather than replaced, so a join never resets that
                // member's cached online flag.
                if (!mGroupMemberMap.containsKey(memberInfo.userId)) {
                    mGroupMemberMap.put(memberInfo.userId, memberInfo);
                }
            }
        }

        mRecordChangeCallback.onGroupMemberChanged(this, joinMembers, leaveMembers);
    }

    @Override
    public void onGroupOnlineStateChanged(HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers) {
        TLog.d(TAG, String.format("onGroupOnlineStateChanged: onlineMembers=[%s], offlineMembers=[%s]", onlineMembers == null ? null : onlineMembers.toString(), offlineMembers == null ? null : offlineMembers.toString()));

        // Only members already in the map are updated; unknown user ids are ignored. Offline is
        // applied after online, so a member listed in both ends up offline. If the host goes
        // offline, isSilent becomes true.
        if (null != onlineMembers) {
            for (GroupMemberInfo onlineMember : onlineMembers) {
                GroupMemberInfo memberInfo = mGroupMemberMap.get(onlineMember.userId);
                if (null != memberInfo && TextUtils.equals(memberInfo.userId, onlineMember.userId)) {
                    memberInfo.isOnline = true;
                }
            }
        }
        if (null != offlineMembers) {
            for (GroupMemberInfo offlineMember : offlineMembers) {
                GroupMemberInfo memberInfo = mGroupMemberMap.get(offlineMember.userId);
                if (null != memberInfo && TextUtils.equals(memberInfo.userId, offlineMember.userId)) {
                    memberInfo.isOnline = false;
                }
            }
        }

        mRecordChangeCallback.onGroupOnlineStateChanged(this, onlineMembers, offlineMembers);
    }

    @Override
    public void onGroupNameChanged(String groupName) {
        TLog.d(TAG, String.format("onGroupNameChanged: groupName=[%s]", groupName));
        // A name pushed from the kernel is cached unconditionally, unlike onSetGroupNameResult,
        // which caches only on success.
        mGroupName = groupName;
        mRecordChangeCallback.onGroupNameChanged(this, groupName);
    }

    /*
     IGroupKernelNotifyCallbackForInternal
    */
    @Override
    public void onRecordSoundCallback(String talkerId, byte[] soundStream, long startTime, long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {
        // This callback and the kernel-notify callbacks below pass their arguments through
        // unchanged, adding this wrapper as the source.
        mKernelNotifyCallback.onRecordSoundCallback(this, talkerId, soundStream, startTime, duration, isUnread, isMine, roomId, sentenceId, isGoodQuality);
    }

    @Override
    public void onNeedAdditionalOfflineVoice(long roomId, long sentenceId, boolean needUpload) {
        mKernelNotifyCallback.onNeedAdditionalOfflineVoice(this, roomId, sentenceId, needUpload);
    }

    @Override
    public void onNotifyTalker(final String talkerId, final long roomId, long sentenceId, final boolean notifyWhenBusy) {
        mKernelNotifyCallback.onNotifyTalker(this, talkerId, roomId, sentenceId, notifyWhenBusy);
    }

    @Override
    public void onErrorReport(ErrorCategory category, int orgErrorCode, int pjErrorCode) {
        mKernelNotifyCallback.onErrorReport(this, category, orgErrorCode, pjErrorCode);
    }

    @Override
    public void onReceiveRawRequest(RawRequestType type, String content) {
        mKernelNotifyCallback.onReceiveRawRequest(this, type, content);
    }
}
