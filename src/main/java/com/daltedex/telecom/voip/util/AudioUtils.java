/*
 * Controls call audio through AudioManager: microphone mute, the speakerphone, and audio focus on
 * the voice-call stream. Every method finds the AudioManager through am(), so when no context is
 * available setters do nothing and getters return false. Focus is requested and given up with the
 * same shared listener.
 */
package com.daltedex.telecom.voip.util;

import android.content.Context;
import android.media.AudioManager;

import com.daltedex.telecom.WalkieTalkie;

/**
 * Call audio over AudioManager: the voice-call stream, microphone mute, hands-free (speaker) and
 * audio focus.
 */
public class AudioUtils {
    /**
     * Focus changes are ignored. The single shared instance lets abandonAudioFocus match the
     * listener that requestAudioFocus used.
     */
    private static final AudioManager.OnAudioFocusChangeListener FOCUS_LISTENER = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public static int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    private static AudioManager am(Context ctx) {
        // A null ctx falls back to the app-wide context from WalkieTalkie. If that is null too,
        // the method returns null and every caller does nothing.
        Context c = ctx != null ? ctx : WalkieTalkie.getContext();
        return c == null ? null : (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void setMute(Context ctx, boolean mute) {
        AudioManager am = am(ctx);
        if (am != null) {
            am.setMicrophoneMute(mute);
        }
    }

    public static boolean isMute(Context ctx) {
        AudioManager am = am(ctx);
        return am != null && am.isMicrophoneMute();
    }

    public static void setHandsFree(Context ctx, boolean on) {
        AudioManager am = am(ctx);
        if (am != null) {
            // The mode is set to in-communication before the speaker is switched, whether it is
            // being turned on or off.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(on);
        }
    }

    public static boolean isHandsFree(Context ctx) {
        AudioManager am = am(ctx);
        return am != null && am.isSpeakerphoneOn();
    }

    /** durationHint 1: transient focus for a call; else permanent. */
    public static void requestAudioFocus(int durationHint) {
        // Always uses the fallback context, because no context is passed in.
        AudioManager am = am(null);
        if (am != null) {
            am.requestAudioFocus(FOCUS_LISTENER, getStreamType(),
                    durationHint == 1 ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public static void releaseAudioFocus(int durationHint) {
        // Gives up whatever focus the shared listener holds, whichever hint it was requested with.
        AudioManager am = am(null);
        if (am != null) {
            am.abandonAudioFocus(FOCUS_LISTENER);
        }
    }
}
