/*
 * Tracks one group call through a small status machine (empty, calling, member, quit, deinit) and
 * reports outcomes to the delegate. Client events (create, join, quit, recovery, deinit) and SIP
 * call-state callbacks all feed changeGroupState. That method records the new status and,
 * depending on the previous one, reports either a create result tagged with the pending operation
 * id or a quit result. Create and join start the outgoing call only from the empty status. Since
 * only the constructor sets that status, each controller allows at most one such attempt.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.engine.CallWrapper;
import com.daltedex.telecom.voip.engine.Kernel;

import java.util.HashSet;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 *      控制状态转换
 **/
class GroupCallStateController {
    private static final String TAG = "GroupCallStateController";

    /**
     * Regex that splits a contact on the scheme prefix, the transport parameter and the closing
     * bracket. For example "<sip:abc@host;transport=tcp>" splits into "", "abc@host" and "tcp", so
     * index 1 holds the group id.
     */
    private static final String GROUP_ID_SPLITTER = "<sip:|<sips:|;transport=|>";

    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_CALLING = 1;
    private static final int STATUS_MEMBER = 2;
    private static final int STATUS_QUIT = 3;
    private static final int STATUS_DEINIT = 4;

    private int mGroupStatus = STATUS_EMPTY;
    private String mGroupId = "";
    /**
     * -1 means no create or join is awaiting its result. onCreateNewGroupCompleted resets it after
     * reporting.
     */
    private int mPendingCreateOperationId = -1;
    private final IGroupCallStateChangeDelegate mStateChangeDelegate;

    GroupCallStateController(String groupId, IGroupCallStateChangeDelegate stateChangeDelegate) {
        mGroupId = groupId;
        // A known group id means the call is taken as already joined, so create and join are
        // refused for it.
        mGroupStatus = TextUtils.isEmpty(groupId) ? STATUS_EMPTY : STATUS_MEMBER;
        mStateChangeDelegate = stateChangeDelegate;
    }

    void eventCreateGroup(int operationId, HashSet<String> participants, int type) {
        if (!checkStatusBeforeMakeCall()) {
            notifyClientError(operationId);
        } else {
            // Stored before the state change so that the result reported on leaving CALLING
            // carries this operation id.
            mPendingCreateOperationId = operationId;
            changeGroupState(STATUS_CALLING, MicroCallDisconnectedState.NONE);
            mStateChangeDelegate.doMakeGroupCall(GroupUtils.formatInviteUri(),
                    participants, type);
        }
    }

    void eventJoinGroup(int operationId, String groupId) {
        if (!checkStatusBeforeMakeCall()) {
            notifyClientError(operationId);
        } else {
            mPendingCreateOperationId = operationId;
            // Set before the call so that the contact-based parse in onCallStateChanged is skipped
            // and the join result reports this id.
            mGroupId = groupId;
            changeGroupState(STATUS_CALLING, MicroCallDisconnectedState.NONE);
            mStateChangeDelegate.doMakeGroupCall(GroupUtils.formatGroupUriById(groupId), null, -1);
        }
    }

    /**
     * Passes only when status is EMPTY, kernel status is Kernel.STATUS_IDLE and no create is
     * pending. A busy kernel also moves EMPTY to QUIT; the failure is reported by the caller
     * through notifyClientError.
     */
    private boolean checkStatusBeforeMakeCall() {
        boolean passCheck = false;
        if (mGroupStatus != STATUS_EMPTY) {
            TLog.e(TAG, String.format("checkStatusBeforeMakeCall: invalid groupStatus=[%d], return!!!", mGroupStatus));
        } else if (mStateChangeDelegate.getKernelStatus() != Kernel.STATUS_IDLE) {
            TLog.e(TAG, "checkStatusBeforeMakeCall: kernel is not in IDLE status, return!!!");
            mGroupStatus = STATUS_QUIT;
        } else if (mPendingCreateOperationId != -1) {
            TLog.e(TAG, String.format("checkStatusBeforeMakeCall: mPendingCreateOperationId=[%d], return!!!",
                    mPendingCreateOperationId));
        } else {
            passCheck = true;
        }
        return passCheck;
    }

