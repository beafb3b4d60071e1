/*
 * Runs one group's SIP call and the requests made inside it. Create, join and quit go to
 * GroupCallStateController, which gets this object as its delegate and reaches back through
 * doMakeGroupCall, doQuitGroup and the result methods. Silence, rename and add-member requests go
 * to InfoRequestSenderProxy, which also gets this object as its delegate, so the sendMessage
 * methods and result methods here are its two ends. mCall is the state these paths share: until
 * doMakeGroupCall sets it, the send methods fail or return early and the floor is refused. Results
 * leave through mOperationCallback, and media and error events through mKernelNotifyCallback.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import java.util.Locale;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.engine.CallWrapper;
import com.daltedex.telecom.voip.engine.IInnerCall;
import com.daltedex.telecom.voip.engine.Kernel;
import com.daltedex.telecom.voip.engine.groupcall.inforequest.IInfoRequestDelegate;
import com.daltedex.telecom.voip.engine.groupcall.inforequest.InfoRequestSenderProxy;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.TalkAudioJNI;
import org.pjsip.pjsua2.pjsip_status_code;

import java.util.HashSet;

/**
 * The group call of one group on the worker thread: it places and quits the group's SIP call
 * through its state controller, sends the group's information requests inside it, and reports
 * results and media events to its wrapper.
 */
class GroupCore implements IInnerCall, IGroupCallStateChangeDelegate, IInfoRequestDelegate {
    private static final String TAG = "GroupCore";

    private final Kernel mKernel;
    private final Account mAccount;
    private final IGroupOperationCallbackForInternal mOperationCallback;
    private final IGroupKernelNotifyCallbackForInternal mKernelNotifyCallback;
    private final GroupCallStateController mStateController;
    private final GroupCallInfoHelper mInfoHelper;
    private final GroupMessageSender mMessageSender = new GroupMessageSender();
    private final InfoRequestSenderProxy mInfoRequestSender;
    /**
     * Null until doMakeGroupCall runs. doQuitGroup and sendRawRequest return early while it is
     * null, each sendMessage method fails with retCode 1, and applyGroupTalk refuses the floor.
     */
    private CallWrapper mCall;
    /**
     * Only changeTalkState writes this field, so each report carries the state it replaced.
     */
    private MicroCallTalkState mTalkState = MicroCallTalkState.IDLE;
    /**
     * The three audio fields are set together by updateAudioParam.
     */
    private long mSsrc;
    private PjMediaCodecInfo mCodec;
    private String mFec;

    GroupCore(Kernel kernel, Account account, String groupId, IGroupOperationCallbackForInternal operationCallback,
              IGroupKernelNotifyCallbackForInternal kernelNotifyCallback) {
        mKernel = kernel;
        mAccount = account;
        mOperationCallback = operationCallback;
        mKernelNotifyCallback = kernelNotifyCallback;
        // The controller calls back into this object through IGroupCallStateChangeDelegate.
        mStateController = new GroupCallStateController(groupId, this);
        mInfoHelper = new GroupCallInfoHelper(groupId);
        // The proxy calls back into this object through IInfoRequestDelegate, the sendMessage and
        // result methods below.
        mInfoRequestSender = new InfoRequestSenderProxy(this);
    }

    /**
     * Overwrites all three audio fields at once.
     */
    void updateAudioParam(String groupId, long ssrc, PjMediaCodecInfo codec, String fec) {
        mSsrc = ssrc;
        mCodec = codec;
        mFec = fec;
    }

    /**
     * Only passes the event to the controller. The SIP call object is created in doMakeGroupCall,
     * when the controller calls it.
     */
    void makeGroupCall(int operationId, HashSet<String> participants, int type) {
        mStateController.eventCreateGroup(operationId, participants, type);
    }

    void joinGroup(int operationId, String groupId) {
        mStateController.eventJoinGroup(operationId, groupId);
    }

