/*
 * Drives a pjsua2-based VoIP endpoint from a dedicated worker thread and turns its callbacks into
 * a small registration state machine (STOP, REGISTERING, IDLE, NETWORK_ERROR) and per-call state
 * reports for an IKernelNotify listener. Other threads hand work to that thread through
 * runInWorkThread, which places one WorkThreadTask in a single slot; run() picks it up between
 * endpoint polls. Calls are kept in two collections: calls added by addCall are keyed by peer id,
 * and free, video and callback calls are keyed by their decimal cid string. All call state reports
 * pass through onCallStateChange, which records the tracked mCid and mCallStatus that isCalling,
 * onTimerSchedule and onNetworkChange read. Each call has one VoipCallStat record, which is
 * replaced when a new call starts and which saveCallStatInfo turns into JSON for LogUtil and then
 * clears.
 */
package com.daltedex.telecom.voip.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import android.text.TextUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.VoipCallQuality;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.baker.BakerMessageType;
import com.daltedex.telecom.voip.engine.facility.IWorkerThreadTaskRunner;
import com.daltedex.telecom.voip.model.PJSIPCSeqManager;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;
import com.daltedex.telecom.voip.util.VoipCoreUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioDevInfo;
import org.pjsip.pjsua2.AudioDevInfoVector;
import org.pjsip.pjsua2.AudioRawDataParam;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CarrierParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.SendArbitraryMessageParam;
import org.pjsip.pjsua2.SendInfoRequestParam;
import org.pjsip.pjsua2.SendQueryMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_state;
import org.pjsip.pjsua2.pjsua_vid_fps;
import org.pjsip.pjsua2.pjsua_vid_resolution;

/**
 * Starts itself in its constructor. Endpoint polling happens only in run(). The object's own
 * monitor coordinates run(), runInWorkThread and wakeup through wait and notify, and also guards
 * endpoint creation and account deletion.
 */
public class Kernel extends Thread implements EndpointListener, AudioRawDataListener, IWorkerThreadTaskRunner {

    private static final String TAG = "Kernel";

    /**
     * JSON keys of the body built by sendQueryMessage.
     */
    private static final String KEY_QUERY_VERSION = "version";
    private static final String KEY_QUERY_OPERATE = "operate";

    /**
     * Content type of every message sent by both sendMessage overloads, and so also of offline
     * voice messages.
     */
    private static final String CONTENT_TYPE_ARBITRARY_MESSAGE = "application/json;schema=andes-system";
    private static final String CONTENT_TYPE_OFFLINE_VOICE = "application/json;schema=talk";
    /**
     * Content type of the carrier query sent by sendQueryMessage.
     */
    private static final String CONTENT_TYPE_QUERY_CARRIER = "application/json;schema=query-carrier";

    /**
     * Arguments to notifyCalls. They choose between onNotifyConnected and onNotifyDisconnected on
     * every call added through addCall.
     */
    public static final boolean DISCONNECTED  = false;
    public static final boolean CONNECTED     = true;

    /**
     * Kernel registration states. changeKernelStatus runs the entry action for each one, and an
     * exit action only when leaving IDLE.
     */
    public static final int STATUS_STOP             = 0;
    public static final int STATUS_REGISTERING      = 1;
    public static final int STATUS_IDLE             = 2;
    public static final int STATUS_NETWORK_ERROR    = 3;

    private VoipEndpoint mEndpoint          = null;
    private Context mAppCtx;
    private int                 mStatus              = STATUS_STOP;
    /**
     * Call state of the tracked call, a FreeCall.CALL_STATUS_* value: IDLE is initial, CALLING to
     * TALKING count as in a call, DISCONNECTED is ended.
     */
    private int                 mCallStatus          = FreeCall.CALL_STATUS_IDLE;
    /**
     * Cid of the tracked call. It starts at -1, which the mCid > 0 check in onNetworkChange
     * excludes. Only onCallStateChange replaces it.
     */
    private int                 mCid          = -1;
    private UserInfo mUserInfo;
    private AppInfo             mAppInfo;
    private IKernelNotify       mNotifyListener;
    private boolean             mForeGround          = true;
    private WorkThreadTask      mWorkThreadTask;
    /**
     * Cancelled and cleared each time IDLE is entered.
     */
    private TimerHandler        mRetryTimerHandle    = null;
    /**
     * Calls registered through addCall (micro calls). Only these receive connection notices from
     * notifyCalls.
     */
    private Set<IKernelCall>    mAllCalls            = new HashSet<IKernelCall>();
    /**
     * Lookup for calls. Entries from addCall are keyed by peer id. Free, video and callback calls
     * are keyed by their cid as a decimal string, for example cid 42 under "42". Every per-cid
     * method below looks up calls with that string form.
     */
    private Map<String, IKernelCall> mAllCallsReversed = new HashMap<String, IKernelCall>();
    /**
     * Statistics record of the current call. getVoipCallStat creates it on demand, and
     * saveCallStatInfo sets it back to null after recording it.
     */
    private VoipCallStat voipCallStat;
    /**
     * Set by saveCallStatInfo to the call id of the record it flushed, so it holds the id of the
     * last call saved.
     */
    private String preCallIdString;

    public void setPreCallIdString(String preCallIdString) {
        this.preCallIdString = preCallIdString;
    }

    public String getPreCallIdString() {
        return preCallIdString;
    }

    /**
     * Creates the record on demand and points the endpoint's log writer at it, so both sides write
     * to the same object. Because saveCallStatInfo nulls the field, the first call after a flush
     * returns a new, empty record.
     */
    public VoipCallStat getVoipCallStat() {
        if (voipCallStat == null) {
            voipCallStat = new VoipCallStat(WalkieTalkie.getContext());
            LogUtil.e(TAG, "getVoipCallStat new object");

            if (mEndpoint != null && mEndpoint.getLogWriter() != null){
                mEndpoint.getLogWriter().setVoipCallStat(voipCallStat);
            }
        }

        return voipCallStat;
    }

    /**
     * Flushes the record being replaced first, so its data is logged and not simply dropped. The
     * log writer is then rewired to the new record, which may be null.
     */
    public void setVoipCallStat(VoipCallStat voipCallStat) {
        if (this.voipCallStat != null) {
            saveCallStatInfo();
        }

        this.voipCallStat = voipCallStat;
        if (mEndpoint != null && mEndpoint.getLogWriter() != null){
            mEndpoint.getLogWriter().setVoipCallStat(voipCallStat);
        }
    }

