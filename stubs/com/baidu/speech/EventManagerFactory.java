/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech, not served by any registry). There is no
 * microphone or recognition engine on this host: what the user says is taken from the system
 * property "speech.text" when a session starts, and is reported through the SDK's own event path
 * ("asr.ready", "asr.volume", "asr.partial" with a final_result, "asr.finish"), as the engine
 * would report recognised speech. With no text the session ends with error 7 (no match).
 */
package com.baidu.speech;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManagerFactory {

    /** Names the setting the spoken text is taken from. */
    public static final String SPEECH_TEXT_PROPERTY = "speech.text";

    private EventManagerFactory() {
    }

    /**
     * Ignores both the context and the name and always returns a speech recognition manager,
     * whereas the Baidu SDK picks the manager by name, such as "asr" for recognition and "wp" for
     * wake-up.
     */
    public static EventManager create(Context context, String name) {
        return new AsrManager();
    }

    private static final class AsrManager implements EventManager {
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private volatile Thread session;
        private volatile boolean heard;

        @Override
        public void registerListener(EventListener listener) {
            if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if (name == null) return;
            switch (name) {
                case "asr.kws.load":
                    emit("asr.loaded", "{}");
                    break;
                case "asr.kws.unload":
                    emit("asr.unloaded", "{}");
                    break;
                case "asr.start":
                    start();
                    break;
                case "asr.stop":
                    end(false);
                    break;
                case "asr.cancel":
                    end(true);
                    break;
                default:
                    break;
            }
        }

        private synchronized void start() {
            if (session != null) return;
            final String text = System.getProperty(SPEECH_TEXT_PROPERTY, "");
            heard = false;
            Thread t = new Thread(() -> {
                emit("asr.ready", "{}");
                emit("asr.begin", "{}");
                // the volume rises and falls while the user speaks
                int[] volumes = text.isEmpty() ? new int[]{0, 2, 0} : new int[]{20, 60, 90, 60, 20};
                for (int v : volumes) {
                    if (Thread.currentThread().isInterrupted()) return;
                    emit("asr.volume", "{\"volume-percent\":" + v + ",\"volume\":" + v * 10 + "}");
                }
                if (Thread.currentThread().isInterrupted()) return;
                if (text.trim().isEmpty()) {
                    emit("asr.error", error(7, "No recognition result match"));
                    finishSession();
                    return;
                }
                heard = true;
                emit("asr.partial", result(text, "final_result"));
                emit("asr.end", "{}");
            }, "asr-standin");
            session = t;
            t.start();
        }

        private synchronized void end(boolean cancel) {
            Thread t = session;
            if (t == null) return;
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            session = null;
            // asr.finish comes only after an asr.stop, whereas the Baidu SDK with voice activity
            // detection ends the session and sends asr.finish on its own once the speaker stops.
            if (!cancel && heard) {
                emit("asr.finish", "{\"error\":0,\"desc\":\"Speech Recognize success.\"}");
            }
            emit("asr.exit", "{}");
        }

        private void finishSession() {
            session = null;
            emit("asr.exit", "{}");
        }

        private String result(String text, String type) {
            try {
                JSONObject o = new JSONObject();
                o.put("results_recognition", new JSONArray().put(text));
                o.put("result_type", type);
                o.put("best_result", text);
                o.put("origin_result", new JSONObject().put("result", new JSONObject().put("word", new JSONArray().put(text))).toString());
                o.put("error", 0);
                return o.toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        private String error(int code, String desc) {
            try {
                return new JSONObject().put("error", code).put("desc", desc).toString();
            } catch (JSONException e) {
                return "{\"error\":" + code + "}";
            }
        }

        private void emit(String name, String params) {
            for (EventListener l : listeners) {
                l.onEvent(name, params, null, 0, 0);
            }
        }
    }
}
