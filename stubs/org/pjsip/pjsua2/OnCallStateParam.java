/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call state event.
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {
    private SipEvent e;
    private String contact;

    public SipEvent getE() {
        return e;
    }

    public void setE(SipEvent v) {
        e = v;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String v) {
        contact = v;
    }

    public void delete() {
    }
}