    void quitGroup() {
        mStateController.eventQuitGroup();
    }

    /**
     * These three requests go through the info-request proxy rather than straight to the call, so
     * each request id stays tied to its parameters until its result comes back.
     */
    void setSilent(boolean isSilent) {
        mInfoRequestSender.sendSetSilent(isSilent);
    }

    void addGroupMember(int operationId, HashSet<String> memberIds) {
        mInfoRequestSender.sendAddGroupMember(operationId, memberIds);
    }

    void setGroupName(int operationId, String groupName) {
        mInfoRequestSender.sendSetGroupName(operationId, groupName);
    }

    /**
     * Stores the new state before reporting the change. The talker is named only when the new
     * state is TALKING: it is this user's name, or "" when the kernel has no user info. For
     * example, going from APPLYING to TALKING reports (APPLYING, TALKING, GRANTED, name).
     */
    private void changeTalkState(MicroCallTalkState to, TalkResponseState response) {
        MicroCallTalkState from = mTalkState;
        mTalkState = to;
        String me = mKernel.getUserInfo() == null ? "" : mKernel.getUserInfo().getUserName();
        mOperationCallback.onTalkStateChange(from, to, response, to == MicroCallTalkState.TALKING ? me : null);
    }

    /**
     * Only the local state changes to APPLYING, with response NONE; nothing is sent to the
     * network.
     */
    void preAcquireGroupTalk() {
        changeTalkState(MicroCallTalkState.APPLYING, TalkResponseState.NONE);
    }

    /** The floor is granted while this member is in the group call, refused otherwise. */
    void applyGroupTalk() {
        // isActive is checked as well, so a call object that exists but is not active is REJECTED
        // and the state goes back to IDLE.
        if (mCall != null && mCall.isActive()) {
            changeTalkState(MicroCallTalkState.TALKING, TalkResponseState.GRANTED);
        } else {
            changeTalkState(MicroCallTalkState.IDLE, TalkResponseState.REJECTED);
        }
    }

    void releaseGroupTalk() {
        // The state always goes back to IDLE, whatever state it was in.
        changeTalkState(MicroCallTalkState.IDLE, TalkResponseState.RELEASED);
    }

