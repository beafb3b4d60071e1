/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a third-party video message.
 */
package org.pjsip.pjsua2;

public class On3rdPartyVideoParam {
    private String jsonBody;
    private String from;

    public String getJsonBody() {
        return jsonBody;
    }

    public void setJsonBody(String v) {
        jsonBody = v;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String v) {
        from = v;
    }

    public void delete() {
    }
}
