/*
 * Speaks text through one shared TextToSpeech engine, which init creates and replaces only when it
 * is given another application context. Text sent before the engine reports ready waits in
 * mPending, and onEngineInit speaks it in order once it sees success. A generation counter makes
 * callbacks from replaced or failed engines do nothing.
 */
package com.ixvoro.lib;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音播报: 通过系统 TextToSpeech 朗读文本。引擎就绪前的文本会在就绪后依次播报。
 */
public final class Bstts {

    private static final String TAG = "Bstts";
    private static final Bstts INSTANCE = new Bstts();

    private Context mContext;
    private TextToSpeech mTts;
    private boolean mReady;
    /**
     * Raised by each init and by each failed engine start; an engine's callback acts only while
     * the value it captured still matches.
     */
    private int mGeneration;
    private final List<String> mPending = new ArrayList<>();

    private Bstts() {
    }

    public static Bstts getInstance() {
        return INSTANCE;
    }

    public synchronized Bstts init(Context context, BsTTSConfig config) {
        // Keeping the application context lets calls from different activities of one app pass the
        // identity check below and keep the same engine.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mTts != null && mContext == appContext) {
            return this;
        }
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
        mContext = appContext;
        mReady = false;
        mPending.clear();
        final int generation = ++mGeneration;
        TextToSpeech tts = new TextToSpeech(appContext,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        onEngineInit(generation, status);
                    }
                });
        // An engine that failed inside its constructor has already moved the generation on.
        if (generation == mGeneration) {
            mTts = tts;
        } else {
            tts.shutdown();
        }
        return this;
    }

    private synchronized void onEngineInit(int generation, int status) {
        if (generation != mGeneration) {
            return; // an engine replaced by a later init
        }
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "tts init failed: " + status);
            if (mTts != null) {
                mTts.shutdown();
                mTts = null;
            }
            mPending.clear();
            // Moves past the failed engine, so any later callback from it is ignored.
            mGeneration++;
            return;
        }
        mReady = true;
        for (String text : mPending) {
            speakNow(text);
        }
        mPending.clear();
    }

    public synchronized void speak(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Before any init, or after a failed one, the text is logged and dropped, not queued.
        if (mTts == null) {
            Log.w(TAG, "speak before init: " + text);
            return;
        }
        if (!mReady) {
            mPending.add(text);
            return;
        }
        speakNow(text);
    }

    private void speakNow(String text) {
        // QUEUE_ADD plays this after anything already queued; the utterance id is the text's hash,
        // so identical texts share one id.
        mTts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
    }
}
