/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the
 * parameters of a call operation (make, answer, hang up).
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private final SipTxOption txOption = new SipTxOption();
    private CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;
    private String reason;

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public SipTxOption getTxOption() {
        return txOption;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void setOpt(CallSetting opt) {
        this.opt = opt;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void delete() {
    }
}
