/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the media
 * stream of a call was destroyed.
 */
package org.pjsip.pjsua2;

public class OnStreamDestroyedParam {
    private final long streamIdx;

    OnStreamDestroyedParam(long streamIdx) {
        this.streamIdx = streamIdx;
    }

    public long getStreamIdx() {
        return streamIdx;
    }
}
