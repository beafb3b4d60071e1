/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a transaction state event.
 */
package org.pjsip.pjsua2;

public class TsxStateEvent {
    private TsxStateEventSrc src;
    private SipTransaction tsx;

    public TsxStateEventSrc getSrc() {
        return src;
    }

    public void setSrc(TsxStateEventSrc v) {
        src = v;
    }

    public SipTransaction getTsx() {
        return tsx;
    }

    public void setTsx(SipTransaction v) {
        tsx = v;
    }

    public void delete() {
    }
}
