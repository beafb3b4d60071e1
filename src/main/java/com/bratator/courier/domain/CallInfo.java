/*
 * Holds one row of the CALL_INFO table. CallInfoDao builds instances with the full constructor and
 * writes them back through the getters.
 */
package com.bratator.courier.domain;

/**
 * Entity mapped to table CALL_INFO: one VoIP call of the call history (state true = connected;
 * startTime and callTime in milliseconds).
 */
public class CallInfo {

    /**
     * Null until the row is inserted; the DAO then sets it from the new row id.
     */
    private Long id;
    private String phone;
    private boolean state;
    private long startTime;
    /**
     * Boxed so that a call with no duration is stored as SQL NULL; the DAO binds it only when it
     * is non-null.
     */
    private Long callTime;

    public CallInfo() {
    }

    public CallInfo(Long id) {
        this.id = id;
    }

    public CallInfo(Long id, String phone, boolean state, long startTime, Long callTime) {
        this.id = id;
        this.phone = phone;
        this.state = state;
        this.startTime = startTime;
        this.callTime = callTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getCallTime() {
        return callTime;
    }

    /**
     * Takes a primitive long, which is boxed on assignment, so only the constructor can store a
     * null duration.
     */
    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

}
