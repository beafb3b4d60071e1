/*
 * A per-user message store in which each message belongs to a peer id and has an index within it.
 * MessageManager calls initialize with the user id before using the store and deinitialize when
 * switching users or stopping. It treats the return of saveMessageBundle as the stored index, and
 * a negative one as not stored.
 */
package com.daltedex.telecom.pivot.model;

import com.daltedex.telecom.pivot.basic.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The store of chat messages, per user.
 */
interface IMessageBundleAccessor {
    void initialize(String userId);

    void deinitialize();

    MessageBundle findMessageBundleByIndex(String peerId, long index);

    MessageBundle findMessageBundleByUniqueId(String peerId, String uniqueId);

    ArrayList<MessageBundle> findMessageBundlesByIndex(String peerId, long fromIndex, int pageCount);

    long saveMessageBundle(MessageBundle messageBundle);

    boolean deleteMessageBundle(String peerId, long[] messageIndexes);

    void setMessageAttributes(String peerId, long[] messageIndexes, String key, String value);

    HashMap<String, String> getMessageAttribute(String peerId, long messageIndex);

    ArrayList<MessageBundle> findMessageByAttribute(String peerId, String key, String value);

    long getMessageMaxIndex(String peerId);
}
