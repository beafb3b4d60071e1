/*
 * Wraps the recognizer singleton behind one entry point that turns "start" into
 * prepare-then-start. startRecognize stores the caller's listener, lazily fetches the recognizer,
 * and either asks it to prepare or cancels any running session and starts a new one. Every
 * recognizer callback comes back through the inner listener, which forwards it to whichever caller
 * listener was stored last; a successful prepare callback also starts recognition. init must be
 * called with a context before any start that needs preparing, or getContext throws.
 */
package com.bratator.courier.ui.recognize;

import android.content.Context;
import android.util.Log;

import com.bratator.courier.ui.recognize.asr.Asr;
import com.bratator.courier.ui.recognize.asr.RecognizeListener;
import com.bratator.courier.ui.recognize.baidu.BdVoiceRecognizer;

import java.lang.ref.WeakReference;

/**
 * 百度语音识别单例
 */
public final class BdSpeech {

    private static final String TAG = "BdSpeech";

    /**
     * Holder class so the singleton is created the first time getInstance runs, with class
     * initialization making that creation happen once.
     */
    private static class SingletonHolder {
        private static BdSpeech sSingleton = new BdSpeech();
    }

    public static BdSpeech getInstance() {
        return BdSpeech.SingletonHolder.sSingleton;
    }

    private BdSpeech() {}

    private Asr mVoiceRecognizer;
    /**
     * Holds only the application context, weakly; if it has been cleared, the next start that
     * needs preparing fails with a prepare callback instead of preparing.
     */
    private WeakReference<Context> mContext;
    /**
     * Kept as a field so it stays reachable: the recognizer stores the listener given to prepare
     * only through a WeakReference.
     */
    private BdSpeech.InnerRecognizeListener mInnerRecognizeListener = new BdSpeech.InnerRecognizeListener();
    /**
     * Only one caller listener exists at a time; each startRecognize replaces it, so any later
     * events of an earlier session go to the newest caller.
     */
    private RecognizeListener mRecognizeListener;

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        getInstance().initContext(context);
    }

    private void initContext(Context context) {
        // The application context is stored so that holding it does not tie this singleton to a
        // single activity.
        mContext = new WeakReference<>(context.getApplicationContext());
    }

    public void startRecognize(RecognizeListener listener) {
        Log.d(TAG, "startRecognize");
        // Set before starting so that the prepare result, including the synchronous failure below,
        // reaches this caller.
        setRecognizeListener(listener);
        // Fails only when the recognizer needs preparing and the context is gone; this failure
        // callback runs on the caller's thread, not through the recognizer's main-thread
        // dispatcher.
        if (!startRecognizeInternal(mInnerRecognizeListener)) {
            onRecognizePrepare(false, "BdSpeech start failed: context is released");
        }
    }

    private boolean startRecognizeInternal(RecognizeListener listener) {
        // Fills mVoiceRecognizer, which the following lines use directly.
        getRecognizer();
        // Not prepared yet: prepare, and let the prepare callback start recognition. If a
        // preparation is already in progress the recognizer ignores this call, and its pending
        // result then goes to the listener just stored.
        if (!mVoiceRecognizer.isPrepared()) {
            if (getContext() == null) {
                return false;
            }
            mVoiceRecognizer.prepare(getContext(), listener);
        }
        else {
            // The recognizer's start returns early while a session is marked started, so cancel
            // clears that flag first; a running session is dropped and a new one begins.
            mVoiceRecognizer.cancel();
            mVoiceRecognizer.start();
        }
        return true;
    }

    private void onRecognizePrepare(boolean success, String message) {
        Log.d(TAG, "onRecognizePrepare: " + message);
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizePrepare(success, message);
        }
        // 只有准备成功后才能开始识别，否则 start() 会抛出异常
        if (success) {
            getRecognizer().start();
        }
    }


    private void onRecognizeStart() {
        Log.d(TAG, "onRecognizeStart");
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizeStart();
        }
    }

    private void onRecognizePartial(int code, String text) {
        Log.d(TAG, "onRecognizePartial:" + text);
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizePartial(code, text);
        }
    }

    private void onRecognizeResult(int code, String text) {
        Log.d(TAG, "onRecognizeResult:" + text);
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizeResult(code, text);
        }
    }

    public void stopRecognize() {
        Log.d(TAG, "stopRecognize");
        // getRecognizer creates the recognizer if needed; its stop does nothing unless a session
        // was started.
        if (getRecognizer() != null) {
            mVoiceRecognizer.stop();
        }
    }

    private void onRecognizeStop() {
        Log.d(TAG, "onRecognizeStop");
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizeStop();
        }
    }

    private void onRecognizeError(int errorCode) {
        Log.d(TAG, "onRecognizeError: code=" + errorCode);

        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onRecognizeError(errorCode);
        }
    }

    private void onVolumeChange(int volume) {
        Log.d(TAG, "onVolumeChange: volume=" + volume);
        RecognizeListener listener = getRecognizeListener();
        if (listener != null) {
            listener.onVolumeChange(volume);
        }
    }

    private Context getContext() {
        if (mContext == null) {
            // Precondition: init must have run, otherwise every path that needs the context fails
            // here.
            throw new IllegalStateException("Must call init() firstly.");
        }
        return mContext.get();
    }

    private Asr getRecognizer() {
        if (mVoiceRecognizer == null) {
            mVoiceRecognizer = BdVoiceRecognizer.getInstance();
        }
        return mVoiceRecognizer;
    }

    private void setRecognizeListener(RecognizeListener listener) {
        this.mRecognizeListener = listener;
    }

    private RecognizeListener getRecognizeListener() {
        return mRecognizeListener;
    }

    /**
     * Relays recognizer callbacks to this singleton's private handlers, which log each event and
     * pass it on to the current caller listener.
     */
    private class InnerRecognizeListener implements RecognizeListener {
        @Override
        public void onRecognizePrepare(boolean success, String message) {
            BdSpeech.this.onRecognizePrepare(success, message);
        }

        @Override
        public void onRecognizeStart() {
            BdSpeech.this.onRecognizeStart();
        }

        @Override
        public void onRecognizePartial(int code, String message) {
            BdSpeech.this.onRecognizePartial(code, message);
        }

        @Override
        public void onRecognizeResult(int code, String message) {
            BdSpeech.this.onRecognizeResult(code, message);
        }

        @Override
        public void onRecognizeStop() {
            BdSpeech.this.onRecognizeStop();
        }

        @Override
        public void onRecognizeError(int errorCode) {
            BdSpeech.this.onRecognizeError(errorCode);
        }

        @Override
        public void onVolumeChange(int volumePercent) {
            BdSpeech.this.onVolumeChange(volumePercent);
        }
    }
}
