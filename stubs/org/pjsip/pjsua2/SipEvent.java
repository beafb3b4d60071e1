/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SIP event.
 */
package org.pjsip.pjsua2;

public class SipEvent {
    private pjsip_event_id_e type;
    private SipEventBody body;

    public pjsip_event_id_e getType() {
        return type;
    }

    public void setType(pjsip_event_id_e v) {
        type = v;
    }

    public SipEventBody getBody() {
        return body;
    }

    public void setBody(SipEventBody v) {
        body = v;
    }

    public void delete() {
    }
}
