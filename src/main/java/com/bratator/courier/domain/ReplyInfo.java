/*
 * Holds one message of a reply conversation as strings filled through setters, with no checks.
 * type and status keep the codes given in the class comment exactly as received. Any other value
 * is stored unchanged and simply matches neither code.
 */
package com.bratator.courier.domain;

/**
 * One message of a reply conversation: type "0" sent by the courier, "1" by the customer; status "1" read, "0" unread.
 */
public class ReplyInfo {

    private String phone;
    private String type;
    private String id;
    private String no;
    private String contentData;
    private String content;
    /**
     * Kept as an unparsed string, so any formatting or comparing by time is left to whoever reads
     * it.
     */
    private String createTime;
    private String status;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getContentData() {
        return contentData;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
