/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: media settings, kept in memory (no audio engine).
 */
package org.pjsip.pjsua2;

public class MediaConfig {
    private int earphone_aec;
    private int earphone_aec_latency;
    private int earphone_ns;
    private int earphone_agc;
    private int earphone_agc_gain;
    private int earphone_agc_gain_playback;
    private int speaker_aec;
    private int speaker_aec_latency;
    private int speaker_ns;
    private int speaker_agc;
    private int speaker_agc_gain;
    private int speaker_agc_gain_playback;
    private int fec_enabled;
    private int grp_pkts;
    private int src_pkts;
    private int sec_grp_pkts;
    private int stream_type;
    private int ecTailLen;
    private int sndPlayLatency;
    private int sndRecLatency;
    private int rxDropPct;
    private int txDropPct;
    private String fec_ratio;
    private String wifi_fec_ratio;
    private boolean noVad;
    private boolean vidPreviewEnableNative;

    public int getEarphone_aec() {
        return earphone_aec;
    }

    public void setEarphone_aec(int v) {
        earphone_aec = v;
    }

    public int getEarphone_aec_latency() {
        return earphone_aec_latency;
    }

    public void setEarphone_aec_latency(int v) {
        earphone_aec_latency = v;
    }

    public int getEarphone_ns() {
        return earphone_ns;
    }

    public void setEarphone_ns(int v) {
        earphone_ns = v;
    }

    public int getEarphone_agc() {
        return earphone_agc;
    }

    public void setEarphone_agc(int v) {
        earphone_agc = v;
    }

    public int getEarphone_agc_gain() {
        return earphone_agc_gain;
    }

    public void setEarphone_agc_gain(int v) {
        earphone_agc_gain = v;
    }

    public int getEarphone_agc_gain_playback() {
        return earphone_agc_gain_playback;
    }

    public void setEarphone_agc_gain_playback(int v) {
        earphone_agc_gain_playback = v;
    }

    public int getSpeaker_aec() {
        return speaker_aec;
    }

    public void setSpeaker_aec(int v) {
        speaker_aec = v;
    }

    public int getSpeaker_aec_latency() {
        return speaker_aec_latency;
    }

    public void setSpeaker_aec_latency(int v) {
        speaker_aec_latency = v;
    }

    public int getSpeaker_ns() {
        return speaker_ns;
    }

    public void setSpeaker_ns(int v) {
        speaker_ns = v;
    }

    public int getSpeaker_agc() {
        return speaker_agc;
    }

    public void setSpeaker_agc(int v) {
        speaker_agc = v;
    }

    public int getSpeaker_agc_gain() {
        return speaker_agc_gain;
    }

    public void setSpeaker_agc_gain(int v) {
        speaker_agc_gain = v;
    }

    public int getSpeaker_agc_gain_playback() {
        return speaker_agc_gain_playback;
    }

    public void setSpeaker_agc_gain_playback(int v) {
        speaker_agc_gain_playback = v;
    }

    public int getFec_enabled() {
        return fec_enabled;
    }

    public void setFec_enabled(int v) {
        fec_enabled = v;
    }

    public int getGrp_pkts() {
        return grp_pkts;
    }

    public void setGrp_pkts(int v) {
        grp_pkts = v;
    }

    public int getSrc_pkts() {
        return src_pkts;
    }

    public void setSrc_pkts(int v) {
        src_pkts = v;
    }

    public int getSec_grp_pkts() {
        return sec_grp_pkts;
    }

    public void setSec_grp_pkts(int v) {
        sec_grp_pkts = v;
    }

    public int getStream_type() {
        return stream_type;
    }

    public void setStream_type(int v) {
        stream_type = v;
    }

    public int getEcTailLen() {
        return ecTailLen;
    }

    public void setEcTailLen(int v) {
        ecTailLen = v;
    }

    public int getSndPlayLatency() {
        return sndPlayLatency;
    }

    public void setSndPlayLatency(int v) {
        sndPlayLatency = v;
    }

    public int getSndRecLatency() {
        return sndRecLatency;
    }

    public void setSndRecLatency(int v) {
        sndRecLatency = v;
    }

    public int getRxDropPct() {
        return rxDropPct;
    }

    public void setRxDropPct(int v) {
        rxDropPct = v;
    }

    public int getTxDropPct() {
        return txDropPct;
    }

    public void setTxDropPct(int v) {
        txDropPct = v;
    }

    public String getFec_ratio() {
        return fec_ratio;
    }

    public void setFec_ratio(String v) {
        fec_ratio = v;
    }

    public String getWifi_fec_ratio() {
        return wifi_fec_ratio;
    }

    public void setWifi_fec_ratio(String v) {
        wifi_fec_ratio = v;
    }

    public boolean getNoVad() {
        return noVad;
    }

    public void setNoVad(boolean v) {
        noVad = v;
    }

    public boolean getVidPreviewEnableNative() {
        return vidPreviewEnableNative;
    }

    public void setVidPreviewEnableNative(boolean v) {
        vidPreviewEnableNative = v;
    }

    /**
     * Does nothing here, while the pjsua2 class's delete frees its native object, after which the
     * object must not be used.
     */
    public void delete() {
    }
}