    private void notifyClientError(int operationId) {
        // Reports failure code 1 directly without touching the pending operation id, so an attempt
        // already running keeps its own id.
        mStateChangeDelegate.onCreateNewGroupResult(operationId,
                1, mGroupId);
    }

    void eventRecoveryCall() {
        TLog.d(TAG, String.format("eventRecoveryCall: mGroupStatus=[%d]", mGroupStatus));
        // Moving CALLING to MEMBER here would report the pending create as successful before the
        // call is confirmed, so that case is skipped.
        if (mGroupStatus == STATUS_CALLING) {
            TLog.d(TAG, "eventRecoveryCall: unexpected status, return!!!");
            return;
        }
        changeGroupState(STATUS_MEMBER, MicroCallDisconnectedState.NONE);
    }

    void eventDeinitCall() {
        TLog.d(TAG, String.format("eventDeinitCall: mGroupStatus=[%d]", mGroupStatus));
        // From MEMBER this reports quit result 1, and from CALLING a failed create. From QUIT or
        // EMPTY nothing is reported.
        changeGroupState(STATUS_DEINIT, MicroCallDisconnectedState.NONE);
    }

    void eventQuitGroup() {
        TLog.d(TAG, String.format("eventQuitGroup: mGroupStatus=[%d]", mGroupStatus));
        if (mGroupStatus == STATUS_QUIT || mGroupStatus == STATUS_DEINIT){
            TLog.d(TAG, "eventQuitGroup: ignore ");
            return;
        }
        // The status changes before doQuitGroup, so the resulting disconnect callback finds QUIT
        // already set and causes no second report.
        changeGroupState(STATUS_QUIT, MicroCallDisconnectedState.HANGUP);
        mStateChangeDelegate.doQuitGroup();
    }

    void eventSyncDismissedGroup() {
        // Unlike eventQuitGroup, this still runs from DEINIT, and it tags the move with
        // CALL_NOT_EXIST.
        if (mGroupStatus == STATUS_QUIT) return;
        changeGroupState(STATUS_QUIT, MicroCallDisconnectedState.CALL_NOT_EXIST);
        mStateChangeDelegate.doQuitGroup();
    }

