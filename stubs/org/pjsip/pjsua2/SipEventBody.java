/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the body of a SIP event.
 */
package org.pjsip.pjsua2;

public class SipEventBody {
    private TsxStateEvent tsxState;

    public TsxStateEvent getTsxState() {
        return tsxState;
    }

    public void setTsxState(TsxStateEvent v) {
        tsxState = v;
    }

    public void delete() {
    }
}
