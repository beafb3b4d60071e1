/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SIP transaction.
 */
package org.pjsip.pjsua2;

public class SipTransaction {
    private int statusCode;
    private String statusText;
    private String method;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int v) {
        statusCode = v;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String v) {
        statusText = v;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String v) {
        method = v;
    }

    public void delete() {
    }
}