    void eventReceiveCallStateChange(CallWrapper call, OnCallStateParam param) {
        try {
            // After quitting, a call that is still not disconnected is hung up without any status
            // change. Its later disconnected callback falls through and is ignored as a
            // QUIT-to-QUIT move.
            if (mGroupStatus == STATUS_QUIT && call.getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // already quit: hang up the remaining call
                call.hangup(new CallOpParam());
            } else {
                onCallStateChanged(call, param);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    private String parseGroupId(OnCallStateParam param) {
        String groupId = "";
        String[] slices = param.getContact().split(GROUP_ID_SPLITTER);
        // A contact with no splitter match gives a single slice, and the group id stays empty.
        if (slices.length >= 2) {
            groupId = slices[1];
        }
        return groupId;
    }

    private void onCallStateChanged(CallWrapper call, OnCallStateParam param) {
        CallInfo callInfo = getCallInfo(call);
        if (callInfo == null) return;
        MicroCallDisconnectedState disconnectedState = MicroCallDisconnectedState.NONE;
        pjsip_inv_state callInfoState = callInfo.getState();
        TLog.d(TAG, String.format("onCallStateChanged: callInfoState=[%s]", callInfoState.toString()));
        TLog.d(TAG, String.format("onCallStateChanged: callStateParam.getContact()=[%s], mGroupId=[%s]",
                param.getContact(), mGroupId));
        // The group id is taken from the contact only when none is known yet from the constructor
        // or a join.
        if (!TextUtils.isEmpty(param.getContact()) && TextUtils.isEmpty(mGroupId)) {
            mGroupId = parseGroupId(param);
        }
        if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            // A confirmed call without a known group id leaves the status unchanged, so no create
            // result is reported yet.
            if (!TextUtils.isEmpty(mGroupId)) {
                changeGroupState(STATUS_MEMBER, disconnectedState);
            }
        } else if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || callInfoState == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            disconnectedState = getDisconnectedState(callInfo.getLastStatusCode(), callInfo.getLastReason());
            changeGroupState(STATUS_QUIT, disconnectedState);
        } else if (callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CALLING
                || callInfoState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                || callInfoState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            // From MEMBER, a return to a calling state reports quit result 1 through
            // changeGroupState.
            changeGroupState(STATUS_CALLING, disconnectedState);
        }
    }

    private static CallInfo getCallInfo(CallWrapper call) {
        CallInfo callInfo = null;
        try {
            callInfo = call.getInfo();
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
        return callInfo;
    }

    /**
     * Specific codes are checked before the 5xx fallback. For example, 500 with reason "too many
     * member" in any letter case gives SERVER_NOT_ALLOWED. A 500 with any other reason, or a 503,
     * gives ERROR, because 500/100 and 503/100 are both 5.
     */
    private static MicroCallDisconnectedState getDisconnectedState(pjsip_status_code lastStatusCode, String lastReason) {
        MicroCallDisconnectedState disconnectedState = MicroCallDisconnectedState.NONE;
        if (lastStatusCode == pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST) {
            disconnectedState = MicroCallDisconnectedState.CALL_NOT_EXIST;
        } else if (lastStatusCode == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT) {
            disconnectedState = MicroCallDisconnectedState.REQUEST_TIMEOUT;
        } else if (lastStatusCode == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE) {
            disconnectedState = MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE;
        } else if (lastStatusCode == pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR && "Too Many Member".equalsIgnoreCase(lastReason)) {
            disconnectedState = MicroCallDisconnectedState.SERVER_NOT_ALLOWED;
        } else if (lastStatusCode.swigValue() / 100 == 5) {
            disconnectedState = MicroCallDisconnectedState.ERROR;
        } else {
            TLog.d(TAG, String.format("getDisconnectedState: last status code is %d", lastStatusCode.swigValue()));
        }
        return disconnectedState;
    }

    private void changeGroupState(int curStatus, MicroCallDisconnectedState disconnectedState) {
        // Dropping repeated statuses stops a result from being reported twice, for example on a
        // second confirmed callback.
        if (curStatus == mGroupStatus) {
            TLog.w(TAG, String.format("changeGroupState: ignore transit between same status, status=[%d]", curStatus));
            return;
        }
        TLog.d(TAG, String.format("changeGroupState: status=[%d->%d], disconnectedState=[%s], mGroupId=[%s]",
                mGroupStatus, curStatus, disconnectedState, mGroupId));
        int prevStatus = mGroupStatus;
        mGroupStatus = curStatus;
        // result codes: 0 success, 1 failure, 5 server not allowed
        if (prevStatus == STATUS_EMPTY && curStatus == STATUS_QUIT) {
            int retCode = 1;
            if (disconnectedState == MicroCallDisconnectedState.SERVER_NOT_ALLOWED) {
                retCode = 5;
            }
            onCreateNewGroupCompleted(retCode, null);
        } else if (prevStatus == STATUS_CALLING) {
            // Only CALLING to MEMBER counts as success. QUIT or DEINIT from CALLING report 1 with
            // the current group id.
            int retCode = curStatus == STATUS_MEMBER ? 0 : 1;
            onCreateNewGroupCompleted(retCode, mGroupId);
        } else if (prevStatus == STATUS_MEMBER) {
            int quitResult = curStatus == STATUS_QUIT ? 0 : 1;
            mStateChangeDelegate.onQuitGroupResult(quitResult);
        }
    }

    private void onCreateNewGroupCompleted(int retCode, String groupId) {
        // Resetting afterwards lets checkStatusBeforeMakeCall pass its pending-operation check
        // again.
        mStateChangeDelegate.onCreateNewGroupResult(mPendingCreateOperationId, retCode, groupId);
        mPendingCreateOperationId = -1;
    }
}
