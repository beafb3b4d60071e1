/*
 * Receives the voice engine's event callbacks, logs most of them, and keeps a little state that
 * other code reads. Initialisation success, incoming calls, incoming call info and call status
 * changes are passed on to every listener in a static list that all instances share, so a listener
 * added through addNotifiee hears these events from any instance. Some events update state before
 * listeners are told: two stored push tokens are handed to WalkieTalkie on initialisation, and
 * isCalling is raised on an incoming call and lowered on a disconnect status. The static groupId
 * and lastMessageIndex fields keep the latest values seen in group events.
 */
package com.daltedex.telecom.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefHelper;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WalkieTalkieCallback implements IWalkieTalkieCallback {
    public static final String TAG = "WalkieTalkieCallback";
    /**
     * Written only by onRemovedFromGroup and onGroupMetaChanged, and onJoinedGroup leaves it
     * unchanged; because it is static, it holds the last value from any instance.
     */
    public static String groupId;
    /**
     * Set by onGroupMessageAppend, which narrows the long index to int, so only its low 32 bits
     * are kept.
     */
    public static int lastMessageIndex;

    /**
     * Static, so it is shared by every instance. ArrayList keeps duplicates, so a listener added
     * twice is notified twice and must be removed twice.
     */
    private static ArrayList<IWalkieTalkieNotify> walkieTalkieNotifies = new ArrayList<IWalkieTalkieNotify>();
    private Context context;

    public static void addNotifiee(IWalkieTalkieNotify n) {
        if (walkieTalkieNotifies != null) {
            walkieTalkieNotifies.add(n);
        }
    }

    /**
     * Removes only the first entry that is equal to the argument.
     */
    public static void removeNotifiee(IWalkieTalkieNotify n) {
        if (walkieTalkieNotifies != null) {
            walkieTalkieNotifies.remove(n);
        }
    }

    /**
     * True from onIncomingCall until onCallStatusChanged reports a move to
     * CALL_STATUS_DISCONNECTED; no other status clears it.
     */
    private boolean isCalling;

    public boolean isCalling() {
        return isCalling;
    }

    public WalkieTalkieCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccessfullyInitialized() {
        TLog.i(TAG, "WalkieTalkieCallback: onSuccessfullyInitialized");
        // The tokens come from the app-wide private preferences file push_token. A missing key
        // yields an empty string, which is still passed on.
        SharedPreferences pushSP = context.getApplicationContext().getSharedPreferences("push_token", Context.MODE_PRIVATE);
        String xiaomiToken = pushSP.getString("xiaomi", "");
        String huaweiToken = pushSP.getString("huawei", "");
        // Both tokens are set before any listener is told, so listeners that react to
        // initialisation run after the tokens are in place.
        WalkieTalkie.setThirdPartyPushToken(WalkieTalkie.PUSH_TOKEN_TYPE_HUAWEI, huaweiToken);
        WalkieTalkie.setThirdPartyPushToken(WalkieTalkie.PUSH_TOKEN_TYPE_XIAOMI, xiaomiToken);
        if (walkieTalkieNotifies != null) {
            for (IWalkieTalkieNotify n : walkieTalkieNotifies) {
                n.onSuccessfullyInitialized();
            }
        }
    }

    @Override
    public void onInitializeFailed() {
        TLog.i(TAG, "WalkieTalkieCallback: onInitializeFailed");
    }

    @Override
    public void onUnregister() {
        TLog.i(TAG, "WalkieTalkieCallback: onUnregister");
    }

    @Override
    public void onCreateGroupFailed(int createHandle, int errorCode) {
        TLog.i(TAG, "WalkieTalkieCallback: onCreateGroupFailed" + " createHandle=" + createHandle + ",errorCode=" + errorCode);

    }

    @Override
    public void onJoinedGroup(int createHandle, String groupId, String invitedUserId, String inviteCode) {
        TLog.i(TAG, "WalkieTalkieCallback: onJoinedGroup,groupId:" + groupId + ",createHandle:" + createHandle + ",invitedUserId:" + invitedUserId + ", inviteCode: " + inviteCode);
    }

    @Override
    public void onRemovedFromGroup(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onRemovedFromGroup" + " groupId:" + groupId);
        WalkieTalkieCallback.groupId = groupId;
    }

    @Override
    public void onGroupMetaChanged(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onGroupMetaChanged" + " groupId:" + groupId);
        WalkieTalkieCallback.groupId = groupId;
    }

    @Override
    public void onGroupMemberChanged(String groupId, HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leaveMembers) {
        TLog.d(TAG, String.format("onGroupMemberChanged: groupId=[%s], joinMembers=[%s], leaveMembers=[%s]", groupId, joinMembers, leaveMembers));
    }

    @Override
    public void onGroupOnlineStateChanged(String groupId, HashSet<GroupMemberInfo> onlineMembers, HashSet<GroupMemberInfo> offlineMembers) {
        TLog.d(TAG, String.format("onGroupOnlineStateChanged: groupId=[%s], onlineMembers=[%s], offlineMembers=[%s]", groupId, onlineMembers, offlineMembers));
    }

    @Override
    public void onGroupNameChanged(String groupId, String groupName) {
        TLog.d(TAG, String.format("onGroupNameChanged: groupId=[%s], groupName=[%s]", groupId, groupName));
    }

    @Override
    public void onBeginTalk(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onBeginTalk");
    }

    @Override
    public void onEndTalk(String groupId, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onEndTalk ; code=" + code);
    }

    @Override
    public void onBeginListen(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onBeginListen" + " groupId:" + groupId);
    }

    @Override
    public void onEndListen(String groupId, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onEndListen ; code=" + code);
    }

    @Override
    public void onGroupMessageAppend(String groupId, long lastIndex) {
        TLog.i(TAG, "WalkieTalkieCallback: onGroupMessageAppend" + " groupId:" + groupId + " lastIndex:" + lastIndex);
        WalkieTalkieCallback.lastMessageIndex = (int) lastIndex;
    }

    @Override
    public void onJoinGroupFailed(String groupId, int errorCode) {
        TLog.i(TAG, "WalkieTalkieCallback: onJoinGroupFailed ");
    }

    @Override
    public void onBeginPlaybackSound(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onBeginPlaybackSound ");
    }

    @Override
    public void onEndPlaybackSound(String groupId, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onEndPlaybackSound ; code=" + code);
    }

    @Override
    public void onBeginPlayLocalSound(String filename) {

    }

    @Override
    public void onEndPlayLocalSound(String filename, int code) {

    }

    @Override
    public void onSentMessage(String groupId, long messageIndex, int code) {
        // Unlike the other log calls, this one passes a format string and its arguments to TLog.i.
        TLog.i(TAG, "WalkieTalkieCallback: onSentMessage() groupId = [%s],messageIndex = [%s],code=[%s]", groupId, messageIndex, code);
    }

    @Override
    public void onDownloadMessage(String groupId, long messageIndex, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onDownloadMessage() groupId = [%s],messageIndex =[%s],code = [%s] ", groupId, messageIndex, code);
    }

    @Override
    public void onEndAsyncSound(String groupId, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onEndAsyncSound ; " + ",code=" + code);
    }

    @Override
    public void onBeginAsyncSound(String groupId) {
        TLog.i(TAG, "WalkieTalkieCallback: onBeginAsyncSound ,groupId=" + groupId);
    }

    @Override
    public void onEndRecord(int cid, int code) {
        TLog.i(TAG, "WalkieTalkieCallback: onEndRecord ,code=" + code);
    }

    @Override
    public void onUploadLogSuccessfully() {
        TLog.i(TAG, "WalkieTalkieCallback: onUploadLogSuccessfully ");
    }

    @Override
    public void onUploadLogFailed() {
        TLog.i(TAG, "WalkieTalkieCallback: onUploadLogFailed ");
    }

    @Override
    public void onPushMessage(String msg) {
        TLog.i(TAG, "WalkieTalkieCallback: onPushMessage; msg:  " + msg);
    }

    @Override
    public void onIncomingCall(int type, int cid, String phoneNumber, boolean is_anonymous, String p2p_data) {
        TLog.i(TAG, "WalkieTalkieCallback: onIncomingCall; type=  " + type + ", cid=" + cid + ",phoneNumber=" + phoneNumber);
        // Set before listeners run, so a listener that calls isCalling sees true.
        isCalling = true;
        if (walkieTalkieNotifies != null) {
            for (IWalkieTalkieNotify n : walkieTalkieNotifies) {
                n.onIncomingCall(type, cid, phoneNumber, is_anonymous, p2p_data);
            }
        }
    }

    @Override
    public void onIncomingCallInfo(String phoneNumber) {
        TLog.i(TAG, "WalkieTalkieCallback: onIncomingCallInfo phoneNumber=" + phoneNumber);
        if (walkieTalkieNotifies != null) {
            for (IWalkieTalkieNotify n : walkieTalkieNotifies) {
                n.onIncomingCallInfo(phoneNumber);
            }
        }
    }

    @Override
    public void onCallStatusChanged(int cid, int from, int to, String param) {
        TLog.i(TAG, "WalkieTalkieCallback: onCallStatusChanged; cid:  " + cid + ", from=" + from + ", to=" + to + ",param=" + param);
        // Cleared before listeners are notified, so they already see isCalling as false during the
        // disconnect. Every status change is forwarded, whether it is a disconnect or not.
        if (to == WalkieTalkie.CALL_STATUS_DISCONNECTED) {
            isCalling = false;
        }
        if (walkieTalkieNotifies != null) {
            for (IWalkieTalkieNotify n : walkieTalkieNotifies) {
                n.onCallStatusChanged(cid, from, to, param);
            }
        }
    }

    @Override
    public void record(String path, String key, String info) {
        TLog.d(TAG, String.format("record: path=[%s], key=[%s], info=[%s]", path, key, info));
    }

    @Override
    public void record(String path, HashMap<String, Object> infoMap) {
    }


    @Override
    public void uploadVoipState(List<String> voipCallStatLst) {
    }

    @Override
    public String getUserAgent() {
        // The channel code comes from the tp_channelcode preference and is empty if it was never
        // stored. It fills the single %s, and the rest of the agent string is fixed.
        String channelCode = (String) PrefHelper.getInstance().getData("tp_channelcode", "");
        return String.format("com.daltedex.voipsdk/6999/Android/%s/samsung/SM_G9550/7.0", channelCode);
    }

}
