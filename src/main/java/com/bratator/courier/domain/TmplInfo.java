/*
 * Holds one message template. The three constructors give an empty entity, a key-only entity and a
 * full one. The full form takes its values in TMPL_INFO's column order, the order in which
 * TmplInfoDao's readEntity passes them. status and type are string codes, compared as text.
 */
package com.bratator.courier.domain;

/**
 * Entity mapped to table TMPL_INFO: one message template of the user (key: the server's template
 * id). status "1" pending review, "2" approved, "3" disabled, "4" deleted; type "1" text SMS,
 * "2" voice, "3" text and voice.
 */
public class TmplInfo {

    private String id;
    private String name;
    private String content;
    private String status;
    /**
     * Stored in a TEXT column, so sorting on it compares text: "10" comes before "9".
     */
    private String order;
    private String type;
    /**
     * A primitive int, so it is never null and defaults to 0; the table column is INTEGER NOT NULL
     * to match.
     */
    private int signID;
    private String signName;

    public TmplInfo() {
    }

    /**
     * Key-only form: every other field is null and signID is 0.
     */
    public TmplInfo(String id) {
        this.id = id;
    }

    public TmplInfo(String id, String name, String content, String status, String order, String type,
                    int signID, String signName) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.status = status;
        this.order = order;
        this.type = type;
        this.signID = signID;
        this.signName = signName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSignID() {
        return signID;
    }

    public void setSignID(int signID) {
        this.signID = signID;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

}
