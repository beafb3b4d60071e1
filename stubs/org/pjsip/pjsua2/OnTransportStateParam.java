/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a transport event.
 */
package org.pjsip.pjsua2;

public class OnTransportStateParam {
    private pjsip_transport_state state;
    private String tpname;
    private int lastError;

    public pjsip_transport_state getState() {
        return state;
    }

    public void setState(pjsip_transport_state v) {
        state = v;
    }

    public String getTpname() {
        return tpname;
    }

    public void setTpname(String v) {
        tpname = v;
    }

    public int getLastError() {
        return lastError;
    }

    public void setLastError(int v) {
        lastError = v;
    }

    public void delete() {
    }
}
