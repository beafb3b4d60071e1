/*
 * Drives a single pjsua2 SIP call through its life: dialing out with custom SIP headers, ringing
 * and answering incoming calls, sending hangups, recording audio, and playing DTMF tones. The
 * pjsua2 callbacks onCallState and onCallMediaState feed onInvStateChanged, which updates
 * mCallState and oldCallState and the kernel's VoipCallStat, then reports each transition to the
 * kernel as JSON. The kernel also runs two timers for this call: a response check 7 s after the
 * CALLING state, and a no-RTP poll every 10 s once the call is confirmed. Disconnect paths
 * normally end in close(), which frees the tone generator and the call and removes the call from
 * the kernel, with a CallbackInfo when isCallBack is set.
 */
package com.daltedex.telecom.voip.engine;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefHelper;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.VoipConstant;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.ToneDigit;
import org.pjsip.pjsua2.ToneDigitVector;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_event_id_e;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * One pjsua2 SIP call. mCallFrom is CALL_FROM_SELF when created for dialing out and
 * CALL_FROM_PEER when created for an incoming call id. pjsip invite states are mapped to
 * CALL_STATUS_* values and reported through Kernel.onCallStateChange as JSON with code, reason,
 * mode and, where known, call_id, error_code and extra_param.
 */
public class FreeCall implements IKernelCall, IInnerCall {

    private static final String TAG = "FreeCall";
    /**
     * Name of the SIP header that carries the kernel's invite header text, tagged "direct" or
     * "back".
     */
    protected static final String ENV_HEADER_NAME = "X-DalteDex-Client-Env";
    public static final String OPTIONS_HEADER_NAME = "X-DalteDex-Options"; // header name for call's extra options.
    private static final String X_TIME_BONUS_HEADER = "x-time-bonus";// header name for the time bonus.
    private static final String HANGUP_HEADER_NAME = "X-DalteDex-Hangup";
    private static final String C2PC2C_HEADER_NAME = "X-DalteDex-Invite";
    private static final String CALLBACK_HEADER_NAME = "X-Callback-URL";
    private static final String APPKEY_HEADER_NAME = "X-User-Properties";
    private static final String LimitTime_HEADER_NAME = "X-Max-Call-Len";
    private static final String PRVDATA_HEADER_NAME = "X-Prv-Data";
    public static final String CALL_HEADER_NAME = "X-DalteDex-Call";

    /**
     * Default target for inviteUri when no domain is given; the number replaces the %s.
     */
    public static final String SIP_INV_FORMAT = "%s@phone.voip.example";

    /**
     * callCategory values for makeCall; CALL_BACK becomes "mode" 1 in reported JSON, and any other
     * value is treated as callback by doMakeCall.
     */
    public static final int CALL_DIRECT = 0;
    public static final int CALL_BACK = 1;

    /**
     * Tags passed to Kernel.makeInviteHeader for the two call categories.
     */
    public static final String CALL_DIRECT_STR = "direct";
    public static final String CALL_BACK_STR = "back";

    /**
     * These strings match pjsip_inv_state.toString(), so onInvStateChanged can switch on the state
     * name and remember it in oldPjSipState.
     */
    public static final String PJSIP_INV_STATE_NULL = "PJSIP_INV_STATE_NULL";
    public static final String PJSIP_INV_STATE_CALLING = "PJSIP_INV_STATE_CALLING";
    public static final String PJSIP_INV_STATE_INCOMING = "PJSIP_INV_STATE_INCOMING";
    public static final String PJSIP_INV_STATE_EARLY = "PJSIP_INV_STATE_EARLY";
    public static final String PJSIP_INV_STATE_CONNECTING = "PJSIP_INV_STATE_CONNECTING";
    public static final String PJSIP_INV_STATE_CONFIRMED = "PJSIP_INV_STATE_CONFIRMED";
    public static final String PJSIP_INV_STATE_DISCONNECTED = "PJSIP_INV_STATE_DISCONNECTED";

    /**
     * Header that carries the account's edge address on outgoing invites.
     */
    protected static final String RTP_HEADER_NAME = "X-audio-select";
    /**
     * Local call states, sent as the old and new state in every onCallStateChange report; they
     * only move forward to DISCONNECTED.
     */
    public static final int CALL_STATUS_IDLE = 1;
    public static final int CALL_STATUS_CALLING =  2;
    public static final int CALL_STATUS_RINGING =  3;
    public static final int CALL_STATUS_TALKING =  4;
    public static final int CALL_STATUS_DISCONNECTED = 5;

    /**
     * Delays in milliseconds passed to Kernel.scheduleRunnable: the no-RTP poll period and the
     * wait for an invite response.
     */
    public static final int CHECK_NO_RTP_INTERVAL = 10000;
    public static final int CHECK_CALL_RESPONSE_INTERVAL = 7000;

    protected final Kernel mKernel;
    protected final Account mAccount;
    /**
     * Set to null by close(); methods that use it after close either check for null or catch the
     * exception.
     */
    protected CallWrapper mCall;
    /**
     * Created on the first active audio media state and freed in close().
     */
    protected ToneGenerator mToneGen;
    protected Context mCtx;
    /**
     * Local call id set by setCid; it is also stored as the wrapper's external id, which
     * onInvStateChanged uses for its reports.
     */
    protected int cid;
    protected String mCalleeNum;
    protected long callStartTime;
    private String mCallerNum;
    /**
     * RTCP packet count received at the last no-RTP check; -1 means polling has not sampled yet.
     */
    protected long lastMediaRxPkt = -1;
    /**
     * True while the call is a callback; close() reads it to decide whether to pass a
     * CallbackInfo, so paths clear it before close() unless a callback is wanted.
     */
    protected boolean isCallBack;
    /**
     * Set once the last reason shows "Switching to C2P" or "Session Progress"; it picks error code
     * 1005 over 1004 on no-RTP and is reset only in close().
     */
    protected boolean isC2P = false;
    /**
     * Set by doMakeCall when the sound device fails, read and cleared by makeCall to choose error
     * code 1018.
     */
    protected boolean isSoundDevFault = false;
    /**
     * Makes the first-confirm work in setStreamPostkidAddr run once per call.
     */
    private boolean firstConfirm = true;
    /**
     * WalkieTalkie.CALL_FROM_SELF or CALL_FROM_PEER, fixed by the constructor used.
     */
    private int mCallFrom = -1;

    public static final String C2P2C2C_FORMAT = "c2ptoc2c=%d";

    /**
     * Current local state; every report passes it or oldCallState as the from-state.
     */
    protected int mCallState = CALL_STATUS_IDLE;//初始化为 idle 状态
    private boolean mRequestDelete = false;
    private AudioMediaRecorder mRecorder;

    /**
     * Tracks whether startRecord succeeded; stopRecord clears it.
     */
    private boolean mIsRecording;

    /**
     * Incoming call: wraps an existing pjsua2 call id, takes the local number from the
     * "phone_number" preference as callee, and reads the caller from the remote contact.
     */
    public FreeCall(Context context, Account account, Kernel kernel, int callID) {
        mCtx = context;
        mKernel = kernel;
        mAccount = account;
        mCall = new CallWrapper(this,account, callID);

        mCalleeNum = PrefEssentialUtil.getKeyString("phone_number", "");
        mCallerNum = getPhoneNumber();
        mCallFrom = WalkieTalkie.CALL_FROM_PEER;
        LogUtil.d(TAG, "FreeCall,CALL_FROM_PEER");
    }

    /**
     * Outgoing call: builds a CallWrapper with no call id yet, which mCall.makeCall later dials.
     */
    public FreeCall(Context context, Account account, Kernel kernel, String callee, String caller, boolean isPSTNTell2PSTNCall) {
        mCtx = context;
        mKernel = kernel;
        mAccount = account;
        mCallerNum = caller;
        mCalleeNum = callee;
        mCall = new CallWrapper(this,account);
        mCallFrom = WalkieTalkie.CALL_FROM_SELF;
        LogUtil.d(TAG, "FreeCall,CALL_FROM_SELF");
    }