    /**
     * Sets the finish time, copies the call id into preCallIdString, writes every stat field into
     * one JSON object, adds it to LogUtil's stat list and clears the record. With no record,
     * nothing is added. Quality fields are written only when a quality snapshot has been attached.
     */
    public void saveCallStatInfo() {
        LogUtil.d("VOIPENGINE", "saveCallStatInfo");
        if (voipCallStat == null) {
            LogUtil.d("VOIPENGINE", "saveCallStatInfo no call stat");
        }

        if (voipCallStat != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The finish time is stamped before the fields are read, so "finishTime" in the
                // JSON is the moment of this flush.
                voipCallStat.setFinishTime(new Date().getTime());

                preCallIdString = voipCallStat.getCallId();

                jsonObject.put("callId", voipCallStat.getCallId());

                jsonObject.put("callType", voipCallStat.getCallType());
                jsonObject.put("infoFlow", voipCallStat.getInfoFlow());
                jsonObject.put("postKidsFlow", voipCallStat.getPostKidsFlow());
                jsonObject.put("gapStat", voipCallStat.getGapStat());
                jsonObject.put("invalidInfo", voipCallStat.getInvalidGpInfo());
                jsonObject.put("statusFlow", voipCallStat.getStatusFlow());
                jsonObject.put("channel", voipCallStat.getChannelcode());
                jsonObject.put("ver", voipCallStat.getAppversion());
                jsonObject.put("imei", voipCallStat.getImei());
                jsonObject.put("edge", voipCallStat.getEdgeIp());
                jsonObject.put("callbackincoming", voipCallStat.getIncmoingNumber());
                jsonObject.put("callbackType", voipCallStat.getCallbackType());
                jsonObject.put("mac", voipCallStat.getMacAddress());
                jsonObject.put("networkName", voipCallStat.getNetworkName());
                jsonObject.put("networkType", voipCallStat.getNetworkType());
                jsonObject.put("caller", voipCallStat.getCaller());
                jsonObject.put("callee", voipCallStat.getCallee());
                jsonObject.put("wifiBssid", voipCallStat.getWifiBssid());
                jsonObject.put("callC2X", voipCallStat.getCallC2XType());

                jsonObject.put("isAnswered", voipCallStat.getIsAnswer());
                jsonObject.put("finalBev", voipCallStat.getFinalBev());

                jsonObject.put("isRoaming", voipCallStat.getIsRoaming());
                jsonObject.put("city", voipCallStat.getCity());
                jsonObject.put("latitude", voipCallStat.getLatitude());
                jsonObject.put("longitude", voipCallStat.getLongitude());

                jsonObject.put("inviteStart", voipCallStat.getInviteStartTime());
                jsonObject.put("talkStart", voipCallStat.getTalkStartTime());
                jsonObject.put("ringStart", voipCallStat.getRingStartTime());
                jsonObject.put("finishTime", voipCallStat.getFinishTime());
                jsonObject.put("lastState", voipCallStat.getLastState());
                jsonObject.put("platform", voipCallStat.getPlatform());


                jsonObject.put("optionsReqTime", voipCallStat.getOptionsReqTime());
                jsonObject.put("optionsRespTime", voipCallStat.getOptionsRespTime());
                jsonObject.put("optionsExecuteTime", voipCallStat.getExecuteRequestTime());

                jsonObject.put("rtpServerCands", voipCallStat.getRtpServerCands());
                jsonObject.put("rtpSelectedTime", voipCallStat.getRtpSelectedTime());
                jsonObject.put("rtpSelection", voipCallStat.getRtpSelection());
                jsonObject.put("relay1", voipCallStat.getR1Ip());
                jsonObject.put("relay2", voipCallStat.getR2Ip());
                jsonObject.put("sdkChannel", voipCallStat.getSdkChannel());
                jsonObject.put("sdkVersion", voipCallStat.getSdkVersion());
                jsonObject.put("codeFlow", voipCallStat.getCodeFlow());

                // The snapshot comes from onStreamDestroy or hangUp. If neither ran, the JSON
                // carries only the call-level fields.
                VoipCallQuality voipCallQuality = voipCallStat.getVoipCallQuality();
                if (voipCallQuality != null) {
                    jsonObject.put("rxTol", voipCallQuality.getRxTol());
                    jsonObject.put("rxDis", voipCallQuality.getRxDis());
                    jsonObject.put("rxDup", voipCallQuality.getRxDup());
                    jsonObject.put("rxLoss", voipCallQuality.getRxLoss());
                    jsonObject.put("rxRecorder", voipCallQuality.getRxReorder());

                    jsonObject.put("txTol", voipCallQuality.getTxTol());
                    jsonObject.put("txDis", voipCallQuality.getTxDis());
                    jsonObject.put("txDup", voipCallQuality.getTxDup());
                    jsonObject.put("txLoss", voipCallQuality.getTxLoss());
                    jsonObject.put("txRecorder", voipCallQuality.getTxReorder());
                    jsonObject.put("jbufNormalFrame", voipCallQuality.getJbufNormalFrame());
                    jsonObject.put("jbufMissFrame", voipCallQuality.getJbufMissFrame());
                    jsonObject.put("jbufZeroFrame", voipCallQuality.getJbufZeroFrame());
                    jsonObject.put("jbufPrefetchZeroFrame", voipCallQuality.getJbufZeroPrefetchFrame());
                    jsonObject.put("jbufEmptyOccurredCnt", voipCallQuality.getJbufEmptyOccurredCnt());
                    jsonObject.put("jbufMaxEmptyFrame", voipCallQuality.getJbufMaxEmptyFrame());
                    jsonObject.put("jbufSize", voipCallQuality.getJbufSize());
                    jsonObject.put("jbufBurst", voipCallQuality.getJbufBurst());
                    jsonObject.put("jbufAvgBurst", voipCallQuality.getJbufAvgBurst());
                    jsonObject.put("jbufDiscard", voipCallQuality.getJbufDiscard());
                    jsonObject.put("jbufEmpty", voipCallQuality.getJbufEmpty());
                    jsonObject.put("jbufLost", voipCallQuality.getJbufLost());

                    jsonObject.put("fecRxtol", voipCallQuality.getFecRxTol());
                    jsonObject.put("fecLossPkt", voipCallQuality.getFecLossPkt());
                    jsonObject.put("fecPutSrcCnt", voipCallQuality.getFecPutSrcCnt());
                    jsonObject.put("fecPutFakeCnt", voipCallQuality.getFecPutFakeCnt());
                    jsonObject.put("fecPutDecoderCnt", voipCallQuality.getFecPutDecoderCnt());

                    jsonObject.put("rtpRecvResendCnt", voipCallQuality.getRtpRecvResendCnt());
                    jsonObject.put("rtpRecv1stfecCnt", voipCallQuality.getRtpRecv1stfecCnt());
                    jsonObject.put("rtpRecv2ndfecCnt", voipCallQuality.getRtpRecv2ndfecCnt());
                    jsonObject.put("rtpRecvSrcCnt", voipCallQuality.getRtpRecvSrcCnt());
                    jsonObject.put("rtpLostCnt", voipCallQuality.getRtpLostCnt());
                    jsonObject.put("fecListEmptyCnt", voipCallQuality.getFecListEmptyCnt());
                    jsonObject.put("fecListPrefetchCnt", voipCallQuality.getFecListPrefetchCnt());
                    jsonObject.put("fecSsrcJumpCnt", voipCallQuality.getFecSsrcJumpCnt());
                    jsonObject.put("fecSeqJumpCnt", voipCallQuality.getFecSeqJumpCnt());
                    jsonObject.put("fecRepairPkt", voipCallQuality.getFecRepairPkt());
                    jsonObject.put("rtpFec2jbCnt", voipCallQuality.getRtpFec2jbCnt());

                    jsonObject.put("rtpRxResendCnt", voipCallQuality.getRtpRxResendCnt());

                    jsonObject.put("rtpFirstSeq", voipCallQuality.getRtpFirstSeq());
                    jsonObject.put("rtpLastSeq", voipCallQuality.getRtpLastSeq());
                    jsonObject.put("rtpRemainInBufferCnt", voipCallQuality.getRtpRemainInBufferCnt());
                    jsonObject.put("rtpSeqDelCnt", voipCallQuality.getRtpSeqDelCnt());
                    jsonObject.put("rtpCycleCnt", voipCallQuality.getRtpCycleCnt());
                    jsonObject.put("rtpRecvSrcTheoryCnt", voipCallQuality.getRtpRecvSrcTheoryCnt());
                    jsonObject.put("rtpJumpLostCnt", voipCallQuality.getRtpJumpLostCnt());
                    jsonObject.put("rtpPutDecoderCnt", voipCallQuality.getRtpPutDecoderCnt());
                    jsonObject.put("fecLowRecvRateCnt", voipCallQuality.getFecLowRecvRateCnt());

                    jsonObject.put("repairedCnt", voipCallQuality.getRepairedCnt());
                    jsonObject.put("rtpPutSrcPktCnt", voipCallQuality.getRtpPutSrcPktCnt());


                    jsonObject.put("rtpResendCnt", voipCallQuality.getRtpResendCnt());
                    jsonObject.put("sendSrcCnt", voipCallQuality.getSendSrcCnt());
                    jsonObject.put("send1stFecCnt", voipCallQuality.getSend1stFecCnt());
                    jsonObject.put("send2ndFecCnt", voipCallQuality.getSend2ndFecCnt());

                    jsonObject.put("missingFrameContinuous1Cnt", voipCallQuality.getMissingFrameContinuous1Cnt());
                    jsonObject.put("missingFrameContinuous2Cnt", voipCallQuality.getMissingFrameContinuous2Cnt());
                    jsonObject.put("missingFrameContinuous3Cnt", voipCallQuality.getMissingFrameContinuous3Cnt());
                    jsonObject.put("missingFrameContinuous4Cnt", voipCallQuality.getMissingFrameContinuous4Cnt());
                    jsonObject.put("missingFrameContinuous5Cnt", voipCallQuality.getMissingFrameContinuous5Cnt());
                    jsonObject.put("missingFrameContinuous6Cnt", voipCallQuality.getMissingFrameContinuous6Cnt());
                    jsonObject.put("missingFrameContinuous7Cnt", voipCallQuality.getMissingFrameContinuous7Cnt());
                    jsonObject.put("missingFrameContinuous8Cnt", voipCallQuality.getMissingFrameContinuous8Cnt());
                    jsonObject.put("missingFrameContinuous9Cnt", voipCallQuality.getMissingFrameContinuous9Cnt());
                    jsonObject.put("missingFrameContinuous10Cnt", voipCallQuality.getMissingFrameContinuous10Cnt());

                    jsonObject.put("zeroEmptyFrameContinuous1Cnt", voipCallQuality.getZeroEmptyFrameContinuous1Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous2Cnt", voipCallQuality.getZeroEmptyFrameContinuous2Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous3Cnt", voipCallQuality.getZeroEmptyFrameContinuous3Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous4Cnt", voipCallQuality.getZeroEmptyFrameContinuous4Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous5Cnt", voipCallQuality.getZeroEmptyFrameContinuous5Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous6Cnt", voipCallQuality.getZeroEmptyFrameContinuous6Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous7Cnt", voipCallQuality.getZeroEmptyFrameContinuous7Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous8Cnt", voipCallQuality.getZeroEmptyFrameContinuous8Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous9Cnt", voipCallQuality.getZeroEmptyFrameContinuous9Cnt());
                    jsonObject.put("zeroEmptyFrameContinuous10Cnt", voipCallQuality.getZeroEmptyFrameContinuous10Cnt());


                    jsonObject.put("zeroPrefetchFrameContinuous1Cnt", voipCallQuality.getZeroPrefetchFrameContinuous1Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous2Cnt", voipCallQuality.getZeroPrefetchFrameContinuous2Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous3Cnt", voipCallQuality.getZeroPrefetchFrameContinuous3Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous4Cnt", voipCallQuality.getZeroPrefetchFrameContinuous4Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous5Cnt", voipCallQuality.getZeroPrefetchFrameContinuous5Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous6Cnt", voipCallQuality.getZeroPrefetchFrameContinuous6Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous7Cnt", voipCallQuality.getZeroPrefetchFrameContinuous7Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous8Cnt", voipCallQuality.getZeroPrefetchFrameContinuous8Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous9Cnt", voipCallQuality.getZeroPrefetchFrameContinuous9Cnt());
                    jsonObject.put("zeroPrefetchFrameContinuous10Cnt", voipCallQuality.getZeroPrefetchFrameContinuous10Cnt());

                    jsonObject.put("finalPostkid", voipCallQuality.getFinalPostKidAddr());
                    jsonObject.put("postkidS2DCnt", voipCallQuality.getPostkidSingle2DoubleCnt());
                    jsonObject.put("postkidD2SCnt", voipCallQuality.getPostkidDouble2SingleCnt());

                    jsonObject.put("codec",""+voipCallStat.getCodec());

                    // Packs the average and the maximum of the two RTT lists into one text field
                    // instead of four numeric ones.
                    jsonObject.put("tsDelayInfo","aveC2c:"+voipCallStat.getListAverage(voipCallStat.rttC2CList) +" aveC2p:"+voipCallStat.getListAverage(voipCallStat.rttC2PList) + " maxC2c:" +voipCallStat.getListMax(voipCallStat.rttC2CList)+ " maxC2p:" + voipCallStat.getListMax(voipCallStat.rttC2PList));

                    LogUtil.d("rtt_RTT","aveC2c:"+voipCallStat.getListAverage(voipCallStat.rttC2CList)+" aveC2p:"+voipCallStat.getListAverage(voipCallStat.rttC2PList) +" maxC2c:"+voipCallStat.getListMax(voipCallStat.rttC2CList)+" maxC2p:"+voipCallStat.getListMax(voipCallStat.rttC2PList)+" codec:"+voipCallStat.getCodec());

                    LogUtil.d("VOIPENGINE", "########upload decoder stat########\n" + "first seq: " + voipCallQuality.getRtpFirstSeq() + "\n" + "last seq: " + voipCallQuality.getRtpLastSeq() + "\n" + "cycle count: " + voipCallQuality.getRtpCycleCnt() + "\n" + "total seq: " + voipCallQuality.getRtpRecvSrcTheoryCnt() + "\n" + "fec2jb count: " + voipCallQuality.getRtpFec2jbCnt() + "\n" + "src count: " + voipCallQuality.getRtpPutSrcPktCnt() + "\n" + "resend count: " + voipCallQuality.getRtpRxResendCnt() + "\n" + "repair count: " + voipCallQuality.getFecRepairPkt() + "\n" + "fec2jb but fake count: " + voipCallQuality.getFecPutFakeCnt() + "\n" + "lost count: " + voipCallQuality.getRtpLostCnt() + "\n" + "del count: " + voipCallQuality.getRtpSeqDelCnt() + "\n" + "remain in fec: " + voipCallQuality.getRtpRemainInBufferCnt() + "\n" + "jump lost count: " + voipCallQuality.getRtpJumpLostCnt() + "\n" + "in_prefetch count: " + voipCallQuality.getFecListEmptyCnt() + "\n" + "get but prefetching: " + voipCallQuality.getFecListPrefetchCnt() + "\n" + "ssrc jump: " + voipCallQuality.getFecSsrcJumpCnt() + "\n" + "seq jump: " + voipCallQuality.getFecSeqJumpCnt() + "\n" + "total recv: " + voipCallQuality.getFecPutDecoderCnt() + "\n" + "src recv: " + voipCallQuality.getRtpRecvSrcCnt() + "\n" + "1st fec recv: " + voipCallQuality.getRtpRecv1stfecCnt() + "\n" + "2nd fec recv: " + voipCallQuality.getRtpRecv2ndfecCnt() + "\n" + "resend recv: " + voipCallQuality.getRtpRecvResendCnt() + "\n" + "######upload decoder stat end######");
                    LogUtil.d("VOIPENGINE","voipcallstat id:"+voipCallStat.getCallId()+" txTol:"+voipCallQuality.getTxTol()+" rxTol:"+voipCallQuality.getRxTol()+" repcnt:"+voipCallQuality.getFecRepairPkt()+" fakecnt:"+voipCallQuality.getFecPutFakeCnt()+" resendcnt:"+voipCallQuality.getRtpResendCnt()+" rxresendcnt:"+voipCallQuality.getRtpRxResendCnt()+" repairedcnt:"+voipCallQuality.getRepairedCnt()+" rtprecvresendcnt:"+voipCallQuality.getRtpRecvResendCnt()+" rtpputdecodercnt:"+voipCallQuality.getRtpPutDecoderCnt()+" rtprecv1stfeccnt:"+voipCallQuality.getRtpRecv1stfecCnt()+" rtprecv2ndfeccnt:"+voipCallQuality.getRtpRecv2ndfecCnt() + " rtprecvsrccnt:"+voipCallQuality.getRtpRecvSrcCnt() +" rtpputsrcpktcnt:"+voipCallQuality.getRtpPutSrcPktCnt() +" rtpfec2jbcnt:"+voipCallQuality.getRtpFec2jbCnt()+" sendsrccnt:"+voipCallQuality.getSendSrcCnt()+" send1stfeccnt:"+voipCallQuality.getSend1stFecCnt()+" send2ndFecCnt:"+voipCallQuality.getSend2ndFecCnt()+" jbnormalframecnt:"+voipCallQuality.getJbufNormalFrame()+" jbmissingframecnt:"+voipCallQuality.getJbufMissFrame()+" jbzeroemptyframecnt:"+voipCallQuality.getJbufZeroFrame()+" jbzeroprefetchframecnt:"+voipCallQuality.getJbufZeroPrefetchFrame()+" missingframecontinuous1cnt:"+voipCallQuality.getMissingFrameContinuous1Cnt()+" missingframecontinuous2cnt:"+voipCallQuality.getMissingFrameContinuous2Cnt()+" missingframecontinuous3cnt:"+voipCallQuality.getMissingFrameContinuous3Cnt()+" missingframecontinuous4cnt:"+voipCallQuality.getMissingFrameContinuous4Cnt()+" missingframecontinuous5cnt:"+voipCallQuality.getMissingFrameContinuous5Cnt()+" missingframecontinuous6cnt:"+voipCallQuality.getMissingFrameContinuous6Cnt()+" missingframecontinuous7cnt:"+voipCallQuality.getMissingFrameContinuous7Cnt()+" missingframecontinuous8cnt:"+voipCallQuality.getMissingFrameContinuous8Cnt()+" missingframecontinuous9cnt:"+voipCallQuality.getMissingFrameContinuous9Cnt()+" missingframecontinuous10cnt:"+voipCallQuality.getMissingFrameContinuous10Cnt()+" zeroemptyframecontinuous1cnt:"+voipCallQuality.getZeroEmptyFrameContinuous1Cnt()+" zeroemptyframecontinuous2cnt:"+voipCallQuality.getZeroEmptyFrameContinuous2Cnt()+" zeroemptyframecontinuous3cnt:"+voipCallQuality.getZeroEmptyFrameContinuous3Cnt()+" zeroemptyframecontinuous4cnt:"+voipCallQuality.getZeroEmptyFrameContinuous4Cnt()+" zeroemptyframecontinuous5cnt:"+voipCallQuality.getZeroEmptyFrameContinuous5Cnt()+" zeroemptyframecontinuous6cnt:"+voipCallQuality.getZeroEmptyFrameContinuous6Cnt()+" zeroemptyframecontinuous7cnt:"+voipCallQuality.getZeroEmptyFrameContinuous7Cnt()+" zeroemptyframecontinuous8cnt:"+voipCallQuality.getZeroEmptyFrameContinuous8Cnt()+" zeroemptyframecontinuous9cnt:"+voipCallQuality.getZeroEmptyFrameContinuous9Cnt()+" zeroemptyframecontinuous10cnt:"+voipCallQuality.getZeroEmptyFrameContinuous10Cnt()+" zeroPrefetchFrameContinuous1Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous1Cnt()+" zeroPrefetchFrameContinuous2Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous2Cnt()+" zeroPrefetchFrameContinuous3Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous3Cnt()+" zeroPrefetchFrameContinuous4Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous4Cnt()+" zeroPrefetchFrameContinuous5Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous5Cnt()+" zeroPrefetchFrameContinuous6Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous6Cnt()+" zeroPrefetchFrameContinuous7Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous7Cnt()+" zeroPrefetchFrameContinuous8Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous8Cnt()+" zeroPrefetchFrameContinuous9Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous9Cnt()+" zeroPrefetchFrameContinuous10Cnt:"+voipCallQuality.getZeroPrefetchFrameContinuous10Cnt()+" grpsrccnt:"+voipCallQuality.getFecPutSrcCnt() + " final postkid:" + voipCallQuality.getFinalPostKidAddr());
                }
            } catch (Exception e) {

                // A failure part-way through leaves a partly filled object. That partial JSON is
                // still recorded below.
                LogUtil.e("voipcallstat", "sendCallStatInfo err:" + e.getMessage());

            }
            // The JSON is recorded before the field is cleared, so a flush that fails part-way
            // still logs what it gathered and the next getVoipCallStat starts a fresh record.
            LogUtil.addVoipCallStat(jsonObject.toString());
            voipCallStat = null;
        }
    }