    /**
     * Sends content as a SIP INFO inside the group call. Before the call exists, nothing is sent.
     */
    void sendRawRequest(RawRequestType type, String content) {
        if (mCall == null) {
            return;
        }
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod("INFO");
        // The schema is type.toString() lowercased with Locale.ROOT, so the header does not change
        // with the device language. For example, a type printing as FOO gives
        // application/json;schema=foo.
        prm.getTxOption().setContentType("application/json;schema=" + type.toString().toLowerCase(Locale.ROOT));
        prm.getTxOption().setMsgBody(content);
        try {
            // A send failure is only logged; the caller gets no result either way.
            mCall.sendRequestUseAccRoute(prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    void playLocalAudio(byte[] soundStream) {
        // Does not use mCall, so this works even before a call exists.
        TalkAudioJNI.startPlay(soundStream, 0);
    }

    // IGroupCallStateChangeDelegate

    @Override
    public void doMakeGroupCall(String uri, HashSet<String> participants, int type) {
        // Each call to this method replaces mCall with a new wrapper bound to this core, so the
        // new call's events arrive at the IInnerCall methods below.
        mCall = new CallWrapper(this, mAccount);
        mMessageSender.sendMessageInvite(mCall, uri, "", participants, type);
    }

    @Override
    public void doQuitGroup() {
        if (mCall == null) {
            return;
        }
        CallOpParam prm = new CallOpParam();
        // Hangs up with SIP status 603 Decline.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        try {
            mCall.hangup(prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
        // Runs even when hangup throws, because that exception is caught above.
        mInfoHelper.onQuitGroup();
    }

    @Override
    public int getKernelStatus() {
        return mKernel.getStatus();
    }

    @Override
    public void onCreateNewGroupResult(int operationId, int retCode, String groupId) {
        // The info helper stores the group only on success (retCode 0) and only while a call
        // exists; the result is passed on in every case.
        if (retCode == 0 && mCall != null) {
            mInfoHelper.onCreateNewGroup(groupId, mCall);
        }
        mOperationCallback.onCreateGroupResult(operationId, retCode, groupId);
    }

    @Override
    public void onQuitGroupResult(int retCode) {
        mOperationCallback.onQuitGroupResult(retCode);
    }

    // IInfoRequestDelegate

    @Override
    public void sendMessageSetSilent(int requestId, boolean isSilent) {
        if (mCall == null) {
            // With no call, the failure goes straight to the result method with retCode 1, without
            // going through the proxy.
            onSetSilentResult(1, isSilent);
            return;
        }
        mMessageSender.sendMessageSetSilent(mCall, requestId, isSilent);
        // Code 0 is reported as soon as the message is handed to the sender, not on any reply. The
        // proxy gets the request id back and pairs it with the parameters it was sent with.
        mInfoRequestSender.onInfoRequestResult(requestId, 0);
    }

    @Override
    public void sendMessageSetGroupName(int requestId, String groupName) {
        if (mCall == null) {
            // Without a call, retCode 1 is reported at once, as in sendMessageSetSilent.
            onSetGroupNameResult(requestId, 1, groupName);
            return;
        }
        mMessageSender.sendMessageSetGroupName(mCall, requestId, groupName);
        // Success is reported right after handing the message over, as in sendMessageSetSilent.
        mInfoRequestSender.onInfoRequestResult(requestId, 0);
    }

    @Override
    public void sendMessageAddMember(int requestId, HashSet<String> memberIds) {
        if (mCall == null) {
            // Without a call, retCode 1 is reported at once.
            onAddGroupMemberResult(requestId, 1, memberIds);
            return;
        }
        mMessageSender.sendMessageAddMember(mCall, requestId, memberIds);
        mInfoRequestSender.onInfoRequestResult(requestId, 0);
    }

    @Override
    public void onSetSilentResult(int retCode, boolean isSilent) {
        mOperationCallback.onSetSilentResult(retCode, isSilent);
    }

    @Override
    public void onSetGroupNameResult(int requestId, int retCode, String groupName) {
        mOperationCallback.onSetGroupNameResult(requestId, retCode, groupName);
    }

    @Override
    public void onAddGroupMemberResult(int requestId, int retCode, HashSet<String> memberIds) {
        mOperationCallback.onAddGroupMemberResult(requestId, retCode, memberIds);
    }

    // IInnerCall

    @Override
    public void onCallState(OnCallStateParam prm) {
        // mCall is passed with the state change so the controller knows which call object the
        // change belongs to.
        mStateController.eventReceiveCallStateChange(mCall, prm);
    }

    /**
     * The media-state, send-record, third-party-video, talk-state, recycle and stream-destroy
     * callbacks do nothing in this class.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
        // A recording made on this side is reported as this user's own (isMine true). Its start
        // time is the current time and roomId and sentenceId are 0; the flags are passed as
        // isUnread false and isGoodQuality true.
        String me = mKernel.getUserInfo() == null ? "" : mKernel.getUserInfo().getUserName();
        mKernelNotifyCallback.onRecordSoundCallback(me, prm.getAudioBuf(), System.currentTimeMillis(),
                prm.getDuration(), false, true, 0, 0, true);
    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
        // Passes the library's category, code and sub-code on unchanged.
        mKernelNotifyCallback.onErrorReport(prm.getCategory(), prm.getCode(), prm.getSubCode());
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
        // notifyWhenBusy is false on this path.
        mKernelNotifyCallback.onNotifyTalker(prm.getTalker(), prm.getRoomId(), prm.getSentenceId(), false);
    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {
    }

    @Override
    public void onStreamDestroy() {
    }
}
