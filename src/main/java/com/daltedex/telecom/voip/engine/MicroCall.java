/*
 * Handles one talk call to a user at a fixed SIP domain. dialOut creates a CallWrapper if none is
 * held and dials it. The wrapper reports back through IInnerCall, where onCallState maps each SIP
 * invite state to a MicroCallState. changeState is the single place where mState changes: it
 * notifies the state callback and, on DISCONNECTED, deletes the wrapper and removes the call from
 * the Kernel. Callbacks must be set before dialOut, or early transitions go unreported.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * A micro (talk) call to one user over the "live" domain. Its SIP state is turned into
 * MicroCallState changes for its callbacks.
 */
public class MicroCall implements IKernelCall, IInnerCall {
    private static final String TAG = "MicroCall";
    /**
     * The same domain PjAccount uses for its non-dialer account.
     */
    private static final String LIVE_DOMAIN = "live.voip.example";

    private final Kernel mKernel;
    private final Account mAccount;
    private final String mUserId;
    private final String mPhone;
    /**
     * Created lazily in dialOut, swapped by replaceCallWrapper, and set to null again once the
     * call disconnects.
     */
    private CallWrapper mCall;
    /**
     * IDLE marks a call not yet dialed; onNotifyDisconnected relies on this to leave such calls
     * alone.
     */
    private MicroCallState mState = MicroCallState.IDLE;
    private MicroCallStateChangeCallbackInterface mStateCallback;
    private TalkStateChangeCallbackInterface mTalkCallback;
    private RawRequestCallbackInterface mRawRequestCallback;

    public MicroCall(Kernel kernel, Account account, String userId, String phone) {
        mKernel = kernel;
        mAccount = account;
        mUserId = userId;
        mPhone = phone;
    }

    public void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface cb) {
        mStateCallback = cb;
    }

    public void setTalkStateChangeCallback(TalkStateChangeCallbackInterface cb) {
        mTalkCallback = cb;
    }

    public void setRawRequestCallback(RawRequestCallbackInterface cb) {
        mRawRequestCallback = cb;
    }

    public void dialOut(CallOpParam prm) {
        if (mCall == null) {
            mCall = new CallWrapper(this, mAccount);
        }
        try {
            mCall.makeCall("sip:" + mUserId + "@" + LIVE_DOMAIN, prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "dialOut failed: " + e.getMessage());
            changeState(MicroCallState.DISCONNECTED, MicroCallDisconnectedState.ERROR);
        }
    }

    /**
     * The callback fires only when the state really changes, but teardown runs on every request
     * for DISCONNECTED; the null check keeps the wrapper from being deleted twice.
     */
    private void changeState(MicroCallState to, MicroCallDisconnectedState reason) {
        MicroCallState from = mState;
        mState = to;
        if (mStateCallback != null && from != to) {
            // Passes null as the call; MicroCallProxy puts itself in its place before the event
            // reaches the SDK.
            mStateCallback.onMicroCallStateChanged(null, from, to, reason);
        }
        if (to == MicroCallState.DISCONNECTED) {
            if (mCall != null) {
                mCall.delete();
                mCall = null;
            }
            // After this the Kernel no longer tracks the call, so a later dialOut on this object
            // starts with a fresh wrapper.
            mKernel.removeCall(this);
        }
    }

    /**
     * Reads the state from the wrapper rather than from prm. If mCall is already null, getInfo
     * throws, and the catch turns that into DISCONNECTED with ERROR.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
            CallInfo ci = mCall.getInfo();
            pjsip_inv_state s = ci.getState();
            // Other invite states, such as connecting, cause no state change.
            if (s == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                changeState(MicroCallState.CALLING, MicroCallDisconnectedState.NONE);
            } else if (s == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                changeState(MicroCallState.RINGING, MicroCallDisconnectedState.NONE);
            } else if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                changeState(MicroCallState.TALKING, MicroCallDisconnectedState.NONE);
            } else if (s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // A missing status code counts as 0. Worked through the chain: 408, 480 and 481
                // get their own reasons, any 2xx such as 200 becomes HANGUP, and 486 or 0 become
                // ERROR.
                int code = ci.getLastStatusCode() == null ? 0 : ci.getLastStatusCode().swigValue();
                MicroCallDisconnectedState reason = code == 408 ? MicroCallDisconnectedState.REQUEST_TIMEOUT
                        : code == 480 ? MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE
                        : code == 481 ? MicroCallDisconnectedState.CALL_NOT_EXIST
                        : code / 100 == 2 ? MicroCallDisconnectedState.HANGUP
                        : MicroCallDisconnectedState.ERROR;
                changeState(MicroCallState.DISCONNECTED, reason);
            }
        } catch (Exception e) {
            changeState(MicroCallState.DISCONNECTED, MicroCallDisconnectedState.ERROR);
        }
    }

    public void playLocalAudio(byte[] audio) {
    }

    @Override
    public String getPeerId() {
        return mUserId;
    }

    @Override
    public int getCallType() {
        // Micro calls report type 1; VideoCall reports 3.
        return 1;
    }

    @Override
    public void onNotifyConnected() {
    }

    /**
     * Only a call that is in progress is forced down with reason ERROR; idle or finished calls are
     * left unchanged.
     */
    @Override
    public void onNotifyDisconnected() {
        if (mState != MicroCallState.IDLE && mState != MicroCallState.DISCONNECTED) {
            changeState(MicroCallState.DISCONNECTED, MicroCallDisconnectedState.ERROR);
        }
    }

    @Override
    public boolean hasCallWrapper() {
        return mCall != null;
    }

    /**
     * Assigns the new wrapper without deleting the old one and without changing mState.
     */
    @Override
    public void replaceCallWrapper(CallWrapper wrapper) {
        mCall = wrapper;
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {
    }

    @Override
    public void onStreamDestroy() {
    }
}
