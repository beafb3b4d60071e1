/*
 * Holds one notification's time and text as plain strings; the getters and setters only read and
 * write those two fields.
 */
package com.bratator.courier.domain;

/**
 * One system notification: its time and text.
 */
public class MyInfoBean {

    private String time;
    private String content;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
