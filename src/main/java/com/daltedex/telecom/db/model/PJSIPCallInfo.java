/*
 * Holds one call's peer id, SIP Call-ID and two media ids, read and written through getters and
 * setters. The two strings start as "", not null, and the two longs start at 0.
 */
package com.daltedex.telecom.db.model;

/**
 * The SIP call of a group: its peer, SIP Call-ID and media ids.
 */
public class PJSIPCallInfo {
    private String peerId = "";
    private String callId = "";
    private long ssrcId;
    private long csrc;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getSsrcId() {
        return ssrcId;
    }

    public void setSsrcId(long ssrcId) {
        this.ssrcId = ssrcId;
    }

    public long getCsrc() {
        return csrc;
    }

    public void setCsrc(long csrc) {
        this.csrc = csrc;
    }
}
