/*
 * Turns engine events into calls on the callback registered with WalkieTalkie. These events cover
 * talking and listening, group create or join results, sent and arriving messages, playback,
 * recording, kernel start-up and unregistering. Before each dispatch the callback is looked up
 * again; if none is set, the event is logged and dropped, not queued. Group metadata events go to
 * a MetaInfoUpdater owned by the single shared instance. Create/join results read a per-operation
 * handle map that MicroCallManager keys by the operation id as a string, and they remove that map
 * once handled. The map decides whether an invite code is made, whether the group is set silent,
 * and which failure callback fires.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.JoinGroupType;
import com.daltedex.telecom.actionmanager.MetaInfoUpdater;
import com.daltedex.telecom.actionmanager.groupcall.GroupCallActionManager;
import com.daltedex.telecom.actionmanager.groupcall.GroupStatus;
import com.daltedex.telecom.actionmanager.invitecode.ITempGroupCallback;
import com.daltedex.telecom.actionmanager.invitecode.InviteCodeManager;
import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;
import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import android.text.TextUtils;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

import java.util.Map;

import org.pjsip.pjsua2.ErrorCategory;

public class StateDriver {

    private final static String TAG = "StateDriver";

    /**
     * Created lazily by getInst and never reset, so all callers share one instance and one
     * MetaInfoUpdater.
     */
    private static StateDriver sInstance;

    /**
     * Built once in the constructor and shared by triggerUpdateMetaInfo, triggerInviteToChat and
     * triggerGroupStatusChange.
     */
    private MetaInfoUpdater mMetaInfoUpdater;

    /**
     * Private so that getInst is the only way to obtain an instance.
     */
    private StateDriver() {
        mMetaInfoUpdater = new MetaInfoUpdater();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call still
     * takes the class lock.
     */
    public synchronized static StateDriver getInst() {
        if (sInstance == null) {
            sInstance = new StateDriver();
        }
        return sInstance;
    }

    // BEGIN Talking Statuses
    //
    public void triggerStartTalk(PeerInfo peerInfo) {
        // The callback is fetched twice, once for the check and once for the call, so it must not
        // be cleared in between.
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerStartTalk : null callback!!");
            return;
        }
        // peerInfo must be non-null, and only its peerId reaches the callback.
        WalkieTalkie.getCallback().onBeginTalk(peerInfo.peerId);
    }

    public void triggerEndTalk(String groupId) {
        // The apply-talking flag is cleared before the callback check, so it is reset even when no
        // callback is registered.
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().setApplyTalking(false);
        }
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerEndTalk : null callback!!");
            return;
        }
        // Like triggerEndListen, this always passes -1 as the second argument.
        WalkieTalkie.getCallback().onEndTalk(groupId, -1);
    }

    public void triggerStartListen(PeerInfo peerInfo) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerStartListen : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginListen(peerInfo.peerId);
    }

    public void triggerEndListen(String groupId) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "triggerEndListen : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onEndListen(groupId, -1);
    }

    // END Talking Statuses


    // BEGIN Calling Statuses
    //
    public void triggerUserPickupIncoming(PeerInfo peerInfo) {

    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo) {
        // Delegates with a null state and is_rejoin false.
        triggerEnterTalkIdle(peerInfo, null, false);
    }

    public void triggerEnterTalkIdle(PeerInfo peerInfo, MicroCallState state,
            boolean is_rejoin) {

    }

    public void triggerEnterCallDisconnect(PeerInfo peerInfo) {

    }

    public void triggerMissCall(PeerInfo peerInfo) {

    }
    //
    // END Calling Statuses


    // BEGIN Local audio operation
    //
    public void triggerLocalAudioRecorded(PeerInfo peerInfo) {

    }

    public void triggerLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {

    }

    public void triggerLocalAudioPlayStop(LocalAudioInfo localAudioInfo) {

    }

    public void triggerLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {

    }

    public void triggerLocalAudioPlayProgressChange(LocalAudioInfo localAudioInfo,
            int currentProgress, int totalProgress) {

    }
    //
    // END Local audio operation


    // BEGIN Meta info related
    //
    public void triggerUpdateMetaInfo(PeerInfo peerInfo, String user_id) {
        // Both trigger methods above and below end here, so an invite is handled the same way as a
        // meta update, with the inviter as the user id.
        mMetaInfoUpdater.addOrUpdateMetaInfo(peerInfo, user_id);
    }

    public void triggerInviteToChat(PeerInfo peerInfo, String inviter) {
        triggerUpdateMetaInfo(peerInfo, inviter);
    }

    public void triggerQuitChat(PeerInfo peerInfo) {
        // With no group info manager the deletion is skipped silently; the record is found by
        // peerId.
        if (StateEngine.getInst().getGroupInfoManager() != null) {
            StateEngine.getInst().getGroupInfoManager().deleteGroupRecord(peerInfo.peerId);
        }
    }

    /**
     * 当 MicroCall 的群状态发生改变的时候调用，更新群的元信息
     */
    public void triggerGroupStatusChange(PeerInfo peerInfo,
            GroupStatusChangeType changeType, GroupStatusChangeInfo info) {
        // A null peerInfo is ignored without logging, and nothing reaches the updater.
        if (peerInfo != null) {
            TLog.d(TAG, String.format("triggerGroupStatusChange: peerInfo=[%s], changeType=[%s], info=[%s]",
                    peerInfo, changeType, info));
            mMetaInfoUpdater.updateGroupMetaInfo(peerInfo, changeType, info);
        }
    }

    //
    // END Meta info related


    // BEGIN Async File gen
    //

    /**
     * Logs a change of the async file generation status.
     */
    public void triggerAsyncRecordStatusChange(PeerInfo peerInfo, int status) {
        // Only logs; status has no effect beyond this method.
        TLog.d(TAG, "StateDriver:triggerAsyncRecordStatusChange  peerInfo:" + peerInfo);
    }

    /**
     * Logs an update of the async file generation.
     */
    public void triggerAsyncRecordUpdated(PeerInfo peerInfo, boolean isSendingEnd) {
        // Only logs the peer and the sending-end flag.
        TLog.d(TAG, "StateDriver:triggerAsyncRecordUpdated  peerInfo:" + peerInfo
                + " & isSendingEnd:" + isSendingEnd);
    }
    //
    // END async file gen

    public void onAudioErrorReport(PeerInfo peerInfo, ErrorCategory errorCategory) {
        // Only logs; the error is not forwarded to the callback.
        TLog.d(TAG, "StateDriver:onAudioErrorReport  peerInfo:" + peerInfo
                + " & errorCategory:" + errorCategory);
    }

    public void onIncomingTraditionalCall() {

    }

    public void onRemovedFromGroup(String group_id) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onGroupMetaChanged : null callback!!");
            return;
        }
        // Forwards the group id unchanged to the callback.
        WalkieTalkie.getCallback().onRemovedFromGroup(group_id);
    }

    /**
     * This callback is invoked when there's new message arriving.
     */
    public void onGroupMessageAppend(String group_id, long messageIndex) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onGroupMessageAppend : null callback!!");
            return;
        }
        // The narrowing cast keeps only the low 32 bits, so an index of 2147483648 (2^31) reaches
        // the callback as -2147483648.
        WalkieTalkie.getCallback().onGroupMessageAppend(group_id, (int) messageIndex);
    }

    /**
     * This callback is invoked when an error occurred during initialization of Kernel.
     */
    public void onKernelCreateFailed() {
        // Only the null check and log run here; the callback is not invoked on this path.
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onKernelCreateFailed : null callback!!");
            return;
        }
    }

    public void onKernelCreateSuccess() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onKernelCreateSuccess : null callback!!");
            return;
        }
        if (WalkieTalkie.getCallback() != null) {
            // The initializing flag is cleared and the state set to online before
            // onSuccessfullyInitialized, so the callback already sees the online state.
            MicroCallManager.setInitializing(false);
            MicroCallManager.setState(WalkieTalkie.STATE_ONLINE);
            WalkieTalkie.getCallback().onSuccessfullyInitialized();
        }
    }

    public void onIncomingCall(int type, int cid, String number, boolean anonymous,
            String options) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onIncomingCall : null callback!!");
            return;
        }
        // All five arguments pass through unchanged.
        WalkieTalkie.getCallback().onIncomingCall(type, cid, number, anonymous, options);
    }

    public void onIncomingCallInfo(String json_info) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onIncomingCallInfo : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onIncomingCallInfo(json_info);
    }

    public void onCallStatusChanged(int cid, int from, int to, String json) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onCallStatusChanged : null callback!!");
            return;
        }
        // cid, the from/to states and the JSON pass through unchanged.
        WalkieTalkie.getCallback().onCallStatusChanged(cid, from, to, json);
    }

    public void onCreateOrJoinGroup(int operationId, int retCode,
                                    GroupCallInterface groupCallInterface) {
        // getGroupId is called before the callback check, so groupCallInterface must be non-null
        // even when no callback is registered.
        TLog.i(TAG,"onJoinedGroup; groupId = [%s]",groupCallInterface.getGroupId());
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onCreateGroup : null callback!!");
            return;
        }
        // Only retCode 0 counts as success; any other value, positive or negative, takes the
        // failure path.
        switch (retCode) {
            case 0:
                // The chat table is created before onJoinGroup, so it exists by the time the
                // client hears of the join.
                onCreateOrJoinSuccessExecSQL(groupCallInterface);
                onJoinGroup(operationId,groupCallInterface);
                break;
            default:
                onCreateOrJoinGroupFailed(groupCallInterface,retCode, operationId);
                break;
        }
    }

    /**
     *  在加群成功后进行onJoinedGroup回调
     */
    private void onJoinGroup(int operationId, GroupCallInterface groupCallInterface) {
        // 需要生成邀请码时，先生成邀请码，再带着邀请码回调
        if (isNeedGenInviteCode(operationId)) {
            // This path expects the handle to exist, since isNeedGenInviteCode returned true only
            // when it did; its "invite_code" entry is passed as the group name argument.
            Map<String, Map<String, Object>> createHandles = MicroCallManager.getInstance().getCreateHandle();
            String groupName = (String) createHandles.get("" + operationId).get("invite_code");
            InviteCodeManager.getInst().genInviteCode(PrefEssentialUtil.getKeyString("app_key", ""),
                    groupCallInterface.getGroupId(), groupName, new ITempGroupCallback() {
                @Override
                public void onInviteCodeResponse(String strCode) {
                    // The handle is dropped once a code comes back. onError below drops it too
                    // and calls onJoinedGroup without a code.
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                    // The invite code goes in the fourth argument, and the third is null.
                    WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(),null, strCode);
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                }

                @Override
                public void onQueryCodeResponse(String groupId) {

                }

                @Override
                public void onError(String errMsg, String groupId) {
                    // Errors are logged, and the caller is still told of the join, without a code.
                    TLog.i(getClass().getSimpleName(),"errorMessage = [%s]",errMsg);
                    MicroCallManager.getInstance().removeHandleValue("" + operationId);
                    WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(),null, null);
                }
            });
        } else {
            // No code is needed, so the client callback depends on the group status and on the
            // join type stored in the handle.
            String groupId = groupCallInterface.getGroupId();
            GroupStatus groupStatus = GroupCallActionManager.getInst().getGroupStatus(groupId);
            // Stays null when there is no handle map or no entry for this operation; in that case
            // only a WAIT_JOIN status leads to a callback.
            JoinGroupType joinGroupType = null;
            Map<String, Map<String, Object>> createHandles = MicroCallManager.getInstance().getCreateHandle();
            if (createHandles != null) {
                Map<String, Object> groupIdMap = createHandles.get("" + operationId);
                joinGroupType = groupIdMap == null ? null : (JoinGroupType) groupIdMap.get("join-group-type");
            }
            TLog.d(TAG, String.format("onJoinGroup: groupId=[%s], groupStatus=[%s], joinGroupType=[%s]",
                    groupId, groupStatus, joinGroupType));
            if (joinGroupType == JoinGroupType.JOIN) {
                // A plain JOIN marks the group interface silent before any callback.
                groupCallInterface.setSilent(true);
            }
            // For example, a JOIN whose group is already IDLE is set silent and its handle
            // removed, but no onJoinedGroup fires; a CREATE_GROUP always fires and resets the
            // status to IDLE.
            if (groupStatus == GroupStatus.WAIT_JOIN || joinGroupType == JoinGroupType.CREATE_GROUP) {
                GroupCallActionManager.getInst().setGroupStatus(groupId, GroupStatus.IDLE);
                WalkieTalkie.getCallback().onJoinedGroup(operationId, groupCallInterface.getGroupId(),null, null);
            }
            // The handle is removed on every no-code path, whether or not the callback fired.
            MicroCallManager.getInstance().removeHandleValue("" + operationId);
        }
    }

    private boolean isNeedGenInviteCode(int operationId) {
        // Handles are keyed by the operation id as a decimal string, for example 42 becomes "42".
        Map<String, Map<String, Object>> createHandles = MicroCallManager.getInstance().getCreateHandle();
        Map<String, Object> handle = createHandles.get("" + operationId);
        boolean isNeedGenCode = false;
        // A missing handle or key yields false; a value that is not a Boolean would throw
        // ClassCastException at the cast.
        if (handle != null && handle.get("is-create-code") != null) {
            isNeedGenCode = (boolean) handle.get("is-create-code");
        }

        TLog.e(getClass().getSimpleName(), "isNeedGenCode = [%s]",isNeedGenCode);
        return isNeedGenCode;
    }

    private void onCreateOrJoinGroupFailed(GroupCallInterface groupCallInterface,int code, int operationId){
        // Without a manager no failure callback is sent and the group status is left unchanged.
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        Map<String, Map<String, Object>> createHandles = MicroCallManager.getInstance().getCreateHandle();
        // If the handle map is null, the status is not reset and neither failure callback fires.
        if (createHandles != null) {
            // 当群建立不成功时，需置成初始未开始状态
            GroupCallActionManager.getInst().setGroupStatus(groupCallInterface.getGroupId(),
                    GroupStatus.EMPTY);
            Map<String, Object> groupIdMap = createHandles.get("" + operationId);
            boolean isJoin = false;
            if (groupIdMap != null) {
                // Enum constants are singletons, so the reference comparison is enough.
                isJoin = (groupIdMap.get("join-group-type") == JoinGroupType.JOIN);
            }
            // Only a JOIN handle reports onJoinGroupFailed with the group id; a create, or a
            // missing handle, reports onCreateGroupFailed with the operation id.
            if (isJoin) {
                WalkieTalkie.getCallback().onJoinGroupFailed(groupCallInterface.getGroupId(), code);
                MicroCallManager.getInstance().removeHandleValue("" + operationId);
            } else {
                WalkieTalkie.getCallback().onCreateGroupFailed(operationId, code);
                MicroCallManager.getInstance().removeHandleValue("" + operationId);
            }
        }
    }

    private void onCreateOrJoinSuccessExecSQL(GroupCallInterface groupCallInterface){
        // The user id comes from preferences with "" as the default; an empty database name skips
        // both table creation and the change notification.
        String userID = PrefEssentialUtil.getKeyString("account_user_id", "");
        String lastUserDBName = SqliteDBOpenHelper.getDBName(userID);
        if (!TextUtils.isEmpty(lastUserDBName)) {
            String tableName = ChatMessageSqlUtil.getTableName(groupCallInterface.getGroupId());
            // The CREATE TABLE statement is derived from the ChatMessageInfo class for this
            // group's table name.
            String chatTable = SqliteDBOpenHelper.getCreateTableSql(ChatMessageInfo.class, tableName);
            SqliteDBOpenHelper.getInstance(lastUserDBName).getWritableDatabase().execSQL(chatTable);

            // Listeners are notified through the util for the manager's current database name, and
            // only when a manager exists.
            if (MicroCallManager.getInstance() != null) {
                String currentDBName = MicroCallManager.getInstance().getCurrentDBName();
                ChatMessageSqlUtil.getInstance(currentDBName).notifyChanged();
            }
        }
    }

    public void onEndRecordSound(String group_id, int type) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onEndAsyncSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onEndAsyncSound(group_id, type);
    }

    public void onSuccessfullySentMessage(String groupId, int messageIndex) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onSuccessfullySentMessage : null callback!!");
            return;
        }
        // The message is fetched only for this log line; the callback gets just the group id and
        // index.
        TLog.d(TAG, "onSuccessfullySentMessage: groupId=[%s], messageIndex=[%d], messageContent=[%s]",
                groupId, messageIndex, WalkieTalkie.getMessage(groupId, messageIndex));
        // SENT_SUCCESS marks a sent message, and onFailSentMessage passes SENT_FAILED for the same
        // callback.
        WalkieTalkie.getCallback().onSentMessage(groupId, messageIndex, IWalkieTalkieCallback.SENT_SUCCESS);
    }

    public void onFailSentMessage(String group_id, int message_id) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onFailSentMessage : null callback!!");
            return;
        }
        TLog.d(TAG, "onFailSentMessage: groupId=[%s], messageIndex=[%d], messageContent=[%s]",
                group_id, message_id, WalkieTalkie.getMessage(group_id, message_id));
        // Same callback as a successful send, told apart only by the status constant.
        WalkieTalkie.getCallback().onSentMessage(group_id, message_id, IWalkieTalkieCallback.SENT_FAILED);
    }

    public void onBeginPlaybackSound(String group_id) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginPlaybackSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginPlaybackSound(group_id);
    }

    public void onEndPlaybackSound() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginPlaybackSound : null callback!!");
            return;
        }
        // The group id is always an empty string here, and the state is always COMPLETE.
        WalkieTalkie.getCallback().onEndPlaybackSound("", LocalAudioPlayer.PlayState.COMPLETE.getState());
    }


    public void onPushMessage(String info_json) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onPushMessage : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onPushMessage(info_json);
    }

    public void onBeginRecordSound(String group_id) {
        // Logged before the callback check, so every begin is recorded even when it is dropped.
        TLog.d(TAG, "onBeginRecordSound: groupId=[%s]", group_id);
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onBeginAsyncSound : null callback!!");
            return;
        }
        WalkieTalkie.getCallback().onBeginAsyncSound(group_id);
    }

    public void onUnregister() {
        if (WalkieTalkie.getCallback() == null) {
            TLog.e(TAG, "onUnregister : null callback!!");
            return;
        }
        // The callback is told first and the manager is closed after; with no callback the early
        // return skips close as well.
        WalkieTalkie.getCallback().onUnregister();
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().close();
        }
    }
}
