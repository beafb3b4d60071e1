/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a group talker event.
 */
package org.pjsip.pjsua2;

public class OnNotifyTalkerParam {
    private String talker;
    private long roomId;
    private long sentenceId;
    private boolean mine;

    public String getTalker() {
        return talker;
    }

    public void setTalker(String v) {
        talker = v;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long v) {
        roomId = v;
    }

    public long getSentenceId() {
        return sentenceId;
    }

    public void setSentenceId(long v) {
        sentenceId = v;
    }

    public boolean getMine() {
        return mine;
    }

    public void setMine(boolean v) {
        mine = v;
    }

    public void delete() {
    }
}
