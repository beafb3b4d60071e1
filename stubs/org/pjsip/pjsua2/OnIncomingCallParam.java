/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an incoming INVITE.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private int callId;
    private SipRxData rdata;

    public int getCallId() {
        return callId;
    }

    public void setCallId(int v) {
        callId = v;
    }

    public SipRxData getRdata() {
        return rdata;
    }

    public void setRdata(SipRxData v) {
        rdata = v;
    }

    public void delete() {
    }
}
