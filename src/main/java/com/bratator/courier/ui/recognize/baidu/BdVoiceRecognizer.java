package com.bratator.courier.ui.recognize.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.bratator.courier.ui.recognize.asr.Asr;
import com.bratator.courier.ui.recognize.asr.RecognizeListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Asr interface as a process-wide singleton over the speech SDK's EventManager,
 * handing every result back on the main thread. prepare creates the manager, registers the event
 * adapter, sends the offline grammar load command and posts a prepared message; start sends the
 * session parameters. SDK events reach InnerEventAdapter, which parses them and posts them to
 * InnerDispatcherHandler; its handleMessage calls the private callbacks on the main looper, and
 * those call the listener. Three flags order the calls: start throws unless prepared, stop and
 * cancel do nothing unless started, and recycle releases the manager and clears the flags so
 * prepare can run again.
 */
public class BdVoiceRecognizer implements Asr {

    public void setVAD(String vad) {
        BdVoiceRecognizer.VAD = vad;
    }

    private final static String TAG = "BestIvr-BdAsr";
    /**
     * Set only by a successful onPrepared and cleared by recycle.
     */
    private boolean mPrepared = false;
    /**
     * True from prepare until onPrepared runs; while set, a second prepare returns at once and an
     * error event is reported as a failed prepare.
     */
    private boolean mPreparing = false;
    /**
     * Set by start and cleared by stop and cancel; keeps start from sending a second asr.start.
     */
    private boolean mStarted = false;
    private EventManager mAsrManager;
    /**
     * Weak, so the recognizer does not keep a listener alive; the caller must hold its own
     * reference or callbacks stop arriving.
     */
    private WeakReference<RecognizeListener> mListener;
    private InnerDispatcherHandler mHandler = new InnerDispatcherHandler(this);
    private InnerEventAdapter mInnerEventAdapter = new InnerEventAdapter();
    /**
     * Last partial result of the current session; start clears it, and the final result text is
     * read from it.
     */
    private BdRecognizeResult mRecognizeTempResult;


    private static String VAD = "dnn";
    /**
     * Sent as vad.endpoint-timeout in the start parameters.
     */
    private static final int VAD_EOS = 1000;
    private File mOutputDir;
    private File mTmpRegFile;


    private static class SingletonHolder {
        private static BdVoiceRecognizer sSingleton = new BdVoiceRecognizer();
    }

    public static BdVoiceRecognizer getInstance() {
        return SingletonHolder.sSingleton;
    }

    private BdVoiceRecognizer() {

    }

    /**
     * Replaces the listener on every call. When already prepared, the success callback is made
     * synchronously on the caller's thread; otherwise it arrives later through the handler.
     */
    public void prepare(final Context context, RecognizeListener listener) {
        setListener(listener);
        if (mPrepared) {
            onPrepared(true, "BestIvr-BdAsr is prepared.");
            return;
        }
        // A preparation already running carries on; only the listener was replaced above.
        if (mPreparing) {
            return;
        }

        mPreparing = true;

        // 设置录音音频输出的目录
        mOutputDir = context.getDir("bd_reg", Context.MODE_PRIVATE);

        mAsrManager = EventManagerFactory.create(context, "asr");
        mAsrManager.registerListener(mInnerEventAdapter);

        // Sends the grammar load command built by getOfflineParams without waiting for a reply.
        mAsrManager.send("asr.kws.load", new JSONObject(getOfflineParams()).toString(), null, 0, 0);

        // Success is posted right after the load command is sent; an error event handled while
        // mPreparing is still true is reported by onError as a failed prepare.
        mHandler.onRecognizePrepared();
    }

    private Map<String, Object> getOfflineParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // 解码器
        params.put("decoder", 2);
        // 识别模式为写死的本地语法文件
        params.put("grammar", "assets:///baidu_speech_grammar.bsg");
        return params;
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /**
     * A failure leaves mPrepared false and clears mPreparing, so the next prepare call runs the
     * full setup again.
     */
    private void onPrepared(boolean success, String message) {
        mPreparing = false;
        if (success) {
            mPrepared = true;
        }
        if (getListener() != null) {
            getListener().onRecognizePrepare(success, message);
        }
    }

