package com.daltedex.telecom.db.model;

/**
 * A row of a group's chat message table; its fields are the table's columns.
 */
public class ChatMessageInfo {
    public long messageIndex;
    public String senderId;
    public int messageType;
    public int sendStatus;
    public long timestamp;
    public String content;
}
