package com.daltedex.andesbaker;

import com.daltedex.baker.MessageItem;

import java.util.ArrayList;

/**
 * Told of new messages and of failed message fetches.
 */
public interface IAndesMessageCallback {
    void onNewMessages(long toVersion, ArrayList<MessageItem> messages);

    void onMessageError(String failureType, String extraInfo);
}
