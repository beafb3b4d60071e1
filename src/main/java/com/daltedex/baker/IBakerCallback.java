package com.daltedex.baker;

import java.util.ArrayList;

/**
 * Told of new messages and of failed fetches.
 */
interface IBakerCallback {
    void onNewMessagesReceived(long fromVersion, long toVersion, long dispatchTimestamp, ArrayList<MessageItem> messages);

    void onFetchMessageError(long fromVersion, String failureType, String extraInfo);
}
