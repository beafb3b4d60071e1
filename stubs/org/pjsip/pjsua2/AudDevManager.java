/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the sound
 * device manager. It reports no devices (the host has none) and hands out the capture and playback
 * ports of the bridge.
 */
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();
    private int captureDev = -1;
    private int playbackDev = -2;

    public AudioDevInfoVector enumDev() throws Exception {
        return new AudioDevInfoVector();
    }

    public void setPlayBackAndCaptureDev(int captureDev, int playbackDev) throws Exception {
        this.captureDev = captureDev;
        this.playbackDev = playbackDev;
    }

    public int getCaptureDev() {
        return captureDev;
    }

    public int getPlaybackDev() {
        return playbackDev;
    }

    public void setEcOptions(int tailMsec, int options) throws Exception {
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