    public CallWrapper getCall() {
        return mCall;
    }

    public int getCallStatus() {
        return mCallState;
    }

    public boolean isCallBack() {
        return isCallBack;
    }

    /**
     * Returns the text between "sip:" and the last '@' of the remote contact, so
     * "<sip:+1234@host>" gives "+1234"; returns "" when there is no call, getInfo fails, or
     * nothing matches.
     */
    public String getPhoneNumber() {
        String incomingNumber = "";
        if (mCall == null) {
            return incomingNumber;
        }
        CallInfo callInfo = null;
        try {
            callInfo = mCall.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(callInfo == null){
            return incomingNumber;
        }
        // The group is greedy, so with more than one '@' it runs up to the last one.
        Pattern p = Pattern.compile("sip:(.*)@");
        Matcher m = p.matcher(callInfo.getRemoteContact());
        if (m.find()) {
            incomingNumber = m.group(1);
        }
        LogUtil.d(TAG, "real incomingNum: " + incomingNumber);
        return incomingNumber;
    }


    /**
     * Returns null when there is no call or getInfo throws.
     */
    public String getCallId() {
        String callId = null;
        if (mCall != null) {
            try{
                CallInfo callInfo = mCall.getInfo();
                if (callInfo != null)
                    callId = callInfo.getCallIdString();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return callId;
    }

    public String getCallerNum(){
        return mCallerNum;
    }

    public String getCalleeNum(){
        return mCalleeNum;
    }

    public int getCallCategory(){
        return mCallFrom;
    }

    @Override
    public int getCallType() {
        return WalkieTalkie.FREE_CALL;
    }

    /**
     * The external id is stored on the wrapper so state reports from onInvStateChanged carry the
     * same cid.
     */
    public void setCid(int id) {
        this.cid = id;
        mCall.setExternalId(id);
    }

    public int getCid() {
        return cid;
    }

    /**
     * Once the invite is early, connecting or confirmed and the first media is active or on remote
     * hold, it wires the audio bridge: tone generator to call, microphone to call, call to
     * speaker. A disconnected state closes the call, and any exception goes to
     * onCallUnknownException, which reports a 1012 disconnect.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            if (mCall != null) {
                CallInfo ci = mCall.getInfo();
                LogUtil.d(TAG, "FreeCall,onCallMediaState state:" + ci.getState().toString());
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ||
                    ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY     ||
                    ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    CallMediaInfoVector cmiv = ci.getMedia();
                    // Only media index 0 is looked at; calls with no media entries are skipped.
                    if (cmiv != null && cmiv.size() > 0) {
                        CallMediaInfo cmi = cmiv.get(0);
                        if (cmi != null &&
                            (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                             cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)
                           ) {
                            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                                // Get the first audio media
                                Media m = mCall.getMedia(0);
                                if (m == null) {
                                    return;
                                }
                                AudioMedia am = AudioMedia.typecastFromMedia(m);

                                try {
                                    // Created once and reused, so later media-state callbacks only
                                    // reconnect the existing generator.
                                    if (mToneGen == null) {
                                        mToneGen = new ToneGenerator();
                                        mToneGen.createToneGenerator();
                                    }
                                    // This will connect the tone generator to the call directly
                                    mToneGen.startTransmit(am);
                                    // The microphone is fed into the call and the call into the
                                    // speaker; without both transmits the call has no two-way
                                    // audio.
                                    mKernel.getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(am);
                                    am.startTransmit(mKernel.getEndpoint().audDevManager().getPlaybackDevMedia());
                                } catch (Exception e) {
                                    LogUtil.e(TAG, "FreeCall,onCallMediaState exception occured");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    if (isCallBack) {
                        isCallBack = false;
                    }
                    close();
                }
            }
        }catch (Exception e){
            onCallUnknownException(e);
        }
    }

    /**
     * Does nothing until onCallMediaState has created the tone generator; failures are only
     * logged.
     */
    public void playDigits(char[] digits) {
        if (mToneGen != null) {
            ToneDigitVector dv = new ToneDigitVector();
            for ( char digit : digits ) {
                ToneDigit d = new ToneDigit();
                d.setDigit(digit);
                // Each digit sounds for 200 ms, then 300 ms of silence, so "12" takes 1000 ms; a
                // volume of 0 makes pjmedia use its default level.
                d.setOn_msec((short) 200);
                d.setOff_msec((short) 300);
                d.setVolume((short) 0);
                dv.add(d);
            }
            try {
                mToneGen.playDigits(dv);
                LogUtil.d("VOIPENGINE", "tonegen playDigits");
            } catch (Exception e) {
                LogUtil.e("VOIPENGINE", "playDigits failed, exception : " +e.getMessage());
            }
        }
    }

    /**
     * Reports CALLING (code 100) before dialing, then calls doMakeCall; on failure it reports
     * DISCONNECTED with code 999 and an error_code, closes the call, and uploads call stats.
     */
    public void makeCall(int callCategory, String domain, String options){
        int errCode;
        String errReason;

        JSONObject param = new JSONObject();
        try {
            param.put("code", 100);
            param.put("reason", "calling");
            // CALL_BACK gives mode 1 and anything else gives mode 0; doMakeCall later sets
            // isCallBack from the same category.
            param.put("mode", (callCategory == CALL_BACK ? 1 : 0));
            onCallStateChange(cid, mCallState, CALL_STATUS_CALLING, param.toString());
            mCallState = CALL_STATUS_CALLING;
            // oldCallState is synced so a later hangUp reports its change from CALLING.
            oldCallState = mCallState;
            // Failure cases: a sound device fault gives 1018, any other doMakeCall failure gives
            // 3001, and a callback call always reports 1002.
            if (!doMakeCall(callCategory,  domain,  options)) {
                if (isSoundDevFault) {
                    errReason = "sound device error";
                } else {
                    errReason = "state call error";
                }

                if (isSoundDevFault) {
                    errCode = 1018;
                } else {
                    errCode = 3001;
                }

                param.put("code", 999);
                param.put("reason", errReason);
                param.put("mode", (isCallBack ? 1 : 0));
                if (isCallBack) {
                    param.put("error_code", 1002);
                }else{
                    param.put("error_code", errCode);
                }

                // Cleared before close() so the failed call is removed without a CallbackInfo.
                if (isCallBack) {
                    isCallBack = false;
                }
                if (isSoundDevFault) {
                    isSoundDevFault = false;
                }

                onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
                mCallState = CALL_STATUS_DISCONNECTED;

                if (isCallBack) {
                    isCallBack = false;
                }
                close();

                // Stats are written after close(), so they record code 999 and the chosen error
                // code as the final behaviour.
                if (mKernel != null && mKernel.getVoipCallStat() != null){
                    mKernel.getVoipCallStat().setCodeFlow(String.valueOf(999));
                    mKernel.getVoipCallStat().setFinalBev(""+errCode);
                }

                // Stats are saved and uploaded only when a WalkieTalkie callback is registered.
                IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
                if (callback != null) {
                    if (mKernel != null){
                        mKernel.saveCallStatInfo();
                    }
                    callback.uploadVoipState(LogUtil.getVoipCallStatLst());
                }

            }

        } catch (JSONException e) {
            // A JSON failure still saves and uploads the stats, but the call stays open.
            e.printStackTrace();

            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            if (callback != null) {
                if (mKernel != null){
                    mKernel.saveCallStatInfo();
                }
                callback.uploadVoipState(LogUtil.getVoipCallStatLst());
            }

        }

    }

    /**
     * Builds the INVITE headers and dials; returns false when the account or call is missing, the
     * sound device fails (which also sets isSoundDevFault), or pjsua2 rejects makeCall.
     */
    protected boolean doMakeCall(int callCategory, String domain, String options){
        boolean action = true;

        // parseErrorCode uses this start time to tell an immediate "Declined" (under 8000 ms) from
        // a later one.
        callStartTime = SystemClock.elapsedRealtime();
        String client_env, rtp_header;
        if (callCategory == CALL_DIRECT){
            isCallBack = false;
            client_env = mKernel.makeInviteHeader(CALL_DIRECT_STR);
        }else{
            isCallBack = true;
            client_env = mKernel.makeInviteHeader(CALL_BACK_STR);
        }

        // The account must be a PjAccount, or this cast throws before any header is built.
        rtp_header = ((PjAccount)mAccount).getEdgeAddr();
        CallOpParam prm = new CallOpParam();
        if (client_env != null) {
            SipHeader h = new SipHeader();
            h.setHName(ENV_HEADER_NAME);
            h.setHValue(client_env);
            prm.getTxOption().getHeaders().add(h);
        }

        if (rtp_header != null ) {
            SipHeader h = new SipHeader();
            h.setHName(RTP_HEADER_NAME);
            h.setHValue(rtp_header);
            prm.getTxOption().getHeaders().add(h);
        }
        if (options != null){
            // "abc|60" gives X-Prv-Data "abc" and X-Max-Call-Len "60". split drops trailing empty
            // parts, so "abc|" has one part and, like three or more parts, adds neither header.
            if (options.contains("|")){
                String[] datas = options.split("\\|");
                if (datas.length == 2){
                    SipHeader h = new SipHeader();
                    h.setHName(PRVDATA_HEADER_NAME);
                    h.setHValue(datas[0]);
                    prm.getTxOption().getHeaders().add(h);
                    SipHeader h2 = new SipHeader();
                    h2.setHName(LimitTime_HEADER_NAME);
                    h2.setHValue(datas[1]);
                    prm.getTxOption().getHeaders().add(h2);
                }

            }else{
                // With no '|', the whole options string becomes X-Prv-Data.
                SipHeader h = new SipHeader();
                h.setHName(PRVDATA_HEADER_NAME);
                h.setHValue(options);
                prm.getTxOption().getHeaders().add(h);
            }

            // The full options string is always sent again in OPTIONS_HEADER_NAME, whatever the
            // split gave.
            SipHeader h = new SipHeader();
            h.setHName(OPTIONS_HEADER_NAME);
            h.setHValue(options);
            prm.getTxOption().getHeaders().add(h);
        }

        SipHeader h = new SipHeader();
        h.setHName("X-Call-Type");
        h.setHValue("2");
        prm.getTxOption().getHeaders().add(h);

        // The callback URL preference is sent URL-safe Base64 encoded (see safeUrlBase64Encode)
        // and only when it is not empty.
        String callbackUrl = (String)PrefHelper.getInstance().getData("tp_callbackurl", "");
        if (!TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = safeUrlBase64Encode(callbackUrl.getBytes());
            SipHeader ch = new SipHeader();
            ch.setHName(CALLBACK_HEADER_NAME);
            ch.setHValue(callbackUrl);
            prm.getTxOption().getHeaders().add(ch);
        }

        // The app key is sent as "appkey=<value>" and only when it is set.
        String appkey = (String)PrefHelper.getInstance().getData("tp_appkey", "");
        if (!TextUtils.isEmpty(appkey)) {
            SipHeader ah = new SipHeader();
            ah.setHName(APPKEY_HEADER_NAME);
            ah.setHValue("appkey=" + appkey);
            prm.getTxOption().getHeaders().add(ah);
        }

        String target = inviteUri(mCalleeNum,domain);

        // This path does not set isSoundDevFault, so makeCall reports error code 3001.
        if (mAccount == null || mCall == null) {
            LogUtil.d(TAG, "makeCall,account or call is null");
            action = false;
        } else {
            // Get default settings.
            CallSetting opt = prm.getOpt();
            // Set audio count to 1
            opt.setAudioCount(1);
            // Disable video count
            opt.setVideoCount(0);
            // The sound device is set before the invite; on failure nothing is sent and makeCall
            // reports 1018.
            try {
                mKernel.setSoundDevice();
            } catch (Exception e) {
                LogUtil.e(TAG, "makeCall,setSoundDevice exception:" + e.getMessage());
                isSoundDevFault = true;
                return false;
            }

            // Marks how far the attempt got, so stats from a call that fails in mCall.makeCall
            // show "before invite".
            if (mKernel != null && mKernel.getVoipCallStat() != null) {
                mKernel.getVoipCallStat().setLastState("before invite");
            }

            // A pjsua2 exception returns false, and makeCall reports it as 3001 (or 1002 for
            // callbacks).
            try {
                mCall.makeCall(target, prm);
            } catch (Exception e) {
                LogUtil.e(TAG, "makeCall exception:" + e.getMessage());
                action = false;
            }

        }
        return action;
    }

    /**
     * Maps a local hangup code (WalkieTalkie.CODE_*) to a SIP status, a hangup-header reason and a
     * listener code. CODE_USER_HANGUP declines (601/602 before talking, 603/604 while talking,
     * outgoing and incoming respectively), CODE_BUSY_EVERYWHERE is busy (607), CODE_NOT_ACCEPTABLE
     * is not acceptable (608), CODE_CALLBACK switches to callback (609), CODE_NO_RTP is no RTP (999
     * with 1004, or 1005 for C2P), CODE_NETWORK_DISCONNECTED is network lost (999 with 1016). Any
     * other value sets no status code and no listener code. The kernel's call statistics must
     * exist, since finalBev is written without a null check.
     */
    public void hangUp(int hangUpCode) throws JSONException {

        LogUtil.d(TAG, "hangup code: " + hangUpCode);

        // Carries the SIP status code and the hangup-reason header for mCall.hangup.
        CallOpParam cop = new CallOpParam();
        JSONObject param = new JSONObject();

        SipHeader h = new SipHeader();
        h.setHName(HANGUP_HEADER_NAME);
        // Stored in the stats as finalBev; only CODE_CALLBACK changes it.
        String finalBev = "hangup";

        // The hangup header is only attached inside a case, so an unlisted code sends no header.
        switch(hangUpCode){
            case WalkieTalkie.CODE_USER_HANGUP:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=hangup");
                cop.getTxOption().getHeaders().add(h);

                if (oldCallState == CALL_STATUS_TALKING){ //如果之前是通话状态，则是talking
                    if (mCallFrom == WalkieTalkie.CALL_FROM_SELF){
                        param.put("code", 603);
                        if (mKernel != null){
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(603));
                        }
                    }else if(mCallFrom == WalkieTalkie.CALL_FROM_PEER){
                        param.put("code", 604);
                        if (mKernel != null){
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(604));
                        }
                    }
                }else{
                    if (mCallFrom == WalkieTalkie.CALL_FROM_SELF){
                        param.put("code", 601);
                        if (mKernel != null){
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(601));
                        }
                    }else if(mCallFrom == WalkieTalkie.CALL_FROM_PEER){
                        param.put("code", 602);
                        if (mKernel != null){
                            mKernel.getVoipCallStat().setCodeFlow(String.valueOf(602));
                        }
                    }
                }
                param.put("reason", "hang up");
                break;
            case WalkieTalkie.CODE_BUSY_EVERYWHERE:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_EVERYWHERE);
                h.setHValue("reason=Busy Everywhere");
                cop.getTxOption().getHeaders().add(h);

                param.put("code", 607);
                param.put("reason", "Busy Everywhere");
                break;
            case WalkieTalkie.CODE_NOT_ACCEPTABLE:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE);
                h.setHValue("reason=not acceptable");
                cop.getTxOption().getHeaders().add(h);

