/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call record send event.
 */
package org.pjsip.pjsua2;

public class OnSendRecordAudioParam {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int v) {
        status = v;
    }

    public void delete() {
    }
}