    /**
     * Throws IllegalStateException unless onPrepared(true) has run; a call while a session is
     * started does nothing, so callers cancel or stop first to begin a new one.
     */
    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("BestIvr-BdAsr is not prepared.");
        }
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Cleared so that a session ending without any partial result reports an empty string.
        mRecognizeTempResult = null;

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        int pid = BdPidBuilder.create().model("search").toPId();
        map.put("appid", "YOUR_APP_ID");
        map.put("key", "YOUR_API_KEY");
        map.put("secret", "YOUR_SECRET_KEY");
        map.put("pid", pid);
        map.put("vad.endpoint-timeout", VAD_EOS);
        map.put("enable.long.speech", true);
        map.put("decoder", 0);
        map.put("accept-audio-data", false);
        mTmpRegFile = new File(mOutputDir, System.currentTimeMillis() + ".pcm");
        map.put("accept-audio-volume", true);
        map.put("sample", 16000);

        String params = new JSONObject(map).toString();

        mAsrManager.send("asr.start", params, null, 0, 0);
    }

    /**
     * A null result keeps the previous text; the listener gets code 0 and the latest best_result,
     * or an empty string if none has arrived yet.
     */
    private void onRecognizePartial(BdRecognizeResult parsedResult) {
        Log.d(TAG, "onRecognizePartial：");
        if (parsedResult != null) {
            mRecognizeTempResult = parsedResult;
        }
        if (getListener() != null) {
            String text = mRecognizeTempResult != null ? mRecognizeTempResult.getBestResult() : "";
            getListener().onRecognizePartial(0, text);
        }
    }

    /**
     * Reports the best_result of the last partial result, not of parsedResult; with no partials in
     * the session this is an empty string.
     */
    private void onRecognizeFinished(BdRecognizeResult parsedResult) {
        if (getListener() != null) {
            String text = mRecognizeTempResult != null ? mRecognizeTempResult.getBestResult() : "";
            getListener().onRecognizeResult(0, text);
        }
    }

    /**
     * While preparing, any error is reported as a failed prepare instead of as a recognition
     * error.
     */
    private void onError(BdRecognizeResult recognizeError) {
        if (mPreparing) {
            onPrepared(false, BdUtilsKt.recognizeErrorToString(recognizeError));
            return;
        }
        // 错误码 10 不通知监听者，其余映射为对外的错误码
        if (getListener() != null && recognizeError.getErrorCode() != 10) {
            // Example: SDK code 3 reaches the listener as 10, 7 stays 7, and 5, or a payload
            // without an error key (parsed as 0), becomes -1.
            if (recognizeError.getErrorCode() == 3) {
                getListener().onRecognizeError(10);
            }
            else if (recognizeError.getErrorCode() == 6) {
                getListener().onRecognizeError(6);
            }
            else if (recognizeError.getErrorCode() == 7) {
                getListener().onRecognizeError(7);
            }
            else if (recognizeError.getErrorCode() == 1) {
                getListener().onRecognizeError(1);
            }
            else if (recognizeError.getErrorCode() == 2) {
                getListener().onRecognizeError(2);
            }
            else {
                getListener().onRecognizeError(-1);
            }
        }
    }

    private void onVolumeChange(int volumePercent) {
        if (getListener() != null) {
            getListener().onVolumeChange(volumePercent);
        }
    }

    /**
     * Clears mStarted before sending so a following start can run; does nothing when no session
     * was started.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // 发送停止事件
        mAsrManager.send("asr.stop", "{}", null, 0, 0);
    }

    public void cancel() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // 发送取消事件
        mAsrManager.send("asr.cancel", "{}", null, 0, 0);
    }

    /**
     * Does nothing unless prepare has been called since the last recycle.
     */
    public void recycle() {
        if (!mPrepared && !mPreparing) {
            return;
        }
        if (mStarted) {
            cancel();
            stop();
        }
        // Cleared first, so callbacks still queued on the handler find no listener.
        mListener = null;

        // 卸载离线资源
        mAsrManager.send("asr.kws.unload", null, null, 0, 0);
        // 退出事件管理器
        mAsrManager.unregisterListener(mInnerEventAdapter);
        mAsrManager = null;
        mPrepared = false;
        mPreparing = false;
        // Drops a prepared message still queued from prepare, so it cannot mark the recognizer
        // prepared after teardown; other queued messages still run but find no listener.
        mHandler.removeMessages(InnerDispatcherHandler.MSG_RECOGNIZE_PREPARED);
    }

    /**
     * Passing null clears the listener.
     */
    public void setListener(RecognizeListener listener) {
        if (listener != null) {
            mListener = new WeakReference<RecognizeListener>(listener);
        }
        else {
            mListener = null;
        }
    }

    private RecognizeListener getListener() {
        if (mListener != null) {
            return mListener.get();
        }
        return null;
    }

    /**
     * Runs on whatever thread the SDK calls back on; it only parses and posts, so every listener
     * call happens on the main thread.
     */
    private class InnerEventAdapter implements EventListener {

        @Override
        public void onEvent(String outName, String params, byte[] data, int offset, int length) {
            Log.d(TAG, "onRecognizeEvent: name=" + outName + " params=" + params + " offset=" + offset + " length=" + length);
            if (mHandler == null) {
                return;
            }

            // Partial and finish payloads are routed by their error field, asr.error always goes
            // to the error path, and any other event name is ignored.
            switch (outName) {
                case "asr.partial":
                    BdRecognizeResult result = BdRecognizeResult.parseJson(params);
                    if (!result.hasError()) {
                        mHandler.onRecognizePartial(result);
                    } else {
                        mHandler.onRecognizeError(result);
                    }
                    break;
                case "asr.finish":
                    result = BdRecognizeResult.parseJson(params);
                    if (!result.hasError()) {
                        mHandler.onRecognizeFinished(result);
                    }
                    else {
                        mHandler.onRecognizeError(result);
                    }
                    break;
                case "asr.error":
                    result = BdRecognizeResult.parseJson(params);
                    mHandler.onRecognizeError(result);
                    break;
                case "asr.volume":
                    try {
                        JSONObject volumeObject = new JSONObject(params);
                        // A missing or non-numeric volume-percent throws; the exception is printed
                        // and the event is skipped.
                        int volume = volumeObject.getInt("volume-percent");
                        mHandler.onVolumeChange(volume);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Static, with a weak reference to the recognizer, so queued messages do not hold it; each
     * message type maps to one private callback, with parsed results carried in obj and the volume
     * in arg1.
     */
    private static class InnerDispatcherHandler extends Handler {

        private static final int MSG_RECOGNIZE_PREPARED = 90;
        private static final int MSG_RECOGNIZE_PARTIAL = 100;
        private static final int MSG_RECOGNIZE_FINISHED = 101;
        private static final int MSG_RECOGNIZE_ERROR = 102;
        private static final int MSG_VOLUME_CHANGE = 103;

        private final WeakReference<BdVoiceRecognizer> mBestIvr;

        private InnerDispatcherHandler(BdVoiceRecognizer wrapRecognizer) {
            // Bound to the main looper, so the callbacks run on the main thread whichever thread
            // posts.
            super(Looper.getMainLooper());
            this.mBestIvr = new WeakReference<>(wrapRecognizer);
        }

        @Override
        public void handleMessage(Message msg) {
            BdVoiceRecognizer wrapRecognizer = mBestIvr.get();
            // Messages handled after the recognizer has been collected are dropped.
            if (wrapRecognizer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RECOGNIZE_PREPARED:
                    wrapRecognizer.onPrepared(true, "BestIvr-BdAsr is prepared.");
                    break;
                case MSG_RECOGNIZE_PARTIAL:
                    wrapRecognizer.onRecognizePartial((BdRecognizeResult) msg.obj);
                    break;
                case MSG_RECOGNIZE_FINISHED:
                    wrapRecognizer.onRecognizeFinished((BdRecognizeResult) msg.obj);
                    break;
                case MSG_RECOGNIZE_ERROR:
                    wrapRecognizer.onError((BdRecognizeResult) msg.obj);
                    break;
                case MSG_VOLUME_CHANGE:
                    wrapRecognizer.onVolumeChange(msg.arg1);
                    break;
            }
        }

        private void onRecognizePrepared() {
            obtainMessage(MSG_RECOGNIZE_PREPARED).sendToTarget();
        }

        private void onRecognizePartial(BdRecognizeResult parsedResult) {
            obtainMessage(MSG_RECOGNIZE_PARTIAL, parsedResult).sendToTarget();
        }

        private void onRecognizeFinished(BdRecognizeResult parsedResult) {
            obtainMessage(MSG_RECOGNIZE_FINISHED, parsedResult).sendToTarget();
        }

        private void onRecognizeError(BdRecognizeResult recognizeError) {
            obtainMessage(MSG_RECOGNIZE_ERROR, recognizeError).sendToTarget();
        }

        private void onVolumeChange(int volumePercent) {
            obtainMessage(MSG_VOLUME_CHANGE, volumePercent, 0).sendToTarget();
        }
    }
}
