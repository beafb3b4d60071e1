/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the statistics of a media stream.
 */
package org.pjsip.pjsua2;

public class StreamStat {
    private RtcpStat rtcp;

    public RtcpStat getRtcp() {
        return rtcp;
    }

    public void setRtcp(RtcpStat v) {
        rtcp = v;
    }

    public void delete() {
    }
}
