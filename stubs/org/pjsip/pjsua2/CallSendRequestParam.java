/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a request
 * sent inside a call's dialog (e.g. INFO).
 */
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    private String method;
    private final SipTxOption txOption = new SipTxOption();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }

    public void delete() {
    }
}
