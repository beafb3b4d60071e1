/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a group talk state event.
 */
package org.pjsip.pjsua2;

public class OnTalkStateParam {
    private int state;
    private String talker;

    public int getState() {
        return state;
    }

    public void setState(int v) {
        state = v;
    }

    public String getTalker() {
        return talker;
    }

    public void setTalker(String v) {
        talker = v;
    }

    public void delete() {
    }
}
