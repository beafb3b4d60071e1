/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: RTCP counters of a stream.
 */
package org.pjsip.pjsua2;

public class RtcpStat {
    private RtcpStreamStat rxStat;
    private RtcpStreamStat txStat;

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }

    public void setRxStat(RtcpStreamStat v) {
        rxStat = v;
    }

    public RtcpStreamStat getTxStat() {
        return txStat;
    }

    public void setTxStat(RtcpStreamStat v) {
        txStat = v;
    }

    public void delete() {
    }
}
