/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: local playback
 * of recorded voice. With no sound device it reports the end of playback on the endpoint's thread
 * once the clip's time (16 kHz, 16 bit mono) has passed.
 */
package org.pjsip.pjsua2;

public class TalkAudioJNI {
    private static int playing;

    public static synchronized void startPlay(byte[] audio, int offset) {
        final int id = ++playing;
        long ms = audio == null ? 0 : Math.max(0, audio.length - offset) / 32L;
        final Endpoint ep = Endpoint.current();
        if (ep != null) {
            ep.schedule(ms, new Runnable() {
                @Override
                public void run() {
                    synchronized (TalkAudioJNI.class) {
                        if (playing != id) {
                            return;
                        }
                        playing = 0;
                    }
                    ep.onPlaybackComplete();
                }
            });
        }
    }

    public static synchronized void stopPlay() {
        playing = 0;
    }
}
