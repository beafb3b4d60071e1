/*
 * Holds one message record with every field as a String, read and written through getters and
 * setters with no logic of its own. Numbers, times and status codes all stay text, so comparisons
 * need string equality and any arithmetic needs parsing.
 */
package com.bratator.courier.domain;

/**
 * One sent message record; msgStatus and voiceStatus "1".."5" as the server gives them.
 */
public class MessageInfo {

    private String content;
    private String createTime;
    private String descStatus;
    private String num;
    private String phone;
    /**
     * status, msgStatus and voiceStatus are separate codes, and descStatus is separate text; each
     * is stored exactly as received.
     */
    private String status;
    private String id;
    /**
     * Compare codes as in "1".equals(getMsgStatus()), which gives false for a null field instead
     * of throwing.
     */
    private String msgStatus;
    private String voiceStatus;
    private String tmplID;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDescStatus() {
        return descStatus;
    }

    public void setDescStatus(String descStatus) {
        this.descStatus = descStatus;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getVoiceStatus() {
        return voiceStatus;
    }

    public void setVoiceStatus(String voiceStatus) {
        this.voiceStatus = voiceStatus;
    }

    public String getTmplID() {
        return tmplID;
    }

    public void setTmplID(String tmplID) {
        this.tmplID = tmplID;
    }

}
