/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a timer event.
 */
package org.pjsip.pjsua2;

public class OnTimerParam {
    private SWIGTYPE_p_void userData;
    private long msecDelay;

    public SWIGTYPE_p_void getUserData() {
        return userData;
    }

    public void setUserData(SWIGTYPE_p_void v) {
        userData = v;
    }

    public long getMsecDelay() {
        return msecDelay;
    }

    public void setMsecDelay(long v) {
        msecDelay = v;
    }

    public void delete() {
    }
}
