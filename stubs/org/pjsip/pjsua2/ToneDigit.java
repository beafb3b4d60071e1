/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one DTMF digit.
 */
package org.pjsip.pjsua2;

public class ToneDigit {
    private char digit;
    private short on_msec;
    private short off_msec;
    private short volume;

    public char getDigit() {
        return digit;
    }

    public void setDigit(char v) {
        digit = v;
    }

    public short getOn_msec() {
        return on_msec;
    }

    public void setOn_msec(short v) {
        on_msec = v;
    }

    public short getOff_msec() {
        return off_msec;
    }

    public void setOff_msec(short v) {
        off_msec = v;
    }

    public short getVolume() {
        return volume;
    }

    public void setVolume(short v) {
        volume = v;
    }

    public void delete() {
    }
}
