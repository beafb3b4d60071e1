/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a snapshot of
 * a call's state.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    int id = -1;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    String stateText = "NULL";
    String lastReason = "";
    pjsip_status_code lastStatusCode;
    String localUri = "";
    String localContact = "";
    String remoteUri = "";
    String remoteContact = "";
    String callIdString = "";
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public String getLastReason() {
        return lastReason;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getLocalContact() {
        return localContact;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /**
     * Does nothing here, whereas the SWIG class's delete() frees its native object.
     */
    public void delete() {
    }
}
