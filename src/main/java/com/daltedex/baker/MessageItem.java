package com.daltedex.baker;

/**
 * One message fetched from the message server.
 */
public class MessageItem {
    public long timestamp;
    public long sequenceId;
    public String messageId;
    public String peerId;
    public String messageContent;

    @Override
    public String toString() {
        return "MessageItem{ts=" + timestamp + ", seq=" + sequenceId + ", id=" + messageId + ", peer=" + peerId
                + ", content=" + messageContent + "}";
    }
}