                param.put("code", 608);
                param.put("reason", "not acceptable");
                break;
            case WalkieTalkie.CODE_CALLBACK:
                //挂断时通知服务器，以重拨的方式呼叫被叫
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=switch2callback");
                cop.getTxOption().getHeaders().add(h);

                finalBev = "switchcallback";

                param.put("code", 609);
                param.put("reason", "switch2callback");

                break;

            case WalkieTalkie.CODE_NO_RTP:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=no rtp");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 999);
                param.put("reason", "no rtp");
                if (isC2P) {
                    param.put("error_code", 1005);
                }else{
                    param.put("error_code", 1004);
                }
                break;
            case WalkieTalkie.CODE_NETWORK_DISCONNECTED:
                cop.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                h.setHValue("reason=Network is disconnect");
                cop.getTxOption().getHeaders().add(h);
                param.put("code", 999);
                param.put("reason", "Network is disconnect");
                param.put("error_code", 1016);
                break;
        }
        // After the stats are written, the state becomes DISCONNECTED before the report, which
        // gives oldCallState as the from-state.
        mKernel.getVoipCallStat().setFinalBev(finalBev);

        mCallState = CALL_STATUS_DISCONNECTED;

        // Setting isCallBack makes close() pass a CallbackInfo to Kernel.removeCall so the callee
        // can be redialed by callback.
        if (hangUpCode == WalkieTalkie.CODE_CALLBACK){
            isCallBack = true;
        }

        // Hangup reports always use mode 0, even for callback calls.
        param.put("mode", 0);

        if (getCallIdStr() != null) {
            param.put("call_id", getCallIdStr());
        }

        // The listener is told before pjsua2 sends the hangup, so it sees the disconnect even if
        // mCall.hangup then throws.
        onCallStateChange(cid, oldCallState, CALL_STATUS_DISCONNECTED, param.toString());

        // If the call was already closed, mCall is null and the exception lands in the catch,
        // which saves and uploads stats but does not call close().
        try {
            mCall.hangup(cop);

            // A busy hangup keeps the audio focus; every other code releases it.
            if (hangUpCode != WalkieTalkie.CODE_BUSY_EVERYWHERE) {
                AudioUtils.releaseAudioFocus(1);
            }
            close();

        } catch (Exception e) {
            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            if (callback != null) {
                if (mKernel != null){
                    mKernel.saveCallStatInfo();
                }
                callback.uploadVoipState(LogUtil.getVoipCallStatLst());
            }

            LogUtil.e(TAG, "makeCall,hangup exception:" + e.getMessage());
        }

    }

    protected String inviteUri(String number,String domains){

        String invFormat = SIP_INV_FORMAT;
        LogUtil.d(TAG, "number: " + number);

        // The domain is used as the format string, so it becomes part of the pattern that
        // String.format reads.
        if (domains != null && !domains.equals("")){
            invFormat = "%s@" + domains;
        }

        String target_domain = String.format(invFormat, number);
        return String.format("sip:%s", target_domain);
    }

    /**
     * Handles a change of the SIP call state.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {

        // Holds the raw received SIP message, which onInvStateChanged searches for the time-bonus
        // and end-call headers.
        String rxSipMsg = null;
        try {
            CallInfo ci = mCall.getInfo();

            LogUtil.i(TAG, "onCallState state = " + ci.getState() + ",statevalue=" + ci.getState().swigValue()
                + ",stateText = " + ci.getStateText()
                + " ,reason = " + ci.getLastReason());
            // The kernel's stats record must exist here, since it is read without a null check;
            // any exception goes to onCallUnknownException.
            if (mKernel != null){
                mKernel.getVoipCallStat().setCallId(getCallId());
            }

            // Only transaction-state events carry a received message; other events leave rxSipMsg
            // null, which disables both header lookups.
            if (prm.getE().getType() == pjsip_event_id_e.PJSIP_EVENT_TSX_STATE){
                rxSipMsg = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg();
            }

            /**
             * in case that the response of invite get lost, schedule this runnable to hang up the call.
             */
            if (mCallFrom == WalkieTalkie.CALL_FROM_SELF && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                // Every CALLING callback schedules another check, and checkResponseInterval does
                // nothing once the call has moved past CALLING.
                LogUtil.i(TAG, "schedule check");
                mKernel.scheduleRunnable(new Runnable() {
                    @Override
                    public void run() {
                        checkResponseInterval();
                    }
                }, CHECK_CALL_RESPONSE_INTERVAL);
            }
            // The transaction status code lets onInvStateChanged treat SIP 408 and 480 as
            // timeouts.
            int code = prm.getE().getBody().getTsxState().getTsx().getStatusCode();
            onInvStateChanged(ci, rxSipMsg, false, code);

        } catch (Exception e) {
            onCallUnknownException(e);
        }
    }

    /**
     * Last pjsip state name seen; a repeat of it is normally not reported again.
     */
    protected String oldPjSipState = PJSIP_INV_STATE_NULL;

    /**
     * From-state for the next report; it is updated at the end of onInvStateChanged and by
     * makeCall.
     */
    protected int oldCallState = CALL_STATUS_IDLE;
    /**
     * Forwards a state report to the kernel; with no kernel the report is only logged.
     */
    protected void onCallStateChange(int cid, int oldState, int newState, String param) {
        if (mKernel == null) {
            TLog.e(TAG, "kernel is null");
        } else if (mKernel != null) {
            mKernel.onCallStateChange(cid, oldState, newState, param);
        }
    }

    /**
     * Updates the call stats, drops repeated states, then maps the pjsip state to CALLING (100),
     * RINGING (180), TALKING (200) or a disconnect code, and reports it. A repeated state is still
     * reported when a time bonus header is present or the last reason is "Ringing".
     */
    protected void onInvStateChanged(CallInfo ci, String rxSipMsg, boolean isFromMediaState, int code) throws JSONException {
        String timeBonus = null;

        timeBonus = findTimeBonus(rxSipMsg);
        String callId = getCallIdStr();

        LogUtil.d(TAG, "onInvStateChanged, state: " + ci.getState() + " ; last reason: " + ci.getLastReason());

        // Once set, isC2P stays true for the rest of the call; close() resets it.
        if (ci.getLastReason().trim().equals("Switching to C2P") || ci.getLastReason().trim().equals("Session Progress")) {
            isC2P = true;
        }

        VoipCallStat callStat = null;
        if (mKernel != null) {
            // A kernel without a stats record would throw here; the caller turns that into
            // onCallUnknownException.
            callStat = mKernel.getVoipCallStat();
            callStat.addStatusFlow(ci.getStateText());
            // For a VOIPCALL_CALLBACK call, a "Busy here" reason is recorded as callback success and
            // starts the ring timer.
            if (ci.getLastReason().equalsIgnoreCase("Busy here") && callStat.getCallType() == VoipCallStat.VOIPCALL_CALLBACK) {
                callStat.addInfoFlow("callbacksuccess");
                callStat.setRingStartTime(new Date().getTime());
                callStat.addStatusFlow("callbacksuccess");
            }
            callStat.addInfoFlow(ci.getLastReason());

            // The pjsip call id is split on '_', and only with more than two parts are the first
            // two taken as caller and callee, so "1001_2002_x" sets both and "1001_2002" sets
            // neither.
            String usenameStr = ci.getCallIdString();
            if (usenameStr != null && !usenameStr.trim().equals("")) {
                callStat.setCallId(usenameStr);

                String[] items = usenameStr.split("_");
                if (items.length > 2) {
                    callStat.setCaller(items[0]);
                    callStat.setCallee(items[1]);
                }
            }

            callStat.setCallC2XType(isC2P ? VoipCallStat.VOIPCALL_TYPE_C2P : VoipCallStat.VOIPCALL_TYPE_C2C);

        }

        // The raw last reason is kept as finalBev; on a reported disconnect the switch below
        // overwrites it.
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ||
            ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL) {//可以认为是 caller 放弃
            if (callStat != null){
                callStat.setFinalBev(ci.getLastReason());
            }
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING ||
                   ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING ||
                   ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {//caller calling caller will get 180 at the next state, so should be ringing.

            // Ring start is set once, by the first early-stage reason that is "Session Progress",
            // "Switching to C2P", "Ringing" or "callbacktrying".
            if (callStat != null) {
                callStat.setLastState("ringing");
                if (callStat.getRingStartTime() == 0) {

                    String r = getReason(ci, rxSipMsg);

                    if (r != null && ("Session Progress".equals(r) || "Switching to C2P".equals(r) ||
                                      "Ringing".equals(r) || "callbacktrying".equals(r))) {
                        long start = new Date().getTime();
                        callStat.setRingStartTime(start);
                    }
                }
            }
        }

        /*
         * Notify application the call state has changed.
         */

        String newPjSipState = ci.getState().toString();
        // For example, a second CONFIRMED with reason "OK" and no time bonus only refreshes the
        // bookkeeping, so the listener does not get a duplicate 200.
        if (TextUtils.isEmpty(newPjSipState) ||
            (newPjSipState.equals(oldPjSipState) && timeBonus == null && !"Ringing"
                        .equals(ci.getLastReason()))) {
            oldPjSipState = newPjSipState;
            oldCallState = mCallState; //keep same
            return;
        }

        // Matches the state names in the constants above; other states (such as INCOMING) only log
        // and update the bookkeeping.
        switch (newPjSipState) {
            case PJSIP_INV_STATE_CALLING:
                //0x01 (100) 连接中 — 发起sip消息
                mCallState = CALL_STATUS_CALLING;

                if  (callStat != null) {
                    callStat.setCodeFlow(String.valueOf(100));
                    callStat.setLastState("before ringing");
                }

                JSONObject param = new JSONObject();
                param.put("code", 100);
                param.put("reason", ci.getLastReason());
                param.put("mode", (isCallBack? 1 : 0));
                if (callId != null) {
                    param.put("call_id", callId);
                }

                if (timeBonus != null) {
                    param.put("extra_param", timeBonus);
                }
                // Reports use the wrapper's external id, which setCid set to cid.
                onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

                break;
            case PJSIP_INV_STATE_EARLY:
                //0x02 (180) 响铃状态
                mCallState = CALL_STATUS_RINGING;

                if  (callStat != null) {
                    callStat.setCodeFlow(String.valueOf(180));
                }

                // Audio focus is taken from ringing onward and released on disconnect or hangUp.
                AudioUtils.requestAudioFocus(1);
                param = new JSONObject();
                param.put("code", 180);
                param.put("reason", ci.getLastReason());
                param.put("mode", (isCallBack? 1 : 0));
                if (callId != null) {
                    param.put("call_id", callId);
                }
                if (timeBonus != null) {
                    param.put("extra_param", timeBonus);
                }

                onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

                break;
            case PJSIP_INV_STATE_CONFIRMED:

                // Runs on every confirmed report; its stats reset and relay list are guarded by
                // firstConfirm, while its no-RTP start is not.
                setStreamPostkidAddr(ci);

                //0x03 响铃开始通话
                mCallState = CALL_STATUS_TALKING;

                if  (callStat != null) {
                    callStat.setCodeFlow(String.valueOf(200));
                }
                AudioUtils.requestAudioFocus(1);

                param = new JSONObject();
                param.put("code", 200);
                param.put("reason", ci.getLastReason());
                param.put("mode", (isCallBack ? 1 : 0));
                if (callId != null) {
                    param.put("call_id", callId);
                }
                if (timeBonus != null) {
                    param.put("extra_param", timeBonus);
                }

                onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

                // setStreamPostkidAddr above usually starts polling already; this only fires if
                // lastMediaRxPkt is still -1.
                if (lastMediaRxPkt < 0) {
                    checkNoRtp();
                }
                break;
            case PJSIP_INV_STATE_DISCONNECTED:
                // A call that hangUp, checkResponseInterval or another path already marked
                // DISCONNECTED is not reported or closed a second time.
                if (mCallState == CALL_STATUS_DISCONNECTED) {
                    break;
                }

                AudioUtils.releaseAudioFocus(1);
                mCallState = CALL_STATUS_DISCONNECTED; //call will destroyed, should out of talk state.
                // getReason may replace the last reason with the end-call header value.
                String reason = getReason(ci, rxSipMsg);
                param = new JSONObject();

                // Reason text picks the listener code: 601 request terminated, 602 decline, 603
                // normal clearing, 605 no user response, 606 timeout, 999 anything else.
                if ("Request Terminated".equals(reason)) {//自己变主动方，取消呼叫
                    param.put("code", 601);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(601));
                    }
                } else if ("Decline".equals(reason)) {//自己、对方都有可能挂断
                    param.put("code", 602);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(602));
                    }
                } else if ("Normal call clearing".equals(reason)) {//对方已接通之后，自己 或 对 方 挂断
                    param.put("code", 603);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(603));
                    }
                } else if ("Decline".equals(reason)) {
                    param.put("code", 604);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(604));
                    }
                } else if ("No User Response".equals(reason)) {
                    param.put("code", 605);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(605));
                    }
                } else if (Arrays.asList(timeoutReasons).contains(reason) || isTimeoutStatusCode(code)) {
                    param.put("code", 606);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(606));
                    }

                } else {
                    param.put("code", 999);
                    if (callStat != null){
                        callStat.setCodeFlow(String.valueOf(999));
                    }
                }

                param.put("reason", reason);
                param.put("mode", (isCallBack ? 1 : 0));

                if (callId != null) {
                    param.put("call_id", callId);
                }

                // A busy callback call is reported as 486 "Busy here" with no error_code; normal
                // endings keep the reason as finalBev with no error_code.
                if ("Busy here".equals(reason) && isCallBack) {
                    param.put("code", 486);
                    param.put("reason", "Busy here");
                } else if (reason.equals("Normal call clearing") || reason.equals("Request Terminated") || reason.equals("No User Response")) {
                    if (callStat != null){
                        callStat.setFinalBev(reason);
                    }
                    LogUtil.d(TAG, "no need parse error code");
                } else {
                    if (callStat != null){
                        callStat.setFinalBev(""+parseErrorCode(reason));
                    }
                    param.put("error_code", parseErrorCode(reason));
                }

                if ( timeBonus != null) {
                    param.put("extra_param", timeBonus);
                }


                // Quality stats are collected before close() deletes the call; callStat is
                // non-null here because mKernel is non-null.
                IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
                if (callback != null && mKernel != null) {

                    //call stat info
                    if (mCall != null) {
                        VoipCallQuality q = mCall.collectCallStat();
                        callStat.setVoipCallQuality(q);
                    }

                    mKernel.saveCallStatInfo();
                    callback.uploadVoipState(LogUtil.getVoipCallStatLst());
                }


                // Cleared before close() so a disconnect reported by the far end never leaves a
                // CallbackInfo.
                if (isCallBack) {
                    isCallBack = false;
                }
                onCallStateChange(mCall.getExternalId(), oldCallState, mCallState, param.toString());

                close();

                break;

            default:
                LogUtil.d(TAG, "enter default, sth bad happened!");
                break;
        }
        // Kept for the duplicate test and for the from-state of the next report.
        oldPjSipState = newPjSipState;
        oldCallState = mCallState;
    }

    /**
     * On a disconnect with a raw message, a line starting with the end-call header overrides the
     * reason with five characters after the name and its separator, trimmed. For example, "<name>
     * 12345" gives "12345". A value shorter than five characters leaves the reason unchanged, and
     * if several lines match, the last one wins.
     */
    protected String getReason(CallInfo ci, String rxSipMsg) {
        String reason = ci.getLastReason();
        if (rxSipMsg != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            String[] lineContent = rxSipMsg.split("\r\n");

            String newherder = "X-DalteDex-End-Call:";

            // skip the character after the header name and take the following 5 characters
            for (int i = 0; i < lineContent.length; i++) {
                if (lineContent[i] != null && lineContent[i].startsWith(newherder)
                    && lineContent[i].length() >= newherder.length() + 6) {
                    reason = lineContent[i].substring(newherder.length() + 1, newherder.length() + 6).trim();
                }
            }
        }
        return reason;
    }

    /**
     * Rings the peer of an incoming call and starts its call statistics.
     * @param isSpecialCall  this indicates the call is from c2ptoc2c
     */
    public void onIncomingCall(boolean isSpecialCall) {

        // Starts a new stats record when this call id differs from the kernel's previous one, then
        // answers 180 Ringing.
        if (mCall != null) {

            CallInfo ci = null;
            String callId = null;
            try {
                ci = mCall.getInfo();
                callId = ci.getCallIdString().trim();
            } catch (Exception e){}

            // The old stats record is saved before the new one replaces it, so the previous call's
            // stats are not lost.
            if (mKernel != null && mKernel.getPreCallIdString() == null || !mKernel.getPreCallIdString().equals(callId)){
                if (mKernel.getVoipCallStat() != null){
                    mKernel.saveCallStatInfo();
                }

                VoipCallStat stat = new VoipCallStat(WalkieTalkie.getContext());
                if (isSpecialCall){
                    stat.setCallC2XType(VoipCallStat.VOIPCALL_TYPE_C2P_C2C);
                }

                long start = new Date().getTime();
                stat.setRingStartTime(start);
                stat.setCallType(VoipCallStat.VOIPCALL_INCOMING);
                // The first character is dropped, so "+8613..." is stored as "8613..."; the
                // default " noaccount" gives "noaccount".
                String acocuntNum = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", " noaccount");
                if (!acocuntNum.equals("")) {
                    stat.setCallee(acocuntNum.substring(1));
                }
                // The call id is stored only when it was read and is not blank.
                if (ci != null && ci.getCallIdString() != null && callId != null && !callId.equals("")) {
                    stat.setCallId(ci.getCallIdString());
                }
                String incomingNumber = getPhoneNumber();
                if (incomingNumber != null && !incomingNumber.equals("")) {
                    stat.setCaller(incomingNumber.substring(1));//可以不要加号。
                }

                mKernel.setVoipCallStat(stat);
            }

            // Incoming calls start as direct calls, so close() passes no CallbackInfo unless
            // something sets isCallBack later.
            isCallBack = false;

            // true makes CallOpParam start from the default call settings; status 180 only rings
            // the peer, and acceptCall sends the 200.
            CallOpParam co = new CallOpParam(true);
            co.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            // A call converted from C2P to C2C is marked in the ringing response with the
            // C2PC2C_HEADER_NAME header.
            if (isSpecialCall) {// mark this call as converted from c2p to c2c
                SipHeader h = new SipHeader();
                h.setHName(C2PC2C_HEADER_NAME);
                h.setHValue("type=c2ptoc2c;hangup=true");
                co.getTxOption().getHeaders().add(h);
            }

            /*
             * ring to the call peer
             */
            try {
                mCall.answer(co);
            } catch (Exception e) {
                LogUtil.e(TAG, "acceptCall ring exception:" + e.getMessage());
            }
        }

    }

    /**
     * These pjsua2 callbacks are accepted and ignored.
     */
    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {}

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {}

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

    /**
     * Answers an incoming call with 200 OK once the sound device is set; answer failures are only
     * logged, and the cid argument is not read.
     */
    public void acceptCall(int cid){
        /*
         * User answers the call
         */
        try {
            // If the device cannot be set, recordSoundErr reports a 1018 disconnect and closes the
            // call, and no answer is sent.
            mKernel.setSoundDevice();
        } catch (Exception e) {
            LogUtil.e(TAG, "makeCall,setSoundDevice exception:" + e.getMessage());
            recordSoundErr();
            return;
        }

        // Uses the default call settings with status 200, which pjsua2 sends as the final answer.
        CallOpParam co = new CallOpParam(true);
        co.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            mCall.answer(co);

        } catch (Exception e) {
            LogUtil.e(TAG, "acceptCall ok exception:" + e.getMessage());
        }
    }

    /**
     * Releases pjsua2 objects and unregisters the call from the kernel, then resets flags. It can
     * run more than once: the null checks skip repeated deletes, but removeCall is called again.
     */
    protected void close() {
        LogUtil.d(TAG, "close");
        if (mToneGen != null) {
            // Disconnect tone generator from sound port of the call,
            try {
                mToneGen.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mToneGen.delete();
            mToneGen = null;
        }

        // if active
        if (mCall != null) {
            // Deleting the wrapper frees the native call, so mCall is nulled to stop later use.
            mCall.delete();
            mCall = null;
        }

        // For incoming calls the two numbers are swapped, so the local "phone_number" preference
        // is passed first.
        if (mCallFrom == WalkieTalkie.CALL_FROM_SELF){
            mKernel.removeCall(cid, isCallBack ? new CallbackInfo(mCallerNum, mCalleeNum) : null);
        }else{
            mKernel.removeCall(cid, isCallBack ? new CallbackInfo(mCalleeNum, mCallerNum) : null);
        }

        // Reset after removeCall has read isCallBack; callStartTime -1 makes any later "Declined"
        // count as late in parseErrorCode.
        isCallBack = false;
        isC2P = false;
        callStartTime = -1;
    }

    protected void pjHangup() {
        LogUtil.d(TAG, "pjHangup");
    }

    /**
     * Returns null when mCall is null or getInfo throws, since the exception is caught.
     */
    protected String getCallIdStr() {
        String callid = null;
        try {
            if(mCall.getInfo() != null){
                callid = mCall.getInfo().getCallIdString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callid;
    }

    /**
     * Extract the x-time-bonus SIP header from a raw SIP message.
     *
     * @param msg The raw SIP message containing the target header
     * @return The header value or null if there's no such header
     */
    protected String findTimeBonus(final String msg) {
        // A null or empty message, as for non-transaction events, means no bonus.
        if (msg == null || msg.isEmpty() == true) return null;
        // The header name match ignores case but needs ": " right after the name; the value keeps
        // its case, and the first match wins.
        final String headerTag = X_TIME_BONUS_HEADER + ": ";

        String[] headers = msg.split("\r\n");
        for (String h : headers) {
            // Only the line is lowercased for the test, so "X-Time-Bonus: 30" returns "30".
            final String tempHeader = h.toLowerCase();
            if (tempHeader.startsWith(headerTag) == false) continue;
            return h.substring(headerTag.length());
        }
        return null;
    }

    /**
     * null safe string equal checker
     */
    protected boolean strEqual(String s1, String s2){
        return s1 == null ? s2 == null : (s2 == null ? false : s1.equals(s2));
    }

    /**
     * On the first confirm it shuffles the comma-separated relay list from preferences, joins it
     * with ';', hands it to pjsua2 for the first media stream, and marks the call as answered in
     * the stats. On every call it starts no-RTP polling if that has not started.
     */
    protected void setStreamPostkidAddr(CallInfo ci){
        // firstConfirm is cleared at the end, so re-confirms do not reset the talk start time or
        // quality stats.
        if (firstConfirm) {
            if (ci.getMedia() != null && ci.getMedia().get(0) != null) {
                String postkidRank = "";
                // An empty preference splits into one empty entry, gives ";", and is trimmed to
                // "", so an empty list is still passed to the call.
                String postkidList = PrefUtil.getKeyString("pjsip_postkids_list", "");
                String[] postkidsArray = postkidList.split(",");
                // split always returns at least one element, so this test passes whenever the
                // preference string is not null.
                if(postkidList != null && postkidsArray.length > 0){
                    List<String> list = Arrays.asList(postkidsArray);
                    Collections.shuffle(list);
                    for (String a : list) {
                        postkidRank = postkidRank + a;//get ip:port
                        postkidRank = postkidRank + ";";
                    }
                    // Drops the trailing ';', so "a:1,b:2" becomes "a:1;b:2" or "b:2;a:1"
                    // depending on the shuffle.
                    postkidRank = postkidRank.substring(0, postkidRank.length() - 1);
                    LogUtil.i("postkid", "postkidRank: " + postkidRank);

                    // The change interval and receive-rate threshold come from VoipConstant.
                    mCall.setStreamPostkidAddr(ci.getMedia().get(0).getIndex(), postkidRank, VoipConstant.VOIP_POSTKID_CHANGE_INTERVAL, VoipConstant.VOIP_GOOD_RECV_RATE_THRESHOLD);
                }

            }

            // Quality stats restart at talk start, so the recorded quality covers only the talking
            // period.
            if (mKernel != null && mKernel.getVoipCallStat() != null &&
                mKernel.getVoipCallStat().getVoipCallQuality() != null){
                mKernel.getVoipCallStat().getVoipCallQuality().reset();
            }

            if (mKernel != null && mKernel.getVoipCallStat() != null) {
                mKernel.getVoipCallStat().setLastState("talking");

                mKernel.getVoipCallStat().setIsAnswer(VoipCallStat.VOIPCALL_ANSWERED);
                long now = new Date().getTime();
                mKernel.getVoipCallStat().setTalkStartTime(now);
            }
            firstConfirm = false;
        }

        // Starts the poll only once per call, since checkNoRtp sets lastMediaRxPkt to a count of
        // zero or more.
        if (lastMediaRxPkt < 0) {
            checkNoRtp();
        }
    }

    /**
     * Compares the RTCP received-packet count with the previous sample; if it has not changed in
     * 10 s it hangs up with CODE_NO_RTP, and otherwise it stores the count and schedules itself
     * again. Polling stops when the call leaves CONFIRMED or an exception occurs.
     */
    protected void checkNoRtp() {
        if(mKernel == null || mCall == null || mCall.getId() < 0){
            return;
        }
        long nowPkt;
        try {
            CallInfo ci = mCall.getInfo();
            // Outside CONFIRMED nothing is rescheduled, so polling ends when the call leaves the
            // talking state.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                long idx = ci.getMedia().get(0).getIndex();
                nowPkt = mCall.getStreamStat(idx).getRtcp().getRxStat().getPkt();
                // For example, samples of 480 then 480 hang up; 480 then 950 store 950 and check
                // again in 10 s. The first sample cannot match, because it is compared with -1.
                if (lastMediaRxPkt == nowPkt) {
                    LogUtil.i(TAG, "No RTP in 10. hangup!");
                    VoipCallQuality q = mCall.collectCallStat();//collect before hangup - sth's being deleted when hangup.
                    hangUp(WalkieTalkie.CODE_NO_RTP);
                    IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
                    if (callback != null && mKernel.getVoipCallStat() != null) {
                        mKernel.getVoipCallStat().setVoipCallQuality(q);
                        mKernel.getVoipCallStat().addInfoFlow("No RTP Timeout!");
                        mKernel.getVoipCallStat().setFinalBev(isC2P ? "1005" : "1004");
                        mKernel.saveCallStatInfo();
                        callback.uploadVoipState(LogUtil.getVoipCallStatLst());
                    }
                } else {
                    // Each new count is kept so the next check measures only the last interval.
                    lastMediaRxPkt = nowPkt;
                    mKernel.scheduleRunnable(new Runnable() {
                        @Override
                        public void run() {
                            checkNoRtp();
                        }
                    }, CHECK_NO_RTP_INTERVAL);
                }

            }
        } catch (Exception e) {
            LogUtil.e(TAG, "checknoRtp exception:" + e.getMessage());
        }
    }

    /**
     * If we don't get a response in 7 sec, hang up the call.
     */
    public void checkResponseInterval() {
        // Runs from the kernel timer; a call that has been closed or reported as disconnected is
        // ignored.
        LogUtil.i(TAG, "start checkResponseInterval");
        if (mCall != null && mCallState != CALL_STATUS_DISCONNECTED) {
            try{
                CallInfo ci = mCall.getInfo();
                pjsip_inv_state state = ci.getState();
                // Still NULL or CALLING after 7 s means no response arrived, so the call is ended
                // locally with error_code 1001.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                    if (mKernel != null && mKernel.getVoipCallStat() != null) {
                        mKernel.getVoipCallStat().addInfoFlow("state call error");
                        // An earlier finalBev is kept, and 1001 is written only when none was set.
                        if (mKernel.getVoipCallStat().getFinalBev().equals("")){
                            mKernel.getVoipCallStat().setFinalBev("1001");
                        }
                    }

                    // Quality is collected only for C2C or C2P stats records.
                    if (mKernel != null && mKernel.getVoipCallStat() != null &&
                        (mKernel.getVoipCallStat().getCallC2XType() == VoipCallStat.VOIPCALL_TYPE_C2C ||
                         mKernel.getVoipCallStat().getCallC2XType() == VoipCallStat.VOIPCALL_TYPE_C2P
                        ) &&
                        mCall != null){
                        VoipCallQuality q = mCall.collectCallStat();
                        if (q != null){
                            mKernel.getVoipCallStat().setVoipCallQuality(q);
                        }
                    }

                    // Reported from the current state, then the call is closed without sending a
                    // SIP hangup.
                    JSONObject param = new JSONObject();
                    param.put("code", 999);
                    param.put("reason", "state call error");
                    param.put("mode", (isCallBack? 1 : 0));
                    if (getCallIdStr() != null) {
                        param.put("call_id", getCallIdStr());
                    }
                    param.put("error_code", 1001);

                    // The report comes before close(), which clears the call and the kernel entry.
                    onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
                    mCallState = CALL_STATUS_DISCONNECTED;
                    if (isCallBack) {
                        isCallBack = false;
                    }

                    close();

                }
            } catch (Exception e) {
                LogUtil.d(TAG, "checkResponseInterval exception " + e.getMessage());
            }
        }
    }

    /**
     * Turns any unexpected callback failure into a reported disconnect with code 999 and
     * error_code 1012, then closes the call. If building the JSON fails, whatever was already put
     * is still sent.
     */
    public void onCallUnknownException(Exception e) {
        LogUtil.e(TAG, "onCallUnknownException: " + e.getMessage());
        e.printStackTrace();

        JSONObject param = new JSONObject();
        try {
            param.put("code", 999);
            param.put("reason", "call unknown exception");
            if (getCallIdStr() != null) {
                param.put("call_id", getCallIdStr());
            }
            param.put("mode", (isCallBack ? 1 : 0));
            param.put("error_code", 1012);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // mCallState is set before the report, so the report gives DISCONNECTED as both old and
        // new state.
        mCallState = CALL_STATUS_DISCONNECTED;
        onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());

        if (isCallBack) {
            isCallBack = false;
        }
        close();
    }

    /**
     * SIP 408 Request Timeout and 480 Temporarily Unavailable are treated as timeouts (code 606)
     * on disconnect.
     */
    protected int[] timeoutStatusCode = new int[]{
        408, 480
    };

    /**
     * Reason texts that also count as timeouts; they are matched exactly.
     */
    protected String[] timeoutReasons = new String[]{
           "Connection timed out",
           "connect to turn server timeout",
           "wait for trying timeout",
           "wait for result timeout",
           "Request Timeout"
    };

    /**
     * Linear search in timeoutStatusCode; a status code of 0 from a non-transaction event never
     * matches.
     */
    private boolean isTimeoutStatusCode(int statusCode) {
        for (int timeoutCode : timeoutStatusCode) {
            if (timeoutCode == statusCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a disconnect reason to an inner error code.
     */
    protected int parseErrorCode(String reason) {
        // Tests run in order and the first match wins; some use startsWith or contains, so "Media
        // init error: no device" gives 1003 and unmatched text gives 9999.
        int err;
        // reason must be non-null, since methods are called on it directly.
        if (reason.startsWith("Media init error")) {
            err = 1003;
        } else if (reason.equals("Request Timeout")) {
            err = 1008;
        } else if (reason.equals("Connection reset by peer")) {
            err = 1010;
        } else if (reason.contains("End of file")) {
            err = 1011;
        } else if (reason.equals("Broken pipe")) {
            err = 1017;
        } else if ("Declined".equals(reason)) {//if error occures immediately.
            // Measured from callStartTime: a "Declined" 3 s after dialing gives 2003, one after 8
            // s gives 4003.
            long nowETime = SystemClock.elapsedRealtime();
            if (nowETime - callStartTime < 8000) {
                err = 2003;
            } else {
                err = 4003;
            }
        } else if ("Service Unavailable".equals(reason)) {
            err = 4004;
        } else if ("Connection timed out".equals(reason)) {
            err = 2004;
        } else if ("Version Expired".equals(reason)) {
            err = 4006;
        } else if ("Authentication Failed".equals(reason) || "User unknown".equals(reason)) {
            err = 4010;//合但为一个
        } else if ("Forbidden".equals(reason)) {
            err = 2001;
        } else if (reason.contains("Loop Detected")) {
            err = 2002;
        } else if (reason.equals("can't find target")) {
            err = 2003;
        } else if (reason.startsWith("Transport failure")) {
            err = 3003;
        } else if (reason.equals("Server Maintain")) {
            err = 4007;
        } else if (reason.equals("Flow failed")) {
            err = 4008;
        } else if ("Busy Everywhere".equals(reason)) {
            err = 4001;
        } else if ("connect to turn server timeout".equals(reason)) {
            err = 1007;
        } else if ("Request Timeout".equals(reason)) {
            err = 1008;
        } else if ("Black List".equals(reason)) {
            err = 4009;
        } else if ("Bad Request".equals(reason)) {
            err = 3004;
        } else if ("wait for result timeout".equals(reason)) {
            err = 2005;
        } else if ("wait for trying timeout".equals(reason)) {
            err = 2006;
        } else if ("Country Offline".equals(reason)) {
            err = 5001;
        } else if ("Country Unsupported".equals(reason)) {
            err = 5002;
        } else if ("Excessive Calls".equals(reason)) {
            err = 5003;
        } else if ("Invalid Caller".equals(reason)) {
            err = 5004;
        } else if ("Harassing".equals(reason)) {
            err = 5005;
        } else if ("limit".equals(reason)) {
            err = 6001;
        } else if ("Fixed Number Unsupported".equals(reason)) {
            err = 5006;
        } else if ("Callee Type Unsupported".equals(reason)) {
            err = 5007;
        } else if ("Callee User Offline".equals(reason)) {
            err = 5008;
        } else if ("Callee User Is Not TouchPal".equals(reason)) {
            err = 4013;
        } else if ("Caller location info empty".equals(reason)) {
            err = 4012;
        } else if ("Gone".equals(reason)) {
            err = 4005;
        } else if ("Decline".equals(reason)) {
            err = 4002;
        } else if ("Network is unreachable".equals(reason)){
            err = 2007;
        } else {
            // Any reason not listed gets the catch-all code.
            err = 9999;
        }
        return err;
    }

    /**
     * Hands this call's wrapper to the kernel when its media stream is destroyed.
     */
    @Override
    public void onStreamDestroy() {
        if (mKernel != null) {
            mKernel.onStreamDestroy(mCall);
        }
    }

    @Override
    public String getPeerId() {
        return null;
    }

    @Override
    public void onNotifyConnected() {

    }

    @Override
    public void onNotifyDisconnected() {

    }

    @Override
    public boolean hasCallWrapper() {
        return false;
    }

    @Override
    public void replaceCallWrapper(CallWrapper wrapper) {

    }

    /**
     * Always returns false; no option is applied to this call type.
     */
    public boolean setCallOption(int cid, int option, OptionParam optionParam) {
        return false;
    }

    /**
     * Records both sides into one file: microphone capture and the call's first media stream are
     * both fed into a new recorder. Any earlier recorder is deleted first, and a failure resets
     * mIsRecording.
     */
    public void startRecord(String filename) {

        try {
            File filePath = new File(filename);
            File dirPath = filePath.getParentFile();
            // A bare file name such as "a.wav" has no parent directory, so nothing is recorded.
            if (dirPath == null) {
                LogUtil.e(TAG, "startRecord, invalid dir");
                return;
            }

            if (!dirPath.exists()) {
                if (!dirPath.mkdirs()) {
                    LogUtil.e(TAG, "startRecord, mkdir failed");
                    return;
                }
            }
            LogUtil.d(TAG, "startRecord, dirPath:" + dirPath.getAbsolutePath() + " absoluteFileName:" + filePath.getAbsolutePath());
            // Set before the recorder is created; the catch block turns it back off if creation or
            // wiring throws.
            mIsRecording = true;
            if (mRecorder != null) {
                mRecorder.delete();
                mRecorder = null;
            }
            mRecorder = new AudioMediaRecorder();
            mRecorder.createRecorder(filePath.getAbsolutePath());


            // Microphone audio is recorded even if the call has no media yet.
            AudioMedia media = mKernel.getEndpoint().audDevManager().getCaptureDevMedia();
            if (media != null) {
                media.startTransmit(mRecorder);
            }

            if (mCall != null) {
                Media m = mCall.getMedia(0);
                if (m != null) {
                    AudioMedia am = AudioMedia.typecastFromMedia(m);
                    am.startTransmit(mRecorder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsRecording = false;
        }
    }

    /**
     * Detaches the microphone and call audio from the recorder before deleting it; with no
     * recorder it only clears the flag.
     */
    public void stopRecord() {
        LogUtil.d(TAG, "stopRecord");
        try {
            // Cleared first, so the flag is off even if a detach call throws.
            mIsRecording = false;
            if (mRecorder != null) {
                AudioMedia media = mKernel.getEndpoint().audDevManager().getCaptureDevMedia();
                if (media != null){
                    media.stopTransmit(mRecorder);
                }

                if (mCall != null) {
                    Media m = mCall.getMedia(0);
                    if (m != null) {
                        AudioMedia am = AudioMedia.typecastFromMedia(m);
                        am.stopTransmit(mRecorder);
                    }
                }

                mRecorder.delete();
                mRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure path for acceptCall: reports a sound-device disconnect with 999 and 1018, closes the
     * call, then writes and uploads the stats.
     */
    private void recordSoundErr() {

        JSONObject param = new JSONObject();
        try {
            param.put("code", 999);
            param.put("reason", "sound device error");
            param.put("mode", 0);
            if (getCallIdStr() != null) {
                param.put("call_id", getCallIdStr());
            }
            param.put("error_code", 1018);

            onCallStateChange(cid, mCallState, CALL_STATUS_DISCONNECTED, param.toString());
            mCallState = CALL_STATUS_DISCONNECTED;
            if (isCallBack) {
                isCallBack = false;
            }

            close();

            if (mKernel != null && mKernel.getVoipCallStat() != null){
                mKernel.getVoipCallStat().setCodeFlow(String.valueOf(999));
                mKernel.getVoipCallStat().setFinalBev("1018");
            }

            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            if (callback != null) {
                if (mKernel != null) {
                    mKernel.saveCallStatInfo();
                }
                callback.uploadVoipState(LogUtil.getVoipCallStatLst());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the URL-safe Base64 alphabet with no line breaks and keeps '=' padding; bytes 0xFB 0xFF
     * encode as "+/8=" and are sent as "-_8=".
     */
    public static String safeUrlBase64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP).replace('+', '-').replace('/', '_');
    }
}
