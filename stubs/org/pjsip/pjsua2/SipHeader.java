/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one SIP header.
 */
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public String getHName() {
        return hName;
    }

    public void setHName(String v) {
        hName = v;
    }

    public String getHValue() {
        return hValue;
    }

    public void setHValue(String v) {
        hValue = v;
    }

    public void delete() {
    }
}
