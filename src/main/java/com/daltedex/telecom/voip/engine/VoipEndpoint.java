/*
 * Wraps the pjsua2 native endpoint: the constructor picks an edge server address, merges a bundled
 * or downloaded sound config into preferences, then creates, configures and starts the library
 * with one TCP transport and two PjAccount objects (the second created with the dialer flag true).
 * The required order is libCreate, then config, libInit, transportCreate, both accounts, libStart,
 * and only then codec priorities and relay settings. The library runs with no worker threads, so
 * events are processed only when run() is called. Native callbacks are forwarded to the
 * EndpointListener, and timers go through a slot list shared by timerSchedule and onTimer. deinit
 * closes both accounts before the library is deleted.
 */
package com.daltedex.telecom.voip.engine;

import java.util.Locale;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.utils.LibLoadUtils;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.VoipConstant;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnGroupMessageParam;
import org.pjsip.pjsua2.OnOfflineVoiceStatusParam;
import org.pjsip.pjsua2.OnTimerParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class VoipEndpoint extends Endpoint {

    static {
        // Runs when the class is initialised, so the native pjsua2 library is loaded before any
        // inherited Endpoint method can be called.
        LibLoadUtils.loadLibrary("pjsua2");
    }

    public static final String TAG = "VoipEndpoint";

    private static final String KEY_POSTKIDS_VERSION = "postkids_version";
    private static final String KEY_POSTKIDS_LIST = "postkids_list";
    private static final String KEY_SOUND_VERSION = "sound_version";
    private static final String KEY_SOUND_CONFIG = "sound_config";
    private static final String KEY_FEC_VERSION = "voip_fec_version";
    private static final String KEY_FEC_LEVEL = "voip_fec_level";

    private static final String KEY_EARPHONE = "earphone";
    private static final String KEY_SPEAKER = "speaker";
    private static final String KEY_DEFAULT = "default";

    private static final String KEY_AEC = "aec";
    private static final String KEY_AEC_LATENCY = "aec_latency";
    private static final String KEY_NS = "ns";
    private static final String KEY_AGC = "agc";
    private static final String KEY_AGC_GAIN = "agc_gain";
    private static final String KEY_AGC_GAIN_PLAYBACK = "agc_gain_playback";

    private static final int DEFAULT_AEC = 0;
    private static final int DEFAULT_AEC_LATENCY = 120;
    private static final int DEFAULT_NS = 0;
    private static final int DEFAULT_AGC = 0;
    private static final int DEFAULT_AGC_GAIN = 60;
    private static final int DEFAULT_AGC_GAIN_PLAYBACK = 60;

    private static final String CODEC_G729 = "G729";
    private static final String CODEC_OPUS = "opus/16000/1";
    private static final String CODEC_iLBC = "iLBC/8000/1";

    private static final String CONFIG_FILE = "sdk_sound_config.json";
    private final int LOG_LEVEL = 5;
    private EndpointListener mEndpointListener;
    /**
     * Holds one pending timer callback per slot, where the slot index is what travels through the
     * native timer as user data; a null entry marks a free slot that timerSchedule may reuse.
     */
    private ArrayList<Runnable> timerRunnable = new ArrayList<>(5);

    //constants about ka interval
    public static final int KA_INTERVAL_FOREGROUND = 30;
    /**
     * Used as the initial interval passed to setTcpKaInterval in the constructor.
     */
    public static final int KA_INTERVAL_BACKGROUND = 90;
    public static final int SIP_REQUEST_TIMEOUT = 8;

    /**
     * Constants for the pjsip properties
     */
    public static final int WEBRTCAGC_COMPRESSION_GAIN_DB_DEFAULT = 10;

    /**
     * Public and nullable: deleteAccount and a failed newAccount set it to null, so callers must
     * check before use.
     */
    public PjAccount mAccount = null;
    public PjAccount dialerAccount = null;
    private PendingIntent mCpuLockIntent = null;

    private EpConfig mEndPointConfig;
    private TransportConfig mSipTpConfig;
    private MyRetriever mSystemStatusRetriever;
    private Context mAppCtx;
    private MyLogWriter mlogWriter;
    private ArrayList<Long> mNextWakeup = new ArrayList<>();

    /**
     * Any failure, including a null edge address or a native error, makes the catch block run
     * deinit, print the stack trace and rethrow. Cleanup therefore has to tolerate a partly built
     * object, which is why deinit null-checks every field.
     */
    public VoipEndpoint(Context context, final EndpointListener endpointListener, UserInfo userInfo, AppInfo appInfo, VoipCallStat voipCallStat)
            throws Exception {
        mAppCtx = context;
        mEndpointListener = endpointListener;

        try {
            EdgeSelector selector = new EdgeSelector();
            // The single chosen edge address is shared by both accounts created below.
            InetSocketAddress edgeAddr = selector.select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }
            LogUtil.d(TAG, edgeAddr.getAddress().getHostAddress() + ":" + edgeAddr.getPort());

            // Must run before the preferences are read further down, because it may write the
            // conf_ values that those reads fall back to.
            checkConfigFile();

            LogUtil.d(TAG, "before libCreate");

            // Creates the native library instance; no config object or transport can be used
            // before this call.
            libCreate();

            mEndPointConfig = new EpConfig();

            mEndPointConfig.getLogConfig().setLevel(LOG_LEVEL);
            mEndPointConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

            mSystemStatusRetriever = new MyRetriever();
            mEndPointConfig.getUaConfig().setSystemStatusRetriever(mSystemStatusRetriever);

            LogConfig log_cfg = mEndPointConfig.getLogConfig();

            mlogWriter = new MyLogWriter();
            mlogWriter.setVoipCallStat(voipCallStat);

            log_cfg.setWriter(mlogWriter);
            // Clears only the CR and newline bits from the default decoration mask and keeps every
            // other flag, so each record reaches MyLogWriter without trailing line breaks.
            log_cfg.setDecor(log_cfg.getDecor() &
                    ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                            pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

            UaConfig ua_cfg = mEndPointConfig.getUaConfig();
            ua_cfg.setUserAgent(AppInfo.getUserAgent(appInfo, false));
            // With main-thread-only mode and zero worker threads, the library polls nothing on its
            // own; events are handled only inside run(), which calls libHandleEvents.
            mEndPointConfig.getUaConfig().setMainThreadOnly(true);
            mEndPointConfig.getUaConfig().setThreadCnt(0);

            mEndPointConfig.getUaConfig().setMaxCalls(20);

            // Each media value takes the first value found: the pjsip_ preference, then the conf_
            // preference written by checkConfigFile, then the DEFAULT constant. Example: with no
            // pjsip_earphone_aec_latency and conf_earphone_aec_latency set to 80, the latency is
            // 80; with neither set it is 120.
            mEndPointConfig.getMedConfig().setEarphone_aec(PrefUtil.getKeyInt("pjsip_earphone_aec", PrefUtil.getKeyInt("conf_earphone_aec", DEFAULT_AEC)));
            mEndPointConfig.getMedConfig().setEarphone_aec_latency(PrefUtil.getKeyInt("pjsip_earphone_aec_latency", PrefUtil.getKeyInt("conf_earphone_aec_latency", DEFAULT_AEC_LATENCY)));
            mEndPointConfig.getMedConfig().setEarphone_ns(PrefUtil.getKeyInt("pjsip_earphone_ns", PrefUtil.getKeyInt("conf_earphone_ns", DEFAULT_NS)));
            mEndPointConfig.getMedConfig().setEarphone_agc(PrefUtil.getKeyInt("pjsip_earphone_agc", PrefUtil.getKeyInt("conf_earphone_agc", DEFAULT_AGC)));
            mEndPointConfig.getMedConfig().setEarphone_agc_gain(PrefUtil.getKeyInt("pjsip_earphone_agc_gain", PrefUtil.getKeyInt("conf_earphone_agc_gain", DEFAULT_AGC_GAIN)));
            mEndPointConfig.getMedConfig().setEarphone_agc_gain_playback(PrefUtil.getKeyInt("pjsip_earphone_agc_gain_playback", PrefUtil.getKeyInt("conf_earphone_agc_gain_playback", DEFAULT_AGC_GAIN_PLAYBACK))); // playback gain

            mEndPointConfig.getMedConfig().setSpeaker_aec(PrefUtil.getKeyInt("pjsip_speaker_aec", PrefUtil.getKeyInt("conf_speaker_aec", DEFAULT_AEC)));
            mEndPointConfig.getMedConfig().setSpeaker_aec_latency(PrefUtil.getKeyInt("pjsip_speaker_aec_latency", PrefUtil.getKeyInt("conf_speaker_aec_latency", DEFAULT_AEC_LATENCY)));
            mEndPointConfig.getMedConfig().setSpeaker_ns(PrefUtil.getKeyInt("pjsip_speaker_ns", PrefUtil.getKeyInt("conf_speaker_ns", DEFAULT_NS)));
            mEndPointConfig.getMedConfig().setSpeaker_agc(PrefUtil.getKeyInt("pjsip_speaker_agc", PrefUtil.getKeyInt("conf_speaker_agc", DEFAULT_AGC)));
            mEndPointConfig.getMedConfig().setSpeaker_agc_gain(PrefUtil.getKeyInt("pjsip_speaker_agc_gain", PrefUtil.getKeyInt("conf_speaker_agc_gain", DEFAULT_AGC_GAIN)));
            mEndPointConfig.getMedConfig().setSpeaker_agc_gain_playback(PrefUtil.getKeyInt("pjsip_speaker_agc_gain_playback", PrefUtil.getKeyInt("conf_speaker_agc_gain_playback", DEFAULT_AGC_GAIN_PLAYBACK)));// playback gain

            // FEC is switched on with fixed group and source packet counts; the per-level ratio
            // strings below are passed to the native layer as-is.
            mEndPointConfig.getMedConfig().setFec_enabled(1);
            mEndPointConfig.getMedConfig().setGrp_pkts(7);
            mEndPointConfig.getMedConfig().setSrc_pkts(5);
            mEndPointConfig.getMedConfig().setSec_grp_pkts(18);

            mEndPointConfig.getMedConfig().setEcTailLen(0);
            mEndPointConfig.getMedConfig().setSndPlayLatency(0);
            mEndPointConfig.getMedConfig().setSndRecLatency(0);
            mEndPointConfig.getMedConfig().setNoVad(true);
            mEndPointConfig.getMedConfig().setFec_ratio(VoipConstant.VOIP_FEC_LEVEL_CONFIG);//客户端fec定制参数
            mEndPointConfig.getMedConfig().setWifi_fec_ratio("5,6,15|10,7,15|15,8,15|20,9,15|25,5,22|30,5,25|40,5,28|100,5,35");

            mEndPointConfig.getMedConfig().setStream_type(AudioUtils.getStreamType());

            mEndPointConfig.getMedConfig().setVidPreviewEnableNative(false);

            //for ut
            mEndPointConfig.getMedConfig().setRxDropPct(PrefUtil.getKeyInt("pjsip_test_rx_lost", 0));
            // Both drop percentages come from test preferences and default to 0, so no packets are
            // dropped unless those keys are set.
            mEndPointConfig.getMedConfig().setTxDropPct(PrefUtil.getKeyInt("pjsip_test_tx_lost", 0));

            LogUtil.d(getClass(), "before libInit");
            // Applied before libInit so the timeout is in place when the library is initialised
            // with mEndPointConfig.
            setTsxTimeout(SIP_REQUEST_TIMEOUT);
            libInit(mEndPointConfig);

            mSipTpConfig = new TransportConfig();
            // The TCP transport is created after libInit and before the accounts, and it is the
            // only transport this class creates.
            transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, mSipTpConfig);

            LogUtil.d(getClass(), "new PJSIPCore new account");
            // The two accounts differ only in the final boolean, which is false here and true for
            // dialerAccount.
            mAccount = new PjAccount(endpointListener, userInfo, edgeAddr.getAddress().getHostAddress(),
                    edgeAddr.getPort(), appInfo, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), false);

            dialerAccount = new PjAccount(endpointListener, userInfo, edgeAddr.getAddress().getHostAddress(),
                    edgeAddr.getPort(), appInfo, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), true);

            // The library is started only after the transport and both accounts exist.
            libStart();

            setBusyStatus(false);
            // The keep-alive interval starts at the background value of 90.
            setTcpKaInterval(KA_INTERVAL_BACKGROUND);


            // Codec priorities are set after libStart, once codecEnum can list the installed
            // codecs.
            setupCodec();

            final boolean enable = true;
            final int testSeconds = 2;
            final float goodRecvRate = 0.7f;
            final float doubleModeRecvRate = 0.3f;
            // Passes fixed values: enabled, a 2 second test, and received-rate thresholds of 0.7
            // and 0.3.
            setRelayConfig(enable, testSeconds, goodRecvRate, doubleModeRecvRate);

        } catch (Exception e) {
            deinit();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The user data is the TimerIndex that timerSchedule passed to utilTimerSchedule, so its index
     * selects the stored callback.
     */
    @Override
    public void onTimer(OnTimerParam prm) {
        super.onTimer(prm);
        LogUtil.d(getClass(), "onTimer");
        int idx = TimerIndex.getIndex(prm.getUserData());
        Runnable r = timerRunnable.get(idx);
        // The slot is freed before the callback runs, so a callback that calls timerSchedule again
        // can take this same slot.
        timerRunnable.set(idx, null);
        r.run();
    }

    /**
     * Exceptions thrown by the listener are caught and logged here, so they never propagate back
     * into the native callback.
     */
    @Override
    public void onTimerSchedule(int expire_ms, int next_expire_count) {

        try {
            mEndpointListener.onTimerSchedule(expire_ms, next_expire_count);
        } catch (Exception e) {
            LogUtil.e(TAG, "onTimerSchedule exception: " + e.getMessage());
        }
    }

    public void onCpuAcquired() {
    }

    /**
     * Stores the runnable in the first free slot and passes that slot's index to the native timer;
     * onTimer later looks it up and clears it. Because slots are reused, the list grows only to
     * the largest number of timers pending at the same time.
     */
    public void timerSchedule(int msecDelay, Runnable runnable) {

        LogUtil.d(getClass(), "timerSchedule %d", msecDelay);

        // Linear scan for the first null slot. Example: with slots [A, null, B] the new runnable
        // goes to index 1; with [A, B] idx ends at 2 and the runnable is appended.
        int idx = 0;
        while (idx < timerRunnable.size()) {
            if (timerRunnable.get(idx) == null) {
                break;
            }
            ++idx;
        }
        if (idx == timerRunnable.size()) {
            timerRunnable.add(runnable);
        } else {
            timerRunnable.set(idx, runnable);
        }
        TimerIndex data = new TimerIndex(idx);
        try {
            utilTimerSchedule(msecDelay, data);
        } catch (Exception e) {
            LogUtil.e(getClass(), "exception in utilTImerSchedule:" + e.getMessage());
        }

    }

    /**
     * Replaces each character that is not an ASCII letter, a digit or a dot with an underscore,
     * for example "Pixel 7" becomes "Pixel_7"; null or empty input gives "".
     */
    private String trimUserAgentField(String str) {
        return TextUtils.isEmpty(str) ? "" : str.replaceAll("[^a-zA-Z0-9.]", "_");
    }

    /**
     * Processes pending library events for at most timeout_msec; since no worker threads are
     * configured, this is the only place callbacks and timers fire.
     */
    public void run(int timeout_msec) {
        libHandleEvents(timeout_msec);
    }

    public void wakeup() {
        libWakeup();
    }

    /**
     * Closes both accounts and sets both fields to null, so newAccount and newDialerAccount can
     * create them again.
     */
    public void deleteAccount() {
        if (mAccount != null) {
            mAccount.close();
            mAccount = null;
        }
        if (dialerAccount != null) {
            dialerAccount.close();
            dialerAccount = null;
        }
    }

    /**
     * Also used as the constructor's failure cleanup, so every step is guarded against fields that
     * were never set. Unlike deleteAccount, it leaves the account fields holding the closed
     * objects.
     */
    public void deinit() {
        String TAG_DEINIT = "VOIPENGINE";
        LogUtil.d(TAG_DEINIT, "[TID:" + Thread.currentThread().getId() + "]deinit start");
        Runtime.getRuntime().gc();
        LogUtil.d(TAG_DEINIT, "deinit GC complete");
        // Accounts are closed before delete() below, because delete() tears down the library they
        // belong to.
        if (mAccount != null) {
            mAccount.close();
        }

        if (dialerAccount != null) {
            dialerAccount.close();
        }

        /* Explicitly delete all pjsua objects left in the memory */
        delete();

        // The config objects are released after the endpoint itself has been deleted.
        if (mEndPointConfig != null) {
            mEndPointConfig.delete();
        }

        if (mSipTpConfig != null) {
            mSipTpConfig.delete();
        }
        LogUtil.d(TAG_DEINIT, "[TID:" + Thread.currentThread().getId() + "]deinit end");
    }


    /**
     * Priority comes from a substring match on the codec id, and the first match wins: opus at
     * 16000 Hz mono gets 200, iLBC 190, any G729 id 128. Every other codec gets 0, which pjsua
     * treats as disabled.
     */
    private void setupCodec() throws Exception {

        CodecInfoVector codec_vec = codecEnum();
        LogUtil.d("VOIPENGINE", "codec size: " + codec_vec.size());
        for (int i = 0; i < codec_vec.size(); i++) {
            CodecInfo ci = codec_vec.get(i);
            if (ci != null) {
                String codecId = ci.getCodecId();
                if (!TextUtils.isEmpty(codecId)) {
                    LogUtil.d("VOIPENGINE", "installed codec: " + codecId);
                    short priority = 0;
                    if (codecId.contains(CODEC_G729)) {
                        priority = 128;
                    } else if (codecId.contains(CODEC_iLBC)) {
                        priority = 190;
                    } else if (codecId.contains(CODEC_OPUS)) {
                        priority = 200;
                    }
                    codecSetPriority(codecId, priority);
                }
            }
        }

    }

    public PjAccount getAccount() {
        return mAccount;
    }


    public PjAccount getDialerAccount() {
        return dialerAccount;
    }

    /**
     * Returns true only when a new account was created, and false without doing anything when
     * mAccount already exists. A fresh edge address is selected each time, and a null result
     * throws a VoipTimeoutException before any account is touched.
     */
    public boolean newAccount(Context context, EndpointListener endpointListener, UserInfo userInfo, AppInfo appInfo) throws Exception {
        if (mAccount == null) {
            EdgeSelector selector = new EdgeSelector();
            InetSocketAddress edgeAddr = selector.select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }

            try {
                mAccount = new PjAccount(endpointListener, userInfo, edgeAddr.getAddress().getHostAddress(),
                        edgeAddr.getPort(), appInfo, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), false);
            } catch (Exception e) {
                // On failure both accounts are closed and cleared, including dialerAccount, before
                // the exception is rethrown.
                deleteAccount();
                e.printStackTrace();
                throw e;
            }
            return true;
        }
        return false;

    }

    /**
     * Same flow as newAccount, but for the account created with the dialer flag true; failure here
     * also clears both accounts through deleteAccount.
     */
    public boolean newDialerAccount(Context context, EndpointListener endpointListener, UserInfo userInfo, AppInfo appInfo) throws Exception {
        if (dialerAccount == null) {
            EdgeSelector selector = new EdgeSelector();
            InetSocketAddress edgeAddr = selector.select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }

            try {
                dialerAccount = new PjAccount(endpointListener, userInfo, edgeAddr.getAddress().getHostAddress(),
                        edgeAddr.getPort(), appInfo, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), true);
            } catch (Exception e) {
                deleteAccount();
                e.printStackTrace();
                throw e;
            }
            return true;
        }
        return false;

    }


    /**
     * The base handler runs first, and the event is dropped with an error log if no listener is
     * set.
     */
    public void onTransportState(OnTransportStateParam prm) {
        super.onTransportState(prm);
        if (mEndpointListener == null) {
            LogUtil.e("VOIPENGINE", "Invalid mEndpointListener:" + mEndpointListener);
            return;
        }
        mEndpointListener.onTransportState(prm);
    }

    public void onPlaybackComplete() {
        if (mEndpointListener == null) {
            LogUtil.e("VOIPENGINE", "Invalid mEndpointListener:" + mEndpointListener);
            return;
        }
        mEndpointListener.onPlaybackComplete();
    }

    public void onReceiveGroupMessage(OnGroupMessageParam prm) {
    }

    /**
     * Returns the default of 10, except when Build.MANUFACTURER equals one fixed string exactly,
     * in which case it returns 35.
     */
    private int getWebRtcAgcCompressionGainDB() {
        int gainDB;
        gainDB = WEBRTCAGC_COMPRESSION_GAIN_DB_DEFAULT;
        if ("Xiaomi".equals(Build.MANUFACTURER)) {
            gainDB = 35;
        }
        return gainDB;
    }

    /**
     * Maps the native status to onRecordStatus. Statuses 0 and 1 carry a zero duration and an
     * empty byte array, 2 and 3 carry the real duration and audio buffer, and any other value is
     * ignored.
     */
    @Override
    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) {
        int status = prm.getStatus();
        LogUtil.i("VOIPENGINE", "onOfflineVoiceStatus, status: %d", status);
        switch (status) {
            case 0:
                mEndpointListener.onRecordStatus(0, prm.getUserData(), 0, new byte[0]);
                break;
            case 1:
                mEndpointListener.onRecordStatus(1, prm.getUserData(), 0, new byte[0]);
                break;
            case 2:
                mEndpointListener.onRecordStatus(2, prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
            case 3:
                mEndpointListener.onRecordStatus(3, prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
        }
    }

    /**
     * Messages with an empty body or sender are logged and dropped before the listener is called.
     */
    @Override
    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam prm) {
        if (TextUtils.isEmpty(prm.getJsonBody()) || TextUtils.isEmpty(prm.getFrom())) {
            LogUtil.e("VOIPENGINE", "Invalid 3rdparty video message, msgBody:" + prm.getJsonBody() + ", from:" + prm.getFrom());
            return;
        }

        String userUri = prm.getFrom();
        // Splits on the URI prefix, the transport parameter and the closing bracket to extract the
        // user part. Example: "<sip:1001@host;transport=tcp>" splits into ["", "1001@host",
        // "tcp"], so index 1 gives "1001@host"; a string with none of these delimiters yields one
        // element and is passed through unchanged.
        String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
        if (strArray.length >= 2) {
            userUri = strArray[1];
        }

        mEndpointListener.onReceive3rdPartyVideoMessage(userUri, prm.getJsonBody());
    }

    /**
     * Ignores both arguments, only logs, and always returns true.
     */
    public boolean setOption(int OPT_PJSIP_FUNCTION, OptionParam optionParam) {
        LogUtil.d(TAG, "IGNORE THIS OPTION");
        return true;
    }

    public MyLogWriter getLogWriter() {
        return mlogWriter;
    }

    /**
     * Copies settings from the JSON file into preferences. Each of the three sections is applied
     * only when its version is higher than the stored one, which defaults to 0. Example: file
     * version 3 against stored 2 overwrites the values and stores 3; an equal version leaves
     * everything untouched.
     */
    private void checkConfigFile() {
        Context context = WalkieTalkie.getContext();
        // Without a context nothing is read, and the constructor continues with whatever
        // preferences are already stored.
        if (context == null) {
            LogUtil.w(TAG, "checking config file, context null");
            return;
        }

        InputStream inputStream = null;

        try {
            // A copy in the app's private files directory takes precedence over the one bundled in
            // the assets.
            File sdconf = context.getFileStreamPath(CONFIG_FILE);
            if (sdconf.exists()) {
                inputStream = new FileInputStream(sdconf);
            } else {
                inputStream = context.getAssets().open(CONFIG_FILE);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            final String content = bos.toString("utf-8");
            JSONObject root = new JSONObject(content);

            // Only the FEC level string and its version are stored here.
            if (root.has(KEY_FEC_VERSION) && root.has(KEY_FEC_LEVEL)) {
                int version = root.getInt(KEY_FEC_VERSION);
                String value = root.getString(KEY_FEC_LEVEL);

                int oldversion = PrefUtil.getKeyInt("pjsip_fec_version", 0);
                if (version > oldversion) {
                    PrefUtil.setKey("pjsip_fec_level", value);
                    PrefUtil.setKey("pjsip_fec_version", version);
                }
            }

            // Stored the same way as the FEC section, under its own version key.
            if (root.has(KEY_POSTKIDS_VERSION) && root.has(KEY_POSTKIDS_LIST)) {
                int version = root.getInt(KEY_POSTKIDS_VERSION);
                String value = root.getString(KEY_POSTKIDS_LIST);
                int oldversion = PrefUtil.getKeyInt("pjsip_postkids_version", 0);
                if (version > oldversion) {
                    PrefUtil.setKey("pjsip_postkids_list", value);
                    PrefUtil.setKey("pjsip_postkids_version", version);
                }
            }

            if (root.has(KEY_SOUND_VERSION) && root.has(KEY_SOUND_CONFIG)) {
                int version = root.getInt(KEY_SOUND_VERSION);
                JSONObject config = root.getJSONObject(KEY_SOUND_CONFIG);

                int oldversion = PrefUtil.getKeyInt("pjsip_sound_version", 0);
                if (version > oldversion) {
                    // The lookup key is manufacturer and model joined with no separator and
                    // lower-cased, for example "Acme" and "X1" give "acmex1".
                    String manufacturer = Build.MANUFACTURER + Build.MODEL;

                    manufacturer = manufacturer.toLowerCase(Locale.ROOT);

                    JSONObject inconfig = null;
                    // Falls back to the "default" entry. If neither entry exists, getJSONObject
                    // throws a JSONException, which is caught below; sections already written
                    // before that point stay written.
                    if (config.has(manufacturer)) {
                        inconfig = config.getJSONObject(manufacturer);
                    } else {
                        inconfig = config.getJSONObject(KEY_DEFAULT);
                    }
                    // earphone
                    if (inconfig.has(KEY_EARPHONE)) {
                        JSONObject earphone = inconfig.getJSONObject(KEY_EARPHONE);
                        PrefUtil.setKey("conf_earphone_aec", earphone.getInt(KEY_AEC));
                        PrefUtil.setKey("conf_earphone_aec_latency", earphone.getInt(KEY_AEC_LATENCY));
                        PrefUtil.setKey("conf_earphone_ns", earphone.getInt(KEY_NS));
                        PrefUtil.setKey("conf_earphone_agc", earphone.getInt(KEY_AGC));
                        PrefUtil.setKey("conf_earphone_agc_gain", earphone.getInt(KEY_AGC_GAIN));
                        PrefUtil.setKey("conf_earphone_agc_gain_playback", earphone.getInt(KEY_AGC_GAIN_PLAYBACK));
                    }
                    // speaker
                    if (inconfig.has(KEY_SPEAKER)) {
                        JSONObject speaker = inconfig.getJSONObject(KEY_SPEAKER);
                        PrefUtil.setKey("conf_speaker_aec", speaker.getInt(KEY_AEC));
                        PrefUtil.setKey("conf_speaker_aec_latency", speaker.getInt(KEY_AEC_LATENCY));
                        PrefUtil.setKey("conf_speaker_ns", speaker.getInt(KEY_NS));
                        PrefUtil.setKey("conf_speaker_agc", speaker.getInt(KEY_AGC));
                        PrefUtil.setKey("conf_speaker_agc_gain", speaker.getInt(KEY_AGC_GAIN));
                        PrefUtil.setKey("conf_speaker_agc_gain_playback", speaker.getInt(KEY_AGC_GAIN_PLAYBACK));
                    }

                    // The version is saved only after both device blocks are written, so a missing
                    // key partway through leaves the old version in place and the section is tried
                    // again next time.
                    PrefUtil.setKey("pjsip_sound_version", version);
                }
            }

        } catch (JSONException e) {
            LogUtil.d(TAG, "checking config file error: " + e.getMessage());
        } catch (IOException e) {
            LogUtil.d(TAG, "checking config file error: " + e.getMessage());
        } finally {
            // The stream is closed on every path, including after a parse error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.d(TAG, "checking config file error: " + e.getMessage());
                }
            }
        }
    }

}
