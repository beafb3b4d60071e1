/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the SIP metadata of a call.
 */
package org.pjsip.pjsua2;

public class SipCallMetadata {
    private String callId;
    private String peerId;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String v) {
        callId = v;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String v) {
        peerId = v;
    }

    public void delete() {
    }
}
