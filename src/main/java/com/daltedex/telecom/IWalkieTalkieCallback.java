/*
 * Declares the asynchronous events a Walkie-Talkie client receives, together with a user-agent
 * query and hooks for logging, records and voip statistics. Most sound events come in begin and
 * end pairs keyed by group id, where the end call carries an int error flag. Other callbacks
 * report calls, group changes, message transfer, recording, group creation and joining. The int
 * constants are status and failure codes declared beside these methods.
 */
package com.daltedex.telecom;

import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A series of asynchronous callback events for Walkie-Talkie.
 */
public interface IWalkieTalkieCallback {

    /**
     * Success is 0 and failures are negative. SENT_SUCCESS and SENT_FAILED reuse 0 and -1, so a
     * bare value cannot tell the download and send codes apart.
     */
    int DOWNLOAD_SUCCESS = 0;
    int DOWNLOAD_FAILED = -1;
    int DOWNLOAD_EXPIRED = -2;

    /**
     * Join codes run from 1 to 6, and none of them equals 0 or any of the negative codes above.
     */
    int JOIN_GROUP_ERROR_FAILED = 1;
    int JOIN_GROUP_ERROR_TIMEOUT = 2;
    int JOIN_GROUP_CANCELLED = 3;
    int JOIN_GROUP_PENDING_QUIT = 4;
    int JOIN_GROUP_ERROR_OVERCROWDED = 5;
    int JOIN_GROUP_ERROR_BAD_INVITE_CODE = 6;

    int SENT_SUCCESS = 0;
    int SENT_FAILED = -1;

    String getUserAgent();

    void onInitializeFailed();

    void onSuccessfullyInitialized();

    void onIncomingCallInfo(String callInfo);

    void onIncomingCall(int callType, int cid, String number, boolean anonymous,
                        String options);

    void onCallStatusChanged(int cid, int from, int to, String json);

    void onGroupOnlineStateChanged(String groupId, HashSet<GroupMemberInfo> onlineList, HashSet<GroupMemberInfo> offlineList);

    void onBeginPlaybackSound(String groupId);
    void onEndPlaybackSound(String groupId, int hasError);

    void onBeginTalk(String groupId);
    void onEndTalk(String groupId, int hasError);

    void onBeginListen(String groupId);
    void onEndListen(String groupId, int hasError);

    void onBeginPlayLocalSound(String groupId);
    void onEndPlayLocalSound(String groupId, int hasError);

    void onBeginAsyncSound(String groupId);
    void onEndAsyncSound(String groupId, int hasError);

    void onDownloadMessage(String groupId, long msgId, int status);

    void onSentMessage(String groupId, long internalId, int status);

    void onEndRecord(int status, int errorCode);

    void onCreateGroupFailed(int createHandle, int errorCode);

    void onUploadLogSuccessfully();
    void onUploadLogFailed();

    void onRemovedFromGroup(String groupId);

    void onGroupNameChanged(String groupId, String groupName);

    void onGroupMessageAppend(String groupId, long messageIndex);

    void onGroupMemberChanged(String groupId, HashSet<GroupMemberInfo> joinMembers, HashSet<GroupMemberInfo> leftMembers);

    void onGroupMetaChanged(String userId);

    void onJoinedGroup(int createHandle, String groupId, String groupName, String inviteCode);

    void onJoinGroupFailed(String inviteCode, int failReason);

    void record(String name, String content, String key);
    void record(String name, HashMap<String, Object> details);
    void onPushMessage(String msg);
    void onUnregister();

    void uploadVoipState(List<String> voipCallStats);
}
