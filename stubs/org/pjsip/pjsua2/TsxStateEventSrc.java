/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the source of a transaction event.
 */
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
    private SipRxData rdata;

    public SipRxData getRdata() {
        return rdata;
    }

    public void setRdata(SipRxData v) {
        rdata = v;
    }

    public void delete() {
    }
}
