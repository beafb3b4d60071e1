/*
 * Extends the pjsua2 Call so every callback the stack raises is forwarded to the one IInnerCall
 * owner fixed at construction. It also keeps the SDK's external call id, -1 until set, and the
 * last postkid address list, which collectCallStat combines with stream statistics into a
 * VoipCallQuality. The send helpers wrap sendRequest: one Base64-encodes the body first, and
 * another rebuilds a profile as an INFO request.
 */
package com.daltedex.telecom.voip.engine;

import android.util.Base64;

import com.daltedex.telecom.voip.VoipCallQuality;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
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
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.pjsip.pjsua2.SipCallMetadata;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.StreamStat;

/**
 * A pjsua2 call that hands its callbacks to its owner (a FreeCall, MicroCall or GroupCore) and
 * carries the SDK's call id (external id).
 */
public class CallWrapper extends Call {
    private final IInnerCall mOwner;
    private int mExternalId = -1;
    private String mPostkidAddrs = "";

    public CallWrapper(IInnerCall owner, Account acc) {
        super(acc);
        mOwner = owner;
    }

    /**
     * Binds to a call that pjsua already created, identified by its pjsua id, rather than creating
     * a new one.
     */
    public CallWrapper(IInnerCall owner, Account acc, int pjCallId) {
        super(acc, pjCallId);
        mOwner = owner;
    }

    public void setExternalId(int id) {
        mExternalId = id;
    }

    public int getExternalId() {
        return mExternalId;
    }

    /** The media counters of the call so far (all zero when it has no media). */
    public VoipCallQuality collectCallStat() {
        VoipCallQuality q = new VoipCallQuality();
        // Any exception from reading the stream statistics, such as for a call without media,
        // leaves the counters unset, so they read 0.
        try {
            StreamStat st = getStreamStat(0);
            RtcpStreamStat rx = st.getRtcp().getRxStat();
            RtcpStreamStat tx = st.getRtcp().getTxStat();
            q.set("RxTol", rx.getPkt());
            q.set("RxLoss", rx.getLoss());
            q.set("RxDis", rx.getDiscard());
            q.set("TxTol", tx.getPkt());
            q.set("TxLoss", tx.getLoss());
            q.set("TxDis", tx.getDiscard());
            // SendSrcCnt and RtpRecvSrcCnt repeat the RTCP transmit and receive packet counts
            // under a second name.
            q.set("SendSrcCnt", tx.getPkt());
            q.set("RtpRecvSrcCnt", rx.getPkt());
        } catch (Exception e) {
            // no media: nothing counted
        }
        // Only the first address of the list is reported: "a;b" gives "a", and an empty list gives
        // "" because split returns one empty element.
        String[] addrs = mPostkidAddrs.split(";");
        q.setFinalPostKidAddr(addrs.length > 0 ? addrs[0] : "");
        return q;
    }

    /** The relays ("ip:port;ip:port") the stream may switch between. */
    public void setStreamPostkidAddr(long mediaIdx, String addrs, int changeInterval, float goodRecvRate) {
        // Only the address list is kept, and null is stored as "" so collectCallStat can always
        // split it.
        mPostkidAddrs = addrs == null ? "" : addrs;
    }

    public SipCallMetadata getSipMetaData() throws Exception {
        SipCallMetadata md = new SipCallMetadata();
        // getInfo can throw, and the exception is passed on; only the SIP Call-ID is filled in.
        md.setCallId(getInfo().getCallIdString());
        return md;
    }

    public void makeMicroCall(String uri, CallOpParam prm) throws Exception {
        makeCall(uri, prm);
    }

    public void sendRequestUseAccRoute(CallSendRequestParam prm) throws Exception {
        sendRequest(prm);
    }

    public void sendRequestWithB64Body(CallSendRequestParam prm) throws Exception {
        String body = prm.getTxOption().getMsgBody();
        if (body != null) {
            // The body is encoded to UTF-8 bytes, then to Base64 without line breaks, and it
            // replaces the original body in prm before sending; a null body is sent as it is.
            prm.getTxOption().setMsgBody(Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        sendRequest(prm);
    }

    /** Sends the user's group profile (carried in prm) in an INFO. */
    public void setGroupUserProfile(boolean isSilent, CallOpParam prm) throws Exception {
        // A fresh INFO request copies the content type, the body and each header from prm, then
        // goes out through sendRequest.
        CallSendRequestParam req = new CallSendRequestParam();
        req.setMethod("INFO");
        req.getTxOption().setContentType(prm.getTxOption().getContentType());
        req.getTxOption().setMsgBody(prm.getTxOption().getMsgBody());
        for (SipHeader h : prm.getTxOption().getHeaders()) {
            req.getTxOption().getHeaders().add(h);
        }
        sendRequest(req);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // Each override hands the parameter object to the owner unchanged, except
        // onStreamDestroyed, which passes nothing.
        mOwner.onCallState(prm);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        mOwner.onCallMediaState(prm);
    }

    @Override
    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
        mOwner.onStreamDestroy();
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
        mOwner.onRecordAudio(prm);
    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        mOwner.onSendRecordAudio(prm);
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
        mOwner.onErrorReport(prm);
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
        mOwner.on3rdPartyVideo(prm);
    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {
        mOwner.onTalkState(prm);
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
        mOwner.onNotifyTalker(prm);
    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {
        mOwner.onCallRecycled(prm);
    }
}