    /**
     * Takes the call's quality snapshot into the current record when the media stream is torn
     * down. The record is flagged with setIsNeedAddStat(1) only if the call is then in a state
     * other than NULL, CONFIRMED or DISCONNECTED, that is, when the stream ends while the invite
     * is still in progress.
     */
    public void onStreamDestroy(CallWrapper call){
        if(voipCallStat != null && call != null) {

            voipCallStat.setVoipCallQuality(call.collectCallStat());
        }

        try {
            if (voipCallStat != null && call != null) {
                // getInfo can throw. The catch below logs the failure, and the quality snapshot
                // has already been stored by then.
                final CallInfo ci = call.getInfo();
                LogUtil.d("VOIPENGINE", "call state " + ci.getState());
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL
                        || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                        || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                }else{
                    // NULL, CONFIRMED and DISCONNECTED fall into the empty branch above and leave
                    // the flag as it was.
                    voipCallStat.setIsNeedAddStat(1);
                }
            }

        } catch (Exception e){
            LogUtil.e("VOIPENGINE", "onStreamDestroyed " + e.getMessage());
        }
    }

    /**
     * Finds the call under its decimal cid string, as stored by makeCall, onIncomingCall or
     * doCallbackCall. A missing call is only logged.
     */
    public void acceptCall(int cid) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            call.acceptCall(cid);
        }
        else {
            LogUtil.e(TAG, "accept call failed! no target call");
        }
    }


    /**
     * Does nothing when no call is stored under the cid.
     */
    public void startRecord(int cid, String filename) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            call.startRecord(filename);
        }
    }

    public void stopRecord(int cid) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            call.stopRecord();
        }
    }


    /**
     * Central sink for call state changes. CALL_STATUS_DISCONNECTED is terminal here: it sends the
     * disconnect broadcast, and a repeated DISCONNECTED for the tracked cid is dropped. The
     * listener hears every other change, even for cids that are not the tracked call.
     */
    public void onCallStateChange(int cid, final int from, final int to, final String param) {

        // This only drops a second DISCONNECTED for the cid already tracked. A DISCONNECTED for any
        // other cid still passes.
        if(mCallStatus == FreeCall.CALL_STATUS_DISCONNECTED && to == mCallStatus  && cid == mCid ) {
            LogUtil.e(TAG, cid + " already disconnected, ignore");
            return;
        }

        // The listener hears the change before the disconnect broadcast and before the tracked
        // state is updated. The tracked values are therefore still the old ones while the listener
        // runs.
        if (mNotifyListener != null) {
            mNotifyListener.onCallStateChange(cid, from, to, param);
        }

        // onCpuReleased broadcasts the STATE_DISCONNECTED action for any cid that disconnects, not
        // only the tracked one.
        if (to == FreeCall.CALL_STATUS_DISCONNECTED) {
            onCpuReleased();
        }

        // While the tracked call is CALLING, RINGING or TALKING, changes from other cids are still
        // forwarded and broadcast above, but they do not replace mCid or mCallStatus.
        if (isCalling() && cid != mCid) {
            LogUtil.e(TAG, mCid+" is calling , ignore new incoming call "+cid+" state");
            return;
        }
        // Example: cid 5 is TALKING and cid 7 reports RINGING. The listener hears about 7, but the
        // early return above keeps mCid at 5. Once 5 reports DISCONNECTED, isCalling turns false
        // and the next change from 7 takes over tracking.
        mCallStatus = to;
        mCid        = cid;


    }

    /**
     * Cancellable Runnable; it is the type of mRetryTimerHandle.
     */
    interface TimerHandler extends Runnable {
        void cancel();
    }

    /**
     * The worker thread starts here. With no endpoint and no task yet, run() simply waits on the
     * monitor until wakeup or runInWorkThread notifies it.
     */
    Kernel(Context appContext, IKernelNotify cb, AppInfo prmAppInfo) {

        mAppCtx                 = appContext;
        mAppInfo                = prmAppInfo;
        mNotifyListener         = cb;

        // start the worker thread
        this.start();
        TLog.d(TAG, "main thread: " + Thread.currentThread().getId() + ", create work thread:" + this.getId());
    }

    boolean hasEndpoint() {
        return mEndpoint != null;
    }

    /**
     * Logs when the endpoint or account is missing but still returns null, so callers must check
     * the result.
     */
    Account getAccount() {
        if(mEndpoint == null || mEndpoint.getAccount() == null){
            LogUtil.e(TAG,"bibi endpoint or account is null!");
        }
        return mEndpoint == null? null : mEndpoint.getAccount();
    }

    Account getDialerAccount() {
        if(mEndpoint == null || mEndpoint.getDialerAccount() == null){
            LogUtil.e(TAG,"dialer endpoint or account is null!");
        }
        return mEndpoint == null? null : mEndpoint.getDialerAccount();
    }

    public VoipEndpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * On each pass, the monitor is held while the task slot is checked. A task posted with
     * waitFinish runs right there, before canContinue is set, so its poster resumes only after it
     * has finished. Any other task is kept and run after the lock is released. Either way the slot
     * is emptied and the poster is notified. With no task and no endpoint the thread waits.
     * Otherwise the endpoint is polled outside the lock.
     */
    public void run() {

        while (true) {
            VoipEndpoint c;
            Runnable r = null;
            synchronized(this) {
                if (mWorkThreadTask != null) {
                    if (!mWorkThreadTask.waitFinish) {
                        r = mWorkThreadTask.runnable;
                    } else {
                        // This runs while the monitor is held, so wakeup and the posting thread
                        // block on the monitor until it finishes.
                        mWorkThreadTask.runnable.run();
                    }
                    // canContinue is what runInWorkThread waits for. For a detached task it is set
                    // before the task has run.
                    mWorkThreadTask.canContinue = true;
                    mWorkThreadTask = null;
                    c = mEndpoint;
                    notify();
                } else if (mEndpoint == null) {
                    try {

                        wait();

                    } catch (InterruptedException ignored) {
                        // That's ok
                    }
                    // Loops back so that a task posted during the wait is checked under the lock.
                    continue;
                } else
                    c = mEndpoint;
            }

            // After a detached task, the endpoint is polled with 0 so that events the task caused
            // are handled before the next slot check.
            if (r != null) {
                r.run();
                // Polling is skipped while deinit is tearing the endpoint down and once it is
                // gone, so run() never polls an endpoint that is being destroyed.
                if (c != null && !deinitling && mEndpoint != null)
                    c.run(0);
                continue;
            }

            if (c != null && !deinitling && mEndpoint != null) {
                // A long blocking poll. wakeup() calls the endpoint's own wakeup so that a newly
                // posted task does not wait for this poll to end.
                c.run(1000000);
            }
        }
    }

    /**
     * Points both accounts at a new edge server and restarts registration. This happens only when
     * the address or port differs from the last applied one, or when the kernel is in
     * NETWORK_ERROR. For example, the same address and port while IDLE only logs. Any exception,
     * such as a missing endpoint, is printed, and the last-edge fields are not updated.
     */
    void updateEdgeServer(String address, int port) {
        try {
            TLog.d(TAG, "updateEdgeServer address: " + address + ", port:" + port);
			if (!TextUtils.equals(address, lastEdgeAddr) || port != lastEdgePort || mStatus == STATUS_NETWORK_ERROR) {
				mEndpoint.getAccount().setEdgeServer(address, port);
				mEndpoint.getDialerAccount().setEdgeServer(address, port);
				lastEdgeAddr = address;
				lastEdgePort = port;

				// Entering REGISTERING runs startRegisterTransaction, which makes both accounts
				// register again with the new edge.
				changeKernelStatus(STATUS_REGISTERING);

			} else {
				TLog.d(TAG, "No change in edge");
			}
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * With an endpoint, the thread is blocked in its poll, so the endpoint is woken. Without one,
     * the thread is waiting on this monitor, so notify wakes it.
     */
    synchronized void wakeup() {

        if (mEndpoint != null)
            mEndpoint.wakeup();
        else
            notify();
    }

    /**
     * Sets a wake-up alarm for right now that delivers the incoming broadcast. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm replaces a pending one instead
     * of adding another.
     */
    void onCpuAcquired() {
        LogUtil.d(TAG, "onIncomingCall acquireForegroundLock start....");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.daltedex.telecom.voip.action.incoming");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppCtx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);

        LogUtil.d(TAG, "onIncomingCall acquireForegroundLock end....");
    }

    /**
     * Broadcasts the disconnected action. onCallStateChange calls this whenever a call reaches
     * DISCONNECTED.
     */
    void onCpuReleased() {

        Intent intent = new Intent("com.daltedex.telecom.voip.action.STATE_DISCONNECTED");
        mAppCtx.sendBroadcast(intent);

    }
    /**
     * Stores the user, then enters REGISTERING. On first use that creates the endpoint; later it
     * reuses or re-registers the accounts. All of this runs on the calling thread.
     */
    void setAccountInfo(UserInfo info) {
        TLog.d(TAG, "user setAccountInfo name:" + info.getUserName());
        mUserInfo = info;
        changeKernelStatus(STATUS_REGISTERING);
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    void setBusyStatus(boolean isBusy) {
        if(mEndpoint != null) {
            mEndpoint.setBusyStatus(isBusy);
        }

    }

    /**
     * Re-entering IDLE from IDLE still runs leaveIdle and then enterIdle. See changeKernelStatus.
     */
    private void eventRegistered() {

        TLog.d(TAG, "eventRegistered, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);

    }

    /**
     * If the tracked call is active, it is ended first with code 999 and error 4010. Then, under
     * the monitor, the endpoint's account is deleted, the CSeq counter is reset and the kernel
     * stops. The listener hears about the bad password last.
     */
    public void eventAuthenticateFailed() {
        TLog.d(TAG, "eventAuthenticateFailed, mCallStatus:" + mCallStatus);
        if (isCalling()) {
            JSONObject json = new JSONObject();
            FreeCall call = (FreeCall) mAllCallsReversed.get("" + mCid);
            try {
                json.put("code", 999);
                json.put("reason", "Authentication Failed");
                // mode is 1 for a callback call and 0 otherwise. call_id is sent as an empty
                // string when the call has none.
                if(call != null){
                    json.put("mode", (call.isCallBack() ? 1 : 0));
                    json.put("call_id", (call.getCallIdStr() == null ? "" : call.getCallIdStr()));
                }

                json.put("error_code", 4010);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onCallStateChange(mCid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
        }

        synchronized (this) {
            if (mEndpoint != null) {
                mEndpoint.deleteAccount();
            }
        }
        PJSIPCSeqManager.getInst().resetCSeq();

        changeKernelStatus(STATUS_STOP);

        mNotifyListener.onBadPassword();
    }

    /**
     * Stops the kernel, which disconnects any calls, and then tells the listener.
     */
    public void eventUnsupportedVersion() {

        TLog.d(TAG, "eventUnsupportedVersion, mStatus:" + mStatus);
        changeKernelStatus(STATUS_STOP);
        mNotifyListener.onUnsupportedVersion();
    }

    public void eventGroupDismissed(String[] groups) {

    }

    /**
     * The listener hears about the lost connection before the status change. The status change
     * then tells every call it is disconnected.
     */
    private void eventConnectionFailed() {

        mNotifyListener.onConnectionLost();

        changeKernelStatus(STATUS_NETWORK_ERROR);
    }

    /**
     * Starting a micro call forces IDLE. If the kernel was already IDLE, calls and listener get a
     * disconnected notice followed by a connected one.
     */
    private void eventUserMakeCall() {
        TLog.d(TAG, "eventUserMakeCall, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * Both foreground and background events only re-enter IDLE; mForeGround is not changed here.
     */
    void eventForeGround() {
        changeKernelStatus(STATUS_IDLE);
    }

    void eventBackGround() {
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * Calls are told they are connected and the listener that the kernel is online. Any pending
     * retry timer is dropped.
     */
    private void enterIdle() {

        TLog.d(TAG, "enterIdle, mStatus:" + mStatus);
        notifyCalls(CONNECTED);

        mNotifyListener.onOnlineStateChange(true);
        if (mRetryTimerHandle != null) {
            mRetryTimerHandle.cancel();
            mRetryTimerHandle = null;
        }
    }

    /**
     * Runs whenever IDLE is left, including a change from IDLE to IDLE.
     */
    private void leaveIdle() {
        TLog.d(TAG, "leaveIdle, mStatus:" + mStatus);
        notifyCalls(DISCONNECTED);
        mNotifyListener.onOnlineStateChange(false);
    }

    private void enterRegistering() {
        TLog.d(TAG, "enterRegistering");
        startRegisterTransaction();
    }

    /**
     * Only the calls are told here. The listener hears about the lost connection through
     * eventConnectionFailed, not through this entry action.
     */
    private void enterNetworkError() {

        TLog.d(TAG, "enterNetworkError");
        notifyCalls(DISCONNECTED);
    }

    /**
     * Without an endpoint there is nothing connected, so no call is notified.
     */
    private void enterStop() {
        TLog.d(TAG, "enterStop");
        if (mEndpoint != null) {
            notifyCalls(DISCONNECTED);
        }

    }

    /**
     * If a registration is already running, it only sets regPending; onRegisterStateChanged(false)
     * then calls this again once. Otherwise a fresh edge is selected. An account already on that
     * address and port re-registers, and any other account has its edge changed. mStatus is set
     * directly here, so no entry actions run and the listener is not told.
     */
    public void doReconnect(){
        LogUtil.d(TAG,"has pending reg: "+regPending);
        if(mStatus == STATUS_REGISTERING){
            LogUtil.d(TAG,"do reconnect, registering do noting");
            regPending = true;
        }else{
            PjAccount acc = (PjAccount) getAccount();
            PjAccount dialerAcc = (PjAccount) getDialerAccount();
            try{
                // Any failure, including a null selection or a missing account edge, is caught and
                // logged below.
                InetSocketAddress addr = new EdgeSelector().select(false);
                String edgeAddr = addr.getAddress().getHostAddress();
                int edgePort = addr.getPort();
                LogUtil.d(TAG,"do reconnect,new edge "+edgeAddr+":"+edgePort);

                if(acc != null) {
                    mStatus = STATUS_REGISTERING;
                    // Example: the account is on the selected address but on another port. The
                    // port check fails, so setEdgeServer is used instead of registration().
                    if(acc.getEdgeAddr().equals(edgeAddr)&&acc.getEdgePort() == edgePort) {
                        acc.registration();
                    } else{
                        acc.setEdgeServer(edgeAddr, edgePort);
                    }
                }

                if(dialerAcc != null){
                    mStatus = STATUS_REGISTERING;
                    if(dialerAcc.getEdgeAddr().equals(edgeAddr) && dialerAcc.getEdgePort() == edgePort){
                        dialerAcc.registration();
                    } else {
                        dialerAcc.setEdgeServer(edgeAddr, edgePort);
                    }
                }
            }catch (Exception e){
                LogUtil.e(TAG,"doReconnect exception :"+e.getMessage());
            }
        }
    }

    /**
     * Set when doReconnect is asked to run while registering. Every registration result clears it,
     * and a failed result uses it to retry once.
     */
    private boolean regPending = false;

    /**
     * Runs while holding the monitor, so run() cannot poll during the call. The first call creates
     * the endpoint from the current user, app info and stat record. Later calls ask the endpoint
     * for new main and dialer accounts and re-register any account that was not newly created.
     */
    private void startRegisterTransaction() {
        TLog.d(TAG, "startRegisterTransaction");

        synchronized (this) {
            if (mEndpoint == null) {
                TLog.d(TAG, "[TID:" +Thread.currentThread().getId() +"]create Kernel");
                try {
                    mEndpoint = new VoipEndpoint(mAppCtx, this, mUserInfo, mAppInfo, voipCallStat);
                    // The listener hears about creation only when the constructor succeeded.
                    mNotifyListener.onKernelCreated(mUserInfo.getUserName());

                } catch (IVoipCore.VoipTimeoutException e) {
                    // This nests a status change. The outer change has already set REGISTERING,
                    // and this one moves the kernel on to NETWORK_ERROR, which is the state that
                    // remains.
                    eventConnectionFailed();
                    TLog.printStackTrace(e);
                } catch (Exception e) {
                    TLog.e(TAG, "create VoipEndpoint failed:"+e.getMessage());
                    // After this failure mEndpoint stays null, so the next REGISTERING entry tries
                    // to create the endpoint again.
                    mNotifyListener.onKernelCreateFailed();
                    TLog.printStackTrace(e);
                }
            } else {
                try {
                    boolean isNewAccount = mEndpoint.newAccount(mAppCtx, this, mUserInfo, mAppInfo);
                    boolean isDialerNewAccount = mEndpoint.newDialerAccount(mAppCtx, this, mUserInfo, mAppInfo);
                    TLog.d(TAG, "registration: " + !isNewAccount);
                    // A false result means the account already existed, so it has to be asked to
                    // register again. A new account is not asked here.
                    if (!isNewAccount) {
                        mEndpoint.getAccount().registration();
                    }
                    if (!isDialerNewAccount) {
                        mEndpoint.getDialerAccount().registration();
                    }
                } catch (Exception e) {
                    TLog.e(TAG, "set Registration failed:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks only mAllCalls. Calls stored just by cid in mAllCallsReversed get no connected or
     * disconnected notice.
     */
    private void notifyCalls(boolean connected) {
        TLog.e(TAG, "notifyCalls:" + connected);
        for (IKernelCall ikc : mAllCalls) {
            if (ikc == null) {
                TLog.e(TAG, "Invalid call: " + ikc);
            } else if (connected)
                ikc.onNotifyConnected();
            else
                ikc.onNotifyDisconnected();
        }
    }

    /**
     * IWorkerThreadTaskRunner entry point; it only delegates.
     */
    public void runInWorkerThread(Runnable task, boolean waitFinish) {

        runInWorkThread(task, waitFinish);
    }

    /**
     * Holds the monitor, but every wait releases it so run() can take the task. It first waits for
     * a free slot, waking the loop every 100 ms. It then posts the task and waits, again every 100
     * ms, until the worker sets canContinue. There is no time limit: every 100 ms without
     * completion only logs a timeout warning. With waitFinish false the method returns once the
     * loop has picked the task up, before the task has run.
     */
    public synchronized void runInWorkThread(Runnable task, boolean waitFinish) {
        TLog.w(TAG, "runInWorkThread start = " + Thread.currentThread().getId());
        WorkThreadTask t = new WorkThreadTask(task, waitFinish);

        while (mWorkThreadTask != null) {
            wakeup();
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        mWorkThreadTask = t;

        while (true) {
            wakeup();

            try {
                wait(100);
            } catch (InterruptedException e) {
            }

            if (t.canContinue)
                break;
            else
                TLog.w(TAG, "runInWorkThread Timeout");
        }
    }

    // EndpointListener
    public void onRegisterStateChanged(boolean registered)
    {
        TLog.d(TAG, String.format("onRegisterStateChanged: registered=[%s]", registered));
        if (registered) {
            regPending = false;
            KernelProxy.resetRetryCount();
            eventRegistered();
        } else {
            changeKernelStatus(STATUS_NETWORK_ERROR);
            if(regPending){
                regPending = false;
                doReconnect();
            }
        }

    }

    /**
     * Returns null when the kernel is stopped, in network error or has no endpoint; REGISTERING
     * and IDLE both allow the call. The call uses the main account, not the dialer account.
     * addCall places it in both collections under its peer id, so it receives connection notices
     * and can be recovered by onRecoveredCall.
     */
    public MicroCall makeMicroCall(String userId, String phoneNumber, MicroCallStateChangeCallbackInterface
            microCallStateChangeCallback, TalkStateChangeCallbackInterface talkStateChangeCallback,
                                   RawRequestCallbackInterface rawRequestCallback) {
        if (mStatus == STATUS_STOP || mStatus == STATUS_NETWORK_ERROR) {
            return null;
        } else if (mEndpoint == null) {
            TLog.e(TAG, "NULL mEndpoint:" + mEndpoint);
            return null;
        }
        MicroCall call = new MicroCall(this, mEndpoint.getAccount(), userId, phoneNumber);
        call.setMicroCallStateChangeCallback(microCallStateChangeCallback);
        call.setTalkStateChangeCallback(talkStateChangeCallback);
        call.setRawRequestCallback(rawRequestCallback);
        addCall(call);
        // Moves the kernel to IDLE. If it was already IDLE, existing calls and the listener get a
        // disconnected notice followed by a connected one.
        eventUserMakeCall();
        return call;
    }

    /**
     * The WalkieTalkie.VIDEO_RESOLUTION_* codes map to fixed pjsua resolutions. Any other code gives
     * null, which setOption turns into false.
     */
    private pjsua_vid_resolution getResolutionForPjsua(int arg0) {
        pjsua_vid_resolution resolution = null;
        switch (arg0) {
            case WalkieTalkie.VIDEO_RESOLUTION_240x320:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_240x320;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_360x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_360x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_480x640:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_480x640;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_288x288:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_288x288;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_480x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_480x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_720x720:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_720x720;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_270x480:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_270x480;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_432x768:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_432x768;
                break;
            case WalkieTalkie.VIDEO_RESOLUTION_720x1280:
                resolution = pjsua_vid_resolution.PJSUA_VID_RESOLUTION_720x1280;
                break;
        }
        return resolution;
    }

    /**
     * Rounds a requested frame rate up to 15, 20 or 25 fps. Examples: 10 or any value up to 15
     * gives 15, 18 gives 20, and 30 gives 25, because anything above 20 is capped there.
     */
    private pjsua_vid_fps getFpsForPjsua(int arg0) {
        if (arg0 <= 15) {
            return pjsua_vid_fps.PJSUA_VID_FPS_15;
        }
        if (arg0 <= 20) {
            return pjsua_vid_fps.PJSUA_VID_FPS_20;
        }
        return pjsua_vid_fps.PJSUA_VID_FPS_25;
    }

    /**
     * Returns false only when there is no endpoint, the resolution code is unknown or the endpoint
     * throws. An unrecognised option falls through to true with no effect. Mute and speaker return
     * the state read back from AudioUtils, not the value requested. Options
     * INNER_OPTION_AUDIO_DEV_DEFAULT to INNER_OPTION_AUDIO_DEV_AGC_GAIN_PLAYBACK pass through with
     * the endpoint's own result.
     */
    public boolean setOption(int option, OptionParam optionParam) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setOption failed, endpoint is null!!" );
            return false;
        } else if (option == WalkieTalkie.OPTION_VIDEO_RESOLUTION) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_RESOLUTION optionParam:" + optionParam.arg0);
            pjsua_vid_resolution resolution = getResolutionForPjsua(optionParam.arg0);
            if (resolution == null) {
                return false;
            }
            try {
                mEndpoint.setVideoResolutionParam(resolution);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_VIDEO_FPS) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_FPS optionParam:" + optionParam.arg0);
            try {
                mEndpoint.setVideoFpsParam(getFpsForPjsua(optionParam.arg0));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_VIDEO_BITRATE) {
            LogUtil.d(TAG, "set option OPTION_VIDEO_BITRATE optionParam:" + optionParam.arg0);
            try {
                mEndpoint.setVideoBitrateParam(optionParam.arg0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (option == WalkieTalkie.OPTION_AUDIO_MUTE) {
            LogUtil.d(TAG, "set option OPTION_AUDIO_MUTE optionParam:" + optionParam.arg0);
            // Any non-zero arg0 turns mute on, and zero turns it off.
            AudioUtils.setMute(mAppCtx, optionParam.arg0 != 0);
            return AudioUtils.isMute(mAppCtx);
        } else if (option == WalkieTalkie.OPTION_AUDIO_SPEAKER) {
            LogUtil.d(TAG, "set option OPTION_AUDIO_SPEAKER optionParam:" + optionParam.arg0);
            AudioUtils.setHandsFree(mAppCtx, optionParam.arg0 != 0);
            return AudioUtils.isHandsFree(mAppCtx);
        } else if (option >= WalkieTalkie.INNER_OPTION_AUDIO_DEV_DEFAULT && option <= WalkieTalkie.INNER_OPTION_AUDIO_DEV_AGC_GAIN_PLAYBACK) {
            return mEndpoint.setOption(option, optionParam);
        } else if (option == WalkieTalkie.INNER_OPTION_DEBUG_POSTMAN) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_POSTMAN optionParam:" + optionParam.obj);
            // The debug options only store values in preferences under the keys shown. obj must be
            // a String, or the cast throws out of this method.
            PrefUtil.setKey("pjsip_test_postman", (String)optionParam.obj);
        } else if (option == WalkieTalkie.INNER_OPTION_DEBUG_POSTKID) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_POSTKID optionParam:" + optionParam.obj);
            PrefUtil.setKey("pjsip_test_postkid", (String)optionParam.obj);
        } else if (option == WalkieTalkie.INNER_OPTION_DEBUG_RX_LOST) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_RX_LOST optionParam:" + optionParam.arg0);
            // The integer arg0 is stored as given.
            PrefUtil.setKey("pjsip_test_rx_lost", optionParam.arg0);
        } else if (option == WalkieTalkie.INNER_OPTION_DEBUG_TX_LOST) {
            LogUtil.d(TAG, "set option INNER_OPTION_DEBUG_TX_LOST optionParam:" + optionParam.arg0);
            PrefUtil.setKey("pjsip_test_tx_lost", optionParam.arg0);
        }
        return true;
    }

    /**
     * Returns false when no call is stored under the cid; otherwise returns the call's own result.
     */
    public boolean setCallOption(int cid, int option, OptionParam optionParam) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if(call == null){
            return false;
        }
        return call.setCallOption(cid, option, optionParam);
    }

    /**
     * Sends one digit by wrapping it in a one-element array.
     */
    public void playDigits(char digit, int cid) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            call.playDigits(new char[] { digit });
        }
        else {
            LogUtil.d(TAG, "hangup failed! no target call:" + cid);
        }
    }

    /**
     * Starts a new stat record, flushing the previous one, then dispatches. FREE_CALL with callback
     * goes to the 2G callback path. Without a dialer account the call ends at once with
     * CALL_STATUS_DISCONNECTED and error 1015. FREE_CALL creates a FreeCall and VIDEO_CALL a
     * VideoCall under the cid string. MICRO_CALL does nothing here.
     */
    public void makeCall(final int type, final String peer, final int cid, final boolean callback, final String domain, final String options) {

        // Builds the new outgoing record before dispatching, so every path below, including the
        // failure paths, writes into this call's record.
        VoipCallStat voipCallStat = new VoipCallStat(WalkieTalkie.getContext());
        String acocuntNum = peer;

        voipCallStat.setCallType(VoipCallStat.VOIPCALL_OUTGOING);
        // substring(1) drops the first character of peer, so "s1234" becomes "1234". An empty peer
        // throws here, before any call is created or reported.
        voipCallStat.setCaller(acocuntNum.substring(1));
        voipCallStat.setExecuteRequestTime(new Date().getTime());
        voipCallStat.setCallee(peer.substring(1));
        // Replacing the record flushes the previous call's statistics first.
        setVoipCallStat(voipCallStat);

        if (callback && type == WalkieTalkie.FREE_CALL) {
            do2GCallBack(cid, peer);

        } else if (getDialerAccount() == null) {
            LogUtil.e(TAG, "makeCall failed, account is null!!");
            try {
                JSONObject json = new JSONObject();
                json.put("code", 999);
                json.put("reason", "account is null!");
                json.put("mode", 0);
                json.put("error_code", 1015);
                // from is the tracked call's status, which need not belong to this cid.
                onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
                // No flush has happened since the record was set above, so these fields land in
                // this call's record before it is saved.
                if(getVoipCallStat() != null){
                	getVoipCallStat().setCodeFlow(String.valueOf(999));
                	getVoipCallStat().setFinalBev("1015");
                }
                IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                if (cb != null) {
                    // Flushes and uploads only when a global callback is registered. Otherwise the
                    // record stays until the next flush.
                    saveCallStatInfo();
                    cb.uploadVoipState(LogUtil.getVoipCallStatLst());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The user's own stored number, or an empty string if none is stored; it is passed to
            // the new call.
            String phoneNumber = PrefEssentialUtil.getKeyString("phone_number", "");
            if (type == WalkieTalkie.FREE_CALL) {
                FreeCall call = new FreeCall(WalkieTalkie.getContext(), getDialerAccount(), this, peer, phoneNumber, false);
                call.setCid(cid);
                // The call is stored before makeCall, so state reports that arrive during makeCall
                // can already find it by cid.
                mAllCallsReversed.put("" + cid, call);
                call.makeCall(FreeCall.CALL_DIRECT, domain, options);
            } else if (type == WalkieTalkie.VIDEO_CALL) {
                VideoCall call = new VideoCall(WalkieTalkie.getContext(), getDialerAccount(), this, peer, phoneNumber);
                call.setCid(cid);
                mAllCallsReversed.put("" + cid, call);
                call.makeCall(FreeCall.CALL_DIRECT, domain, options);
            } else if (type != WalkieTalkie.MICRO_CALL) {
                TLog.e(TAG, "wrong call type !");
            }
        }
    }

    /**
     * The quality snapshot is taken before hangUp(code) runs. The stat is flushed and uploaded on
     * every path, including when no call exists for cid; that case reports CALL_STATUS_DISCONNECTED
     * with code 999.
     */
    public void hangUp(final int code, int cid) {
        VoipCallQuality voipCallQuality = null;
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if(call != null){
            // The snapshot is taken before the call is hung up, while the call object can still
            // report its counters.
            voipCallQuality = call.getCall().collectCallStat();
        }
        if(voipCallStat != null && voipCallQuality != null){
            voipCallStat.setVoipCallQuality(voipCallQuality);
        }

        if (call != null) {
            try {
                // If hangUp throws, the call may never report its end, so a DISCONNECTED with code
                // 999 is reported here instead.
                call.hangUp(code);
            } catch (JSONException e) {
                JSONObject json = new JSONObject();
                try {
                    json.put("code", 999);
                    json.put("reason", "hangup exception");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
            }
        }
        else {
            LogUtil.d(TAG, "hangup failed! no target call:" + cid);
            JSONObject json = new JSONObject();
            try {
                json.put("code", 999);
                json.put("reason", "no target call");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
        }
        // The flush happens after the hang-up request, so a report of the call's end can still
        // write into the record before it is saved.
        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
        if (cb != null) {
            saveCallStatInfo();
            cb.uploadVoipState(LogUtil.getVoipCallStatLst());
        }
    }

    // make a callback call after free call finished
    public void makeCallbackCall(int cid) {
        // With no call stored under the cid, this only logs.
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            try {
                // Ends the free call with CODE_CALLBACK. The stat is flushed here only when hangUp
                // throws.
                call.hangUp(WalkieTalkie.CODE_CALLBACK);
            } catch (JSONException e) {
                IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                if (cb != null) {
                    // The callback type is written before the flush so that it is part of the
                    // saved record.
                    getVoipCallStat().setCallbackType("mannual");
                    saveCallStatInfo();
                    cb.uploadVoipState(LogUtil.getVoipCallStatLst());
                }
                e.printStackTrace();
            }
        }
        else {
            LogUtil.d(TAG, "make callback call failed! no target call");
        }
    }


    /**
     * Sends a SIP INFO to the user's own number at the phone domain, carrying X-DalteDex-Call:
     * c2ptoc2c=1. Nothing is sent without a stored phone number or a dialer account.
     */
    public void convertCall(String phone) {
        // Reads the stored number; the phone argument is not read.
        String mPhone = PrefEssentialUtil.getKeyString("phone_number", "");

        LogUtil.d(TAG, "convert call mPhone:" + mPhone);

        // An empty stored number means no number has been saved, and nothing is sent.
        if (!mPhone.equals("")) {
        	if(getDialerAccount()!=null) {
				String domain = String.format("%s@phone.voip.example", mPhone);
				String targetUri = String.format("sip:%s", domain);

				SipTxOption sto = new SipTxOption();
				sto.setTargetUri(targetUri);

				SendInfoRequestParam prm = new SendInfoRequestParam();
				prm.setTxOption(sto);

				SipHeader h = new SipHeader();
				h.setHName("X-DalteDex-Call");
				h.setHValue(String.format("c2ptoc2c=%d", 1));
				// The header is added to the header list inside the request's own tx option.
				prm.getTxOption().getHeaders().add(h);
				LogUtil.i(TAG, "convertCall number= "+mPhone+",isCalling = "+isCalling());
				try {
					// A send failure is logged and not reported to the caller.
					getDialerAccount().sendInfoRequest(prm);
				} catch (Exception e) {
					LogUtil.e(TAG,"sendInfoRequest exception: "+e.getMessage());
				}
			}else{
				LogUtil.e(TAG,"convertCall failed,can't get current account");
			}
        }else{
        	LogUtil.i(TAG,"convertCall failed,can't get current phonenum");
		}
    }

    /**
     * Returns -1 when no call is stored under the cid. onNetworkChange relies on this, because -1
     * never matches a real category.
     */
    public int getCallCategory(int cid){
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if(call != null) {
            return call.getCallCategory();
        }
        else {
            LogUtil.d(TAG,"getCallCategory failed! no target call");
            return -1;
        }
    }

    /**
     * No cast here, so any IKernelCall stored under the cid string can answer.
     */
    public int getCallType(int cid){
        IKernelCall call = mAllCallsReversed.get("" + cid);
        if(call != null) {
            return call.getCallType();
        }
        else {
            LogUtil.d(TAG,"getCallType failed! no target call");
            return -1;
        }
    }

    /**
     * Returns -1 when no call is stored under the cid.
     */
    public int getCallStatus(int cid) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            return call.getCallStatus();
        }
        else {
            LogUtil.d(TAG,"getCallStatus! no target call");
            return -1;
        }
    }

    /**
     * Returns null when no call is stored under the cid.
     */
    public String getCallId(int cid) {
        FreeCall call = (FreeCall)mAllCallsReversed.get("" + cid);
        if (call != null) {
            return call.getCallId();
        }
        else {
            LogUtil.d(TAG,"make callback call failed! no target call");
            return null;
        }
    }

    /**
     * Lists the endpoint's audio devices and logs each one. If a device is named "OpenSL ES
     * Audio", it becomes both playback and capture device, and echo cancellation options are set
     * to 0, 0. With no such device the current devices are kept. Errors from the audio device
     * manager propagate to the caller.
     */
    public void setSoundDevice() throws Exception {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setSoundDevice failed, endpoint is null!!" );
            return;
        }
        AudioDevInfoVector devs = mEndpoint.audDevManager().enumDev();
        int opensl_dev = -1;
        for (int i = 0; i < devs.size(); i++) {
            AudioDevInfo dev = devs.get(i);
            // No break, so when several devices share the name, the last one wins.
            if (dev.getName().equals("OpenSL ES Audio"))
                opensl_dev = i;
            LogUtil.d("VOIPENGINE", "device:" + dev.getName() + ";driver:" + dev.getDriver() + "; in:" + dev.getInputCount() + "; out:" + dev.getOutputCount());
        }
        if (opensl_dev != -1) {
            mEndpoint.audDevManager().setPlayBackAndCaptureDev(opensl_dev, opensl_dev);
            mEndpoint.audDevManager().setEcOptions(0, 0);
        }
    }

    /**
     * CALLING, RINGING and TALKING count as in a call. IDLE (the initial value) and DISCONNECTED do
     * not.
     */
    private boolean isCalling() {
        return (mCallStatus == FreeCall.CALL_STATUS_CALLING
                || mCallStatus == FreeCall.CALL_STATUS_RINGING
                || mCallStatus == FreeCall.CALL_STATUS_TALKING);
    }

    /**
     * Only a timer of at least 1000 ms, on its first poll, with mCallStatus IDLE, gets a wakeup
     * alarm at now + msec; msec 5000 sets it 5 s ahead. Shorter timers and in-call states add no
     * alarm. The same PendingIntent reuse applies as in onCpuAcquired.
     */
    @Override
    public void onTimerSchedule(int msec, int poll_times) {
        LogUtil.d(TAG,"onTimerSchedule skip cpulock msc="+msec+",poll_times="+poll_times+",status="+mCallStatus);
        if(msec >= 1000) {
            if (mCallStatus == FreeCall.CALL_STATUS_IDLE && poll_times == 1) {
                AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("com.daltedex.telecom.voip.action.checklock");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppCtx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The delay is added to the current elapsed time, so the alarm fires msec after
                // now even while the device sleeps.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+msec, pendingIntent);
            }else{
                LogUtil.d(TAG,"onTimerSchedule skip cpulock in call status="+mCallStatus);
            }
        }
    }

    @Override
    public void onIncomingCallInfo(String peerId) {
        // Passed straight to the listener; no call object is created.
        mNotifyListener.onInComingCallInfo(peerId);

    }

    /**
     * An incoming call flushes the previous stat and gets a new cid from VoipCoreUtil. The
     * listener is told before the call object handles the incoming call. Voice calls are reported
     * as C2PTOC2C_CALL when isP2CC, otherwise as FREE_CALL; video calls as VIDEO_CALL.
     */
    @Override
    public void onIncomingCall(int callId, Map<String, String> xHeaders, boolean isP2CC, boolean isAnonymous) {
        TLog.v(TAG, "onIncomingCall : callId=[%s]", callId);
        if(mEndpoint == null) {
            TLog.e(TAG, "NULL mEndpoint !");
            return;
        }

        // The wake alarm is set before the headers are parsed, so it is set even when no call is
        // created below.
        this.onCpuAcquired();

        // Keys are looked up in lower case, so xHeaders must hold lowercase header names.
        String callType = xHeaders.get("X-Call-Type".toLowerCase());
        String callOptions = xHeaders.get("X-DalteDex-Options".toLowerCase());

        // The previous call's record is flushed, and no new one is made here. The first
        // getVoipCallStat for this call creates it.
        saveCallStatInfo();
        // The endpoint's callId identifies the call inside the endpoint. The separate cid from
        // VoipCoreUtil is the key used by every per-cid method.
        final int cid = VoipCoreUtil.generateCallId();
        TLog.v(TAG, "onIncomingCall : cid=[%s]", cid);
        if (callType != null){
            // A non-numeric X-Call-Type throws NumberFormatException out of this method. A numeric
            // type other than FREE_CALL or VIDEO_CALL creates no call, although the cid is already
            // taken and the wake alarm already set.
            int callT = Integer.valueOf(callType);
            switch(callT){
                case WalkieTalkie.FREE_CALL:
                    FreeCall freeCall = new FreeCall(mAppCtx, mEndpoint.getDialerAccount(), this, callId);
                    // Stored under the cid before the listener is told, so the listener can accept
                    // or hang up at once.
                    mAllCallsReversed.put("" + cid, freeCall);
                    freeCall.setCid(cid);
                    String phoneNumber = freeCall.getPhoneNumber();
                    mNotifyListener.onInComingCall(isP2CC ? WalkieTalkie.C2PTOC2C_CALL : WalkieTalkie.FREE_CALL, cid, phoneNumber, isAnonymous, callOptions);
                    freeCall.onIncomingCall(isP2CC);
                    break;
                case WalkieTalkie.VIDEO_CALL:
                    VideoCall videoCall = new VideoCall(mAppCtx, mEndpoint.getDialerAccount(), this, callId);
                    mAllCallsReversed.put("" + cid, videoCall);
                    videoCall.setCid(cid);
                    String phoneNum = videoCall.getPhoneNumber();
                    mNotifyListener.onInComingCall(WalkieTalkie.VIDEO_CALL, cid, phoneNum, isAnonymous, callOptions);
                    videoCall.onIncomingCall(isP2CC);
                    break;
            }
        } else { // no call type header: handle as a free call
            FreeCall freeCall = new FreeCall(mAppCtx, mEndpoint.getDialerAccount(), this, callId);
            mAllCallsReversed.put("" + cid, freeCall);
            freeCall.setCid(cid);
            String phoneNumber = freeCall.getPhoneNumber();

            mNotifyListener.onInComingCall(isP2CC ? WalkieTalkie.C2PTOC2C_CALL : WalkieTalkie.FREE_CALL, cid, phoneNumber, isAnonymous, callOptions);
            freeCall.onIncomingCall(isP2CC);

        }
    }

    @Override
    public void onRecoveredCall(int callId, boolean isGroupCall, String peerId) {
        TLog.d(TAG, "onRecoveredCall: callId=[%d], isGroupCall=[%s], peerId=[%s]",
                callId, isGroupCall, peerId);

        if (mEndpoint == null) {
            TLog.e(TAG, "onRecoveredCall: mEndpoint is null, return!!!");
            return;
        }

        IKernelCall callToBeFilled = mAllCallsReversed.get(peerId);
        if (callToBeFilled == null) {
            TLog.w(TAG, "onRecoveredCall: failed to find call, return!!!");
            return;
        } else if (!isGroupCall && (callToBeFilled.hasCallWrapper())) {
            TLog.w(TAG, String.format("onRecoveredCall: call has callWrapper, peerId=[%s], return!!!", peerId));
            return;
        }

        if (callToBeFilled instanceof IInnerCall) {
            CallWrapper cw = new CallWrapper((IInnerCall) callToBeFilled, mEndpoint.getAccount(), callId);
            callToBeFilled.replaceCallWrapper(cw);
        }

    }

    /**
     * Sends a JSON message on the main account. The request id goes into the request's user data.
     * Failures, including a missing endpoint, are caught and logged, so the caller gets no error.
     */
    public void sendMessage(final String recipient, final String msgBody, final int requestId) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        prm.setUserData(new RequestId(requestId));
        SipTxOption txOption = prm.getTxOption();
        txOption.setTargetUri("sip:" + recipient);
        txOption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txOption.setMsgBody(msgBody);

        // receipt in case of live bibi
        if (recipient.endsWith("@live.voip.example")) {
            SipHeader bibiLiveHeader = new SipHeader();
            bibiLiveHeader.setHName("X-operate");
            bibiLiveHeader.setHValue(getOperateValue(msgBody));
            txOption.getHeaders().add(bibiLiveHeader);
        }

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            TLog.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * optString returns an empty string when the key is missing, and a parse failure also leaves
     * the empty default.
     */
    private String getOperateValue(String msgBody) {
        String operate = "";
        try {
            JSONObject jsonObject = new JSONObject(msgBody);
            operate = jsonObject.optString("operate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return operate;
    }

    /**
     * Like the overload above, but adds caller headers first. xHeaders must not be null, since it
     * is iterated outside the try.
     */
    public void sendMessage(final String recipient, final String msgBody, final Map<String, String> xHeaders,
                            final int requestId) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        prm.setUserData(new RequestId(requestId));
        SipTxOption txOption = prm.getTxOption();
        txOption.setTargetUri("sip:" + recipient);
        txOption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txOption.setMsgBody(msgBody);

        for (String k: xHeaders.keySet()) {
            // The check is case-sensitive: "X-Foo" is kept and "x-foo" is dropped.
            if (!k.startsWith("X-")) {
                TLog.w(TAG, "App-specific SIP headers must start with X-. Dropping: %s", k);
                continue;
            }

            SipHeader currentHeader = new SipHeader();
            currentHeader.setHName(k);
            currentHeader.setHValue(xHeaders.get(k));
            txOption.getHeaders().add(currentHeader);
        }

        // receipt in case of live bibi
        if (recipient.endsWith("@live.voip.example")) {
            SipHeader bibiLiveHeader = new SipHeader();
            bibiLiveHeader.setHName("X-operate");
            bibiLiveHeader.setHValue(getOperateValue(msgBody));
            txOption.getHeaders().add(bibiLiveHeader);
        }

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            TLog.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * Offline voice goes out as an ordinary arbitrary message, with the same content type and the
     * same live-recipient header.
     */
    void sendOfflineVoiceMsg(String recipient, String msgBody, int requestId) {

        sendMessage(recipient, msgBody, requestId);
    }

    /**
     * Each of the endpoint callbacks below is forwarded unchanged to the listener.
     */
    @Override
    public void onReceiveOfflineVoice(String sender, String receiver, String pullUrl, long serverTs, int duration, long roomId, long callId, int transaction) {

        mNotifyListener.onReceiveOfflineVoice(sender, receiver, pullUrl, serverTs, duration,roomId,callId,transaction);
    }

    @Override
    public void onArbitraryMessageSent(int userData, int status, long serverTs) {

        mNotifyListener.onArbitraryMessageSent(userData, status, serverTs);
    }


    @Override
    public void onBakerDataChanged(BakerMessageType bakerMessageType) {
        mNotifyListener.onBakerDataChanged(bakerMessageType);
    }

    // EndpointListener
    public void onOptionsResponse(int cid, int code, String result)
    {

    }


    /**
     * Handled like any other connection failure: the listener is told, and the kernel enters
     * NETWORK_ERROR.
     */
    public void onConnectionLost() {
        eventConnectionFailed();
    }

    /**
     * Last transport state handled. onTransportState uses it to drop repeated callbacks.
     */
    private pjsip_transport_state lastTransportState;
    /**
     * Edge last applied by updateEdgeServer; it starts empty and 0, so the first call always
     * applies.
     */
    private String lastEdgeAddr = "";
    private int lastEdgePort = 0;

    /**
     * True while the endpoint's deinit runs, which keeps run() from polling it.
     */
    private boolean deinitling = false;
    /**
     * Name of the transport last reported CONNECTED, or empty when there is none.
     */
    private String currentTp="";

    @Override
    public void onTransportState(final OnTransportStateParam prm) {
        try{
            pjsip_transport_state state = prm.getState();
            String tpname = prm.getTpname();
            LogUtil.i(TAG, String.format("onTransportState state:%s ,tpname:%s, last connected tp:%s",state.toString(),tpname,currentTp));
            if(lastTransportState == state && currentTp.equals(tpname)){
                LogUtil.e(TAG, "duplicate callback!!");
            }else{
                if(state == pjsip_transport_state.PJSIP_TP_STATE_SHUTDOWN){
                    // Registering becomes IDLE directly, without entry actions. The
                    // lost-connection handling below then moves the kernel to NETWORK_ERROR.
                    if(mStatus == STATUS_REGISTERING)
                        mStatus = STATUS_IDLE;

                    if(currentTp.equals(""))
                        onConnectionLost();
                    else
                        if(currentTp.equals(tpname)) onConnectionLost();

                }else if(state == pjsip_transport_state.PJSIP_TP_STATE_CONNECTED){
                    if(mStatus != STATUS_IDLE){
                        changeKernelStatus(STATUS_IDLE);
                    }

                    currentTp = tpname;

                }else if(state == pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED){
                    if(currentTp.equals(tpname))
                        currentTp = "";
                }
                lastTransportState = state;
            }
        }catch (Exception e){
            LogUtil.e(TAG,"onTransportState exception: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Puts the call in both collections under its peer id, which makes it a target for connection
     * notices and for onRecoveredCall.
     */
    public void addCall(IKernelCall call) {
        TLog.d(TAG, String.format("addCall: peerId=[%s]", call.getPeerId()));
        mAllCalls.add(call);
        mAllCallsReversed.put(call.getPeerId(), call);
    }

    public void removeCall(IKernelCall call) {
        TLog.d(TAG, String.format("removeCall: peerId=[%s]", call.getPeerId()));
        mAllCalls.remove(call);
        mAllCallsReversed.remove(call.getPeerId());
    }

    /**
     * Removes only the cid entry; mAllCalls is not touched, since cid-keyed calls are never added
     * there. When callbackInfo is given, a callback call starts at once under the same cid. A cid
     * that is not stored is only logged, and no callback is made.
     */
    public void removeCall(int cid, CallbackInfo callbackInfo) {
        LogUtil.d(TAG, "removeCall call:" + cid);
        if (mAllCallsReversed.containsKey("" + cid)) {
            mAllCallsReversed.remove("" + cid);
            if (callbackInfo != null) {
                doCallbackCall(cid, callbackInfo);
            }
        }
        else {
            LogUtil.d(TAG, "removeCall can't find target call");
        }
    }

    /**
     * The callback call reuses the cid, so later acceptCall, hangUp or getCallStatus with that cid
     * reach it. Its stat is marked with call type VOIPCALL_CALLBACK.
     */
    private void doCallbackCall(int cid, CallbackInfo callbackInfo) {
        LogUtil.d(TAG, cid + " do callback");
        FreeCall callback = new FreeCall(WalkieTalkie.getContext(), getDialerAccount(), this, callbackInfo.getCallee(), callbackInfo.getCaller(), true);
        callback.setCid(cid);
        mAllCallsReversed.put("" + cid, callback);
        callback.makeCall(FreeCall.CALL_BACK, null, null);
        // If the record was flushed before, getVoipCallStat creates a fresh one here, and the
        // callback type is set on that.
        getVoipCallStat().setCallType(VoipCallStat.VOIPCALL_CALLBACK);
    }

    /**
     * Both offline voice recording methods only log when no endpoint exists.
     */
    public void startRecordOfflineVoice(String account) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "startRecordOfflineVoice failed, endpoint is null!!" );
            return;
        }
        mEndpoint.startRecordOfflineVoice(account);
    }

    public void stopRecordOfflineVoice(boolean cancel) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "stopRecordOfflineVoice failed, endpoint is null!!" );
            return;
        }
        mEndpoint.stopRecordOfflineVoice(cancel);
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void onPlaybackComplete() {
        mNotifyListener.onPlaybackComplete();
    }

    @Override
    public void onReceiveMessage(String senderNumber, String msgBody, Map<String, String> xHeader) {
        mNotifyListener.onReceiveMessage(senderNumber, msgBody, xHeader);
    }

    @Override
    public void onRecordStatus(int status, String userData, int duration, byte[] soundStream) {
        mNotifyListener.onRecordStatus(status, userData, duration, soundStream);
    }

    /**
     * Exit actions exist only for IDLE. Moving from IDLE to IDLE still runs leaveIdle and then
     * enterIdle, so calls and listener get a disconnected notice followed by a connected one.
     * Entry actions can change the status again, as REGISTERING can move to NETWORK_ERROR.
     */
    private void changeKernelStatus(int nextStatus){
        LogUtil.d(TAG,"kernel status change from: " + mStatus + " to " + nextStatus);
        switch (mStatus) {
            case STATUS_IDLE:
                leaveIdle();
                break;
            default:
        }

        mStatus = nextStatus;
        switch (mStatus) {
            case STATUS_IDLE:
                enterIdle();
                break;
            case STATUS_NETWORK_ERROR:
                enterNetworkError();
                break;
            case STATUS_REGISTERING:
                enterRegistering();
                break;
            case STATUS_STOP:
                enterStop();
                break;
        }
    }

    /**
     * Converts 16-bit samples to bytes for the endpoint. audio must hold at least samplecount
     * samples.
     */
    @Override
    public void setAudioRawData(int samplerate, short[] audio, int samplecount) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "setAudioRawData failed, endpoint is null!!" );
            return;
        }
        AudioRawDataParam param = new AudioRawDataParam();
        param.setAudioSampleRate(samplerate);
        // The length is in bytes, two per sample; for example, 160 samples give 320 bytes.
        param.setAudioBufLen(samplecount * 2);
        // 16-bit samples to little-endian bytes
        byte[] b = new byte[samplecount * 2];
        for (int i = 0; i < samplecount; i++) {
            // Low byte first: the sample 0x1234 becomes 0x34 then 0x12, and -1 becomes 0xFF, 0xFF.
            b[i * 2] = (byte) audio[i];
            b[i * 2 + 1] = (byte) (audio[i] >> 8);
        }
        param.setAudioBuf(b);
        mEndpoint.setAudioRawData(param);
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String recipient, String msgBody) {
        mNotifyListener.onReceive3rdPartyVideoMessage(recipient, msgBody);
    }

    /**
     * Returns 0 without an endpoint. Otherwise the endpoint works out the duration of the given
     * raw sound buffer.
     */
    public long getAudioDuration(byte[] soundStream) {
        if (mEndpoint == null) {
            TLog.w(TAG, "mEndpoint is null");
            return 0;
        } else {
            AudioRawDataParam prm = new AudioRawDataParam();
            prm.setAudioBuf(soundStream);
            return mEndpoint.getAudioDuration(prm);
        }
    }

    /**
     * Posted without waiting, so this returns once the worker has picked the task up, before
     * teardown has finished. deinitling keeps run() from polling during the teardown. Once
     * mEndpoint is null, run() waits again until a new task arrives.
     */
    public void deinit(){
        runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                if(mEndpoint != null) {
                    deinitling = true;
                    mEndpoint.deinit();
                }
                deinitling = false;

                mEndpoint = null;
            }
        }, false);
    }

    /**
     * Receives progress from CallbackInviter for calls started by do2GCallBack. State 2 is
     * recorded as "callbacksuccess" and state 3 as "callbackfailed"; every other state is ignored.
     */
    CallbackInviter.callback_listener mCallbackListener = new CallbackInviter.callback_listener() {

        @Override
        public void on_call_status_changed(int cid, String call_id, int state,
                                           int code, String reason, String extra_headers) {
            JSONObject json = new JSONObject();
            switch (state) {
                case 2:
                    try {
                        json.put("code", code);
                        json.put("reason", reason);
                        json.put("mode", 1);
                        json.put("call_id", call_id);

                        // Even a successful callback is reported to the listener as DISCONNECTED
                        // with mode 1.
                        onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
                        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                        // The record is flushed and uploaded only when a global callback is
                        // registered.
                        if (cb != null) {
                            saveCallStatInfo();
                            cb.uploadVoipState(LogUtil.getVoipCallStatLst());
                        }
                        getVoipCallStat().setFinalBev(reason);
                        getVoipCallStat().addStatusFlow("callbacksuccess");
                        getVoipCallStat().addInfoFlow("callbacksuccess");
                        getVoipCallStat().setRingStartTime(new Date().getTime());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        json.put("code", code);
                        json.put("reason", reason);
                        json.put("mode", 1);
                        json.put("call_id", call_id);
                        // The reason text picks the error code. "wait for trying timeout" gives
                        // 2006 and "wait for result timeout" gives 2005. "connect to turn server
                        // timeout" gives 1009 if EdgeSelector.allFailed is set, else 1007. Any
                        // other reason, including null, gives 1002.
                        if("wait for trying timeout".equals(reason)){
                            json.put("error_code", 2006);
                        }else if("wait for result timeout".equals(reason)){
                            json.put("error_code", 2005);
                        }else if("connect to turn server timeout".equals(reason)){
                            if(EdgeSelector.allFailed){
                                json.put("error_code", 1009);
                            }else{
                                json.put("error_code", 1007);
                            }
                        }else{
                            json.put("error_code", 1002);
                        }

                        onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
                        getVoipCallStat().setFinalBev(reason);

                        getVoipCallStat().addStatusFlow("callbackfailed");
                        // A null reason is kept out of the info flow, though "callbackfailed" is
                        // still added to the status flow.
                        if(reason != null)
                            getVoipCallStat().addInfoFlow(reason);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Reports IDLE to CALLING with code 100 before the invite is sent. An IOException ends the call
     * with error 1009 and flushes the stat. A JSONException is only logged.
     */
    private void do2GCallBack(int cid, String peer) {
        try {
            CallbackInviter callbackInviter = new CallbackInviter();
            String mPhone = PrefEssentialUtil.getKeyString("phone_number", "");
            // The invite header is built with mode "back".
            String invHeader = makeInviteHeader("back");

            String userAgent = AppInfo.getUserAgent(mAppInfo, true);

            JSONObject json = new JSONObject();
            json.put("code", 100);
            json.put("reason", "calling");
            json.put("mode", 1);

            // Reported as starting from IDLE, whatever the tracked state is, so that listeners see
            // a CALLING before the invite goes out.
            onCallStateChange(cid, FreeCall.CALL_STATUS_IDLE, FreeCall.CALL_STATUS_CALLING, json.toString());

            getVoipCallStat().setCallbackType("auto");

            // Results arrive later through mCallbackListener, carrying the same cid.
            callbackInviter.invite(mPhone, userAgent, mCallbackListener, peer, invHeader, cid);
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject json = new JSONObject();
            try {
                json.put("code", 999);
                json.put("reason", "exception occurred");
                json.put("mode", 1);
                json.put("error_code", 1009);
                onCallStateChange(cid, mCallStatus, FreeCall.CALL_STATUS_DISCONNECTED, json.toString());
                IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                if (cb != null) {
                    saveCallStatInfo();
                    cb.uploadVoipState(LogUtil.getVoipCallStatLst());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a semicolon-separated key=value string describing the device, network and location,
     * for example "manufacturer=Foo;model=Bar1;network=1;roaming=0;intl-roaming=0;mode=back".
     * Optional keys are added only when their source value is present. Manufacturer and model lose
     * all non-word characters, so "Foo-Bar 1" becomes "FooBar1".
     */
    public String makeInviteHeader(String mode) {

        String city = PrefUtil.getKeyString("websearch_loc_city", "");
        String lat = PrefUtil.getKeyString("websearch_loc_latitude", "");
        String lng = PrefUtil.getKeyString("websearch_loc_longitude", "");

        StringBuilder s = new StringBuilder();
        s.append("manufacturer=");
        s.append(Build.MANUFACTURER.replaceAll("\\W", ""));
        s.append(";");
        s.append("model=");
        s.append(Build.MODEL.replaceAll("\\W", ""));

        int plattype = NetworkUtils.getNetworkPlatType(mAppCtx);

        //network
        s.append(";");
        s.append("network=");
        s.append(plattype);

        String net = NetworkUtils.getExtraInfo(mAppCtx);

        if (!android.text.TextUtils.isEmpty(net)) {
            s.append(";");
            s.append("netname=");
            s.append(net);
        }
        //roaming
        s.append(";");
        // The roaming and intl-roaming keys are always sent as 0.
        s.append("roaming=");
        s.append("0");

        //intl-roaming
        s.append(";");
        s.append("intl-roaming=");
        s.append("0");

        //mode
        if(!android.text.TextUtils.isEmpty(mode)) {
            s.append(";");
            s.append("mode=");
            s.append(mode);
        }

        if(city != null && !android.text.TextUtils.isEmpty(city)){
            s.append(";");
            s.append("city=");
            s.append("");
        }

        if(lat != null && !android.text.TextUtils.isEmpty(lat)){
            s.append(";");
            s.append("lat=");
            s.append(lat);
        }

        if(lng != null && !android.text.TextUtils.isEmpty(lng)){
            s.append(";");
            s.append("lng=");
            s.append(lng);
        }

        // Any failure here, such as a refused telephony permission, is caught so that the header
        // is still returned without the cell fields.
        try {
            TelephonyManager tm = (TelephonyManager) mAppCtx.getSystemService(Context.TELEPHONY_SERVICE);
            String netmnc = tm.getNetworkOperator();

            if (!android.text.TextUtils.isEmpty(netmnc)) {
                s.append(";");
                s.append("netmnc=");
                s.append(netmnc);
            }

            // These two operator codes have their cell location read as CDMA base-station data.
            // Every other code uses the GSM area code and cell id.
            if (netmnc.equals("46003") || netmnc.equals("46011")) {
                CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
                if (location != null) {
                    s.append(";");
                    s.append("lac=");
                    s.append(location.getBaseStationId());
                    s.append(";");
                    s.append("bslat=");
                    s.append(location.getBaseStationLatitude());
                    s.append(";");
                    s.append("bslng=");
                    s.append(location.getBaseStationLongitude());
                }
            } else {
                GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
                if (location != null) {
                    s.append(";");
                    s.append("lac=");
                    s.append(location.getLac());
                    s.append(";");
                    s.append("cellid=");
                    s.append(location.getCid());
                }
            }
        } catch (Exception e) {
            LogUtil.e("VOIP", "get location info err:" + e.getMessage());
            // When the GSM cast fails on a CDMA location, the error message is matched and the
            // read is retried as CDMA. This depends on the exception's message text.
            if (e.getMessage() != null && e.getMessage().contains("CdmaCellLocation cannot be cast")) {
                LogUtil.d("VOIP", "get cdma location");
                try {
                    TelephonyManager tm = (TelephonyManager) mAppCtx.getSystemService(Context.TELEPHONY_SERVICE);
                    CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
                    if (location != null) {
                        s.append(";");
                        s.append("lac=");
                        s.append(location.getBaseStationId());
                        s.append(";");
                        s.append("bslat=");
                        s.append(location.getBaseStationLatitude());
                        s.append(";");
                        s.append("bslng=");
                        s.append(location.getBaseStationLongitude());
                    }
                } catch (Exception ex) {
                    LogUtil.e("VOIP", "get cdma location info err:" + ex.getMessage());
                }
            }
        }

        // The BSSID is added, in quotes, only when the plat type is -1 and a BSSID is available.
        if (-1 == plattype) {
            String bssid = NetworkUtils.getWifiBssid(mAppCtx);
            if (!android.text.TextUtils.isEmpty(bssid)) {

                s.append(";");
                s.append("bssid=\"");
                s.append(bssid);
                s.append("\"");
            }
        }

        return s.toString();
    }

    /**
     * Schedules the runnable on the endpoint's timer. Without an endpoint it does nothing, and
     * scheduling errors are only logged.
     */
    public void scheduleRunnable(Runnable runnable, int prmMsecDelay) {

        if (mEndpoint != null) {
            try {
                mEndpoint.timerSchedule(prmMsecDelay, runnable);
            } catch (Exception e) {
                LogUtil.e(TAG, "scheduleRunnable exception: " + e.getMessage());
            }
        }
    }

    /**
     * On network loss, only a tracked CALL_FROM_SELF call that is CALLING or RINGING is hung up,
     * with CODE_NETWORK_DISCONNECTED; mCid > 0 excludes the initial -1. When the network returns,
     * a carrier query is sent.
     */
    public void onNetworkChange() {
        boolean isNetworkAvaiable = NetworkUtils.isNetworkAvailable(mAppCtx);
        LogUtil.i(TAG, "onNetworkChange isNetworkAvaiable " + isNetworkAvaiable);

        if(!isNetworkAvaiable) {
            if(mCid > 0 && getCallCategory(mCid) == WalkieTalkie.CALL_FROM_SELF) {
                if (mCallStatus == FreeCall.CALL_STATUS_CALLING || mCallStatus == FreeCall.CALL_STATUS_RINGING) {
                    hangUp(WalkieTalkie.CODE_NETWORK_DISCONNECTED, mCid);
                }
            }
        } else {
            // Asks for carrier info again every time the network becomes available.
            sendQueryMessage();
        }

    }


    /**
     * carrierList must be "address port" separated by one space, for example "host 5060" gives
     * host and 5060. A missing or non-numeric port throws before the try. A failure to apply the
     * carrier to the main account, including a missing account, is only logged.
     */
    public void setCarrier(String carrierList, String carrierSign) {

        String[] st = carrierList.split(" ");
        String addr = st[0];
        int port = Integer.valueOf(st[1]);

        LogUtil.d(TAG, "setCarrier carrier: " + addr + ", " + port + "back carrier: " + carrierSign);

        CarrierParam param = new CarrierParam();
        param.setAddr(addr);
        param.setPort(port);

        try {
            getAccount().setCarrierInfo(param, carrierSign);
        } catch (Exception e) {
            LogUtil.e(TAG, "setCarrier exception: " + e.getMessage());
        }
    }

    /**
     * Needs a stored user id; without one, only an error is logged. The body is
     * {"version":"1.1","operate":"query-carrier"}, and the destination uses the user id as both
     * display name and user part. Nothing is sent without a main account, and send errors are
     * printed.
     */
    public void sendQueryMessage() {

        String uid = PrefEssentialUtil.getKeyString("account_user_id", "");

        if (uid.equals("")) {
            LogUtil.e(TAG, "sendQueryMessage failed! uid is null!");
        }
        else {
            SendQueryMessageParam param = new SendQueryMessageParam();
            param.setContentType(CONTENT_TYPE_QUERY_CARRIER);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_QUERY_VERSION, "1.1");
                jsonObject.put(KEY_QUERY_OPERATE, "query-carrier");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            param.setContent(jsonObject.toString());
            param.setDestUri(String.format("\"%s\" <sip:%s@dialer.andes.voip.example>", uid, uid));
            LogUtil.d(TAG, "sendQueryMessage target: " + param.getDestUri());

            if (getAccount() != null) {
                try {
                    getAccount().sendQueryMessage(param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The single-slot mailbox between runInWorkThread and run(). Both fields are read and written
     * only while the Kernel's monitor is held.
     */
    private class WorkThreadTask {

        public Runnable runnable;
        boolean waitFinish = false;
        /**
         * Set by the worker once the task is taken, and after it has run when waitFinish is true.
         * runInWorkThread returns when this is set.
         */
        boolean canContinue = false;

        WorkThreadTask(Runnable r, boolean wait) {
            waitFinish = wait;
            runnable = r;
        }
    }
}
