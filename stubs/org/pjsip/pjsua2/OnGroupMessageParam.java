/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a group message.
 */
package org.pjsip.pjsua2;

public class OnGroupMessageParam {
    private String from;
    private String body;

    public String getFrom() {
        return from;
    }

    public void setFrom(String v) {
        from = v;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String v) {
        body = v;
    }

    public void delete() {
    }
}
