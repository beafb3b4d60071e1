package com.daltedex.andesbaker;

import com.daltedex.baker.IBakerMessageCallback;
import com.daltedex.baker.IBakerRecordCallback;
import com.daltedex.baker.MessageItem;

import java.util.ArrayList;

/**
 * Adapts the Andes record and message callbacks to Baker's.
 */
class CallbackWrapper implements IBakerRecordCallback, IBakerMessageCallback {
    private final IAndesRecordCallback mRecordCallback;
    private final IAndesMessageCallback mMessageCallback;

    CallbackWrapper(IAndesRecordCallback recordCallback, IAndesMessageCallback messageCallback) {
        mRecordCallback = recordCallback;
        mMessageCallback = messageCallback;
    }

    @Override
    public void onRecordChanged(String path) {
        if (mRecordCallback != null && path.startsWith("/groups/")) {
            mRecordCallback.onGroupRecordChanged(path.substring("/groups/".length()));
        }
    }

    @Override
    public void onNewMessagesReceived(long fromVersion, long toVersion, long dispatchTimestamp,
                                      ArrayList<MessageItem> messages) {
        if (mMessageCallback != null) {
            mMessageCallback.onNewMessages(toVersion, messages);
        }
    }

    @Override
    public void onFetchMessageError(long fromVersion, String failureType, String extraInfo) {
        if (mMessageCallback != null) {
            mMessageCallback.onMessageError(failureType, extraInfo);
        }
    }
}
