package com.daltedex.baker;

import java.util.ArrayList;

/**
 * One user's Baker: fetches the user's messages from the message server in versioned patches
 * (MessageFetchHandler) and keeps the synced records in its record accessor.
 */
public class BakerInstance {
    private final IBakerAssist mBakerAssist;
    private final MessageFetchHandler mMessageFetchHandler;
    private IRecordAccessor mRecordAccessor;
    private boolean mInitialized;

    public BakerInstance(IBakerAssist bakerAssist) {
        mBakerAssist = bakerAssist;
        mMessageFetchHandler = new MessageFetchHandler(this, new HttpDataFetcher());
    }

    public String getUserId() {
        return mBakerAssist.getUserId();
    }

    public IBakerAssist getBakerAssist() {
        return mBakerAssist;
    }

    /** Wires the callbacks and the record store; the "native" side of this build is Java. */
    public <C extends IBakerRecordCallback & IBakerMessageCallback> boolean initializeNative(C callback,
                                                                                              IRecordAccessor recordAccessor) {
        mRecordAccessor = recordAccessor;
        final IBakerMessageCallback messageCallback = callback;
        mMessageFetchHandler.setNewMessageCallback(new IBakerCallback() {
            @Override
            public void onNewMessagesReceived(long fromVersion, long toVersion, long dispatchTimestamp,
                                              ArrayList<MessageItem> messages) {
                messageCallback.onNewMessagesReceived(fromVersion, toVersion, dispatchTimestamp, messages);
            }

            @Override
            public void onFetchMessageError(long fromVersion, String failureType, String extraInfo) {
                messageCallback.onFetchMessageError(fromVersion, failureType, extraInfo);
            }
        });
        mInitialized = true;
        return true;
    }

    public boolean deinitializeNative() {
        mInitialized = false;
        mRecordAccessor = null;
        return true;
    }

    /** Records come with the group calls' own signalling here; there is no separate record feed. */
    public void syncRecord() {
    }

    public void onNewMessageFetchRequest() {
        if (mInitialized) {
            mMessageFetchHandler.onNewMessageFetchRequest();
        }
    }

    public void onNewMessageProcessed(long version) {
        if (mInitialized) {
            mMessageFetchHandler.onNewMessageProcessed(version);
        }
    }

    public String getRecordContent(String path) {
        return mRecordAccessor == null ? null : mRecordAccessor.readRecord(path);
    }
}
