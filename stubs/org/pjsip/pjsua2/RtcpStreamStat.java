/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: RTCP counters of one direction.
 */
package org.pjsip.pjsua2;

public class RtcpStreamStat {
    private long pkt;
    private long bytes;
    private long loss;
    private long discard;

    public long getPkt() {
        return pkt;
    }

    public void setPkt(long v) {
        pkt = v;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long v) {
        bytes = v;
    }

    public long getLoss() {
        return loss;
    }

    public void setLoss(long v) {
        loss = v;
    }

    public long getDiscard() {
        return discard;
    }

    public void setDiscard(long v) {
        discard = v;
    }

    public void delete() {
    }
}
