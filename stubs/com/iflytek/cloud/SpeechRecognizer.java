/*
 * Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, Msc.jar; not served by any
 * registry). There is no microphone or recognition engine on this host: while a session listens,
 * what the user says is taken from the system property "speech.text" (as the Baidu speech
 * stand-in does). Once the property holds text the session hears it: the text is consumed
 * (the property is cleared, as an utterance is said once), and begin of speech, volume, end of
 * speech and one last result {"ws":[{"cw":[{"w":text}]}]} are reported on the main thread. A
 * session stays listening until then or until cancel().
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    public static final String SPEECH_TEXT_PROPERTY = "speech.text";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private volatile Thread session;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            final int code = SpeechUtility.getUtility() == null ? ErrorCode.ERROR_COMPONENT_NOT_INSTALLED : ErrorCode.SUCCESS;
            recognizer.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public synchronized int startListening(final RecognizerListener listener) {
        if (session != null) {
            session.interrupt();
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                listen(listener);
            }
        }, "iat-standin");
        session = t;
        t.setDaemon(true);
        t.start();
        return ErrorCode.SUCCESS;
    }

    private void listen(final RecognizerListener listener) {
        final Thread self = Thread.currentThread();
        String text;
        while (true) {
            synchronized (SpeechRecognizer.class) {
                text = System.getProperty(SPEECH_TEXT_PROPERTY, "");
                if (!text.trim().isEmpty()) {
                    System.clearProperty(SPEECH_TEXT_PROPERTY);
                    break;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (session != self) return;
        }
        final String heard = text;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (session != self) return;
                session = null;
                listener.onBeginOfSpeech();
                listener.onVolumeChanged(15, new byte[0]);
                listener.onEndOfSpeech();
                listener.onResult(new RecognizerResult(result(heard)), true);
            }
        });
    }

    private static String result(String text) {
        try {
            JSONObject word = new JSONObject().put("sc", 0).put("w", text);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isListening() {
        return session != null;
    }

    public synchronized void stopListening() {
        cancel();
    }

    public synchronized void cancel() {
        Thread t = session;
        session = null;
        if (t != null) t.interrupt();
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
