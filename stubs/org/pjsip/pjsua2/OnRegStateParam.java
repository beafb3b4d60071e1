/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a registration result.
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private pjsip_status_code code;
    private String reason;
    private int expiration;

    public pjsip_status_code getCode() {
        return code;
    }

    public void setCode(pjsip_status_code v) {
        code = v;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String v) {
        reason = v;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int v) {
        expiration = v;
    }

    public void delete() {
    }
}
