package com.daltedex.telecom.pivot.basic;

import android.os.Bundle;

import java.util.HashMap;

/**
 * One chat message as it is stored: its index in its conversation (peerId), sender, type, status,
 * time, keyword, content and attributes.
 */
public class MessageBundle {
    public long messageIndex;
    public String messageUniqueId;
    public String peerId;
    public String senderId;
    public int transmissionStatus;
    public int messageType;
    public long timestamp;
    public String keyword;
    public Bundle contentBundle = new Bundle();
    public HashMap<String, String> attributes = new HashMap<>();
}
