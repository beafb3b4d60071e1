/*
 * Drives paged message fetching as a small state machine. A request moves the stage from IDLE to
 * FETCHING, and a non-empty result moves it to WAIT_FOR_ACK and hands parsed messages to the
 * callback. An acknowledgement through onNewMessageProcessed returns the stage to IDLE and may
 * start the next page. Requests that arrive while the stage is not IDLE set a pending flag rather
 * than being dropped. The handler is also the IFetchHandler the fetcher calls back into for the
 * URL, the request JSON and the response fields.
 */
package com.daltedex.baker;

import android.text.TextUtils;

import com.daltedex.baker.logger.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageFetchHandler implements IFetchHandler {

    private final static String TAG = "Baker##MessageFetchHandler";

    /**
     * Page size sent as the request count, and also the threshold onNewMessageProcessed uses to
     * decide that more messages may remain.
     */
    private final static int MAX_STEP_LENGTH = 200;
    private final BakerInstance mBakerInstance;
    private final IDataFetcher mDataFetcher;

    /**
     * May stay null; fetch results are then neither parsed nor delivered, and onFetchDataError
     * returns without resetting the stage.
     */
    private IBakerCallback mBakerCallback;

    enum MessageFetchStage {
        IDLE,
        FETCHING,
        WAIT_FOR_ACK,
    }

    private MessageFetchStage mFetchStage = MessageFetchStage.IDLE;
    /**
     * Set when a request arrives during a fetch or while waiting for an acknowledgement, so that a
     * later step fetches again instead of losing the request.
     */
    private boolean mHasPendingFetchRequest = false;
    /**
     * Start version of the last fetch issued, used to measure how far an acknowledged version has
     * advanced past it.
     */
    private long mLastFromVersion = 0;

    MessageFetchHandler(BakerInstance bakerInstance, IDataFetcher dataFetcher) {
        this.mBakerInstance = bakerInstance;
        this.mDataFetcher = dataFetcher;
    }

    void setNewMessageCallback(IBakerCallback bakerCallback) {
        this.mBakerCallback = bakerCallback;
    }

    void onNewMessageFetchRequest() {
        LogUtils.log(TAG, "onNewMessageFetchRequest");
        // Only one fetch may be in flight at a time, so the request is remembered rather than
        // started.
        if (mFetchStage != MessageFetchStage.IDLE) {
            LogUtils.log(TAG, String.format("handleRequestFetch: mFetchStage=[%s], return", mFetchStage));
            mHasPendingFetchRequest = true;
            return;
        }

        // Starts from the version reported by the assist object, not from mLastFromVersion.
        syncData(mBakerInstance.getBakerAssist().getMessageVersion());
    }

    void onNewMessageProcessed(long version) {
        LogUtils.log(TAG, String.format("onNewMessageProcessed: version=[%d], lastFrom=[%d]", version, mLastFromVersion));
        // Resetting the stage first lets the syncData call below pass its IDLE check.
        mFetchStage = MessageFetchStage.IDLE;

        // Fetches again if a request was queued or the acknowledged range nearly filled a page.
        // For example, lastFrom 100 and version 250 give 151 < 200, so there is no fetch; version
        // 300 gives 201, so syncData(300) runs.
        if (!mHasPendingFetchRequest &&
                (version - mLastFromVersion + 1) < MAX_STEP_LENGTH) {
            LogUtils.log(TAG, "onNewMessageProcessed: no need to sync message again, since there is no new message, return!!!");
        } else {
            syncData(version);
        }
    }

    @Override
    public void syncData(final long fromVersion) {
        LogUtils.log(TAG, String.format("syncData: fromVersion=[%d], mFetchStage=[%s]", fromVersion, mFetchStage));
        // Same guard as onNewMessageFetchRequest, needed because onFetchDataResult and
        // onNewMessageProcessed call this method directly.
        if (mFetchStage != MessageFetchStage.IDLE) {
            mHasPendingFetchRequest = true;
            return;
        }

        // Recorded before fetching so onNewMessageProcessed can compare the acknowledged version
        // against this page's start.
        mLastFromVersion = fromVersion;
        mFetchStage = MessageFetchStage.FETCHING;
        // Passes this handler so the fetcher can call the IFetchHandler methods below.
        mDataFetcher.fetchPatch(fromVersion, this);
    }

    //NOTE: implementation of IFetchHandler
    @Override
    public String getFetchUrl() {
        return mBakerInstance.getBakerAssist().getMessageServerAddr();
    }

    @Override
    public long parseFromVersion(JSONObject responseJson) {
        return responseJson.optLong("start");
    }

    @Override
    public long parseToVersion(JSONObject responseJson) {
        // End is start plus count, so start 100 with count 200 yields 300; optLong reads a missing
        // field as 0.
        final long startVersion = parseFromVersion(responseJson);
        final long requestCount = responseJson.optLong("count");
        return startVersion + requestCount;
    }

    @Override
    public long parseServerDispatchTimestamp(JSONObject responseJson) {
        return responseJson.optLong("dispatch-timestamp");
    }

    @Override
    public String parseResponseContent(JSONObject responseJson) {
        return responseJson.optString("content");
    }

    @Override
    public JSONObject formatRequestJsonObject(long fromVersion) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mBakerInstance.getUserId());
            jsonObject.put("start", fromVersion);
            // Every request asks for a full page of MAX_STEP_LENGTH items.
            jsonObject.put("count", MAX_STEP_LENGTH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onFetchDataResult(final long fromVersion, final long toVersion, final long serverDispatchTimestamp, final String dataContent) {
        LogUtils.log(TAG, String.format(
                "onFetchDataResult: fromVersion=[%d], toVersion=[%d], dataContent=[%s]",
                fromVersion, toVersion, dataContent));
        // Equal versions mean an empty page: the stage returns to IDLE, and a queued request, if
        // any, is served starting from toVersion.
        if (fromVersion == toVersion) {
            mFetchStage = MessageFetchStage.IDLE;
            if (mHasPendingFetchRequest) {
                mHasPendingFetchRequest = false;
                syncData(toVersion);
            }
            return;
        }

        // A non-empty range with no content is reported as an error, which also resets the stage
        // when a callback is set.
        if (TextUtils.isEmpty(dataContent)) {
            onFetchDataError(fromVersion, FetchDataFailureType.PARSE_ERROR_EMPTY_CONTENT, null);
            return;
        }

        // Stays in WAIT_FOR_ACK until onNewMessageProcessed is called; requests made in between
        // only set the pending flag.
        mFetchStage = MessageFetchStage.WAIT_FOR_ACK;
        if (mBakerCallback != null) {
            final ArrayList<MessageItem> parsedMessages = parseMessageContent(fromVersion, dataContent);
            mBakerCallback.onNewMessagesReceived(fromVersion, toVersion, serverDispatchTimestamp, parsedMessages);
        }
    }

    @Override
    public void onFetchDataError(final long fromVersion, final FetchDataFailureType failureType, final String extraInfo) {
        // Without a failure type or a callback, the stage is left unchanged.
        if ((failureType == null) || (mBakerCallback == null)) {
            return;
        }

        mFetchStage = MessageFetchStage.IDLE;
        mBakerCallback.onFetchMessageError(fromVersion, failureType.toString(), extraInfo);
    }

    /**
     * Builds one MessageItem per JSON object in the array. An element that is not an object is
     * reported through the callback and skipped. An unparsable array is reported and yields an
     * empty list. Only reached when mBakerCallback is non-null.
     */
    private ArrayList<MessageItem> parseMessageContent(long fromVersion, final String messageContent) {
        ArrayList<MessageItem> messageItems = new ArrayList<>();

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(messageContent);
        } catch (JSONException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        if (jsonArray == null) {
            mBakerCallback.onFetchMessageError(fromVersion, FetchDataFailureType.PARSE_MESSAGE_ARRAY_ERROR.toString(), messageContent);
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) {
                    // Reports the absolute version of the bad element; for example, fromVersion
                    // 100 and index 3 give 103.
                    long errorMessageIndex = fromVersion + i;
                    mBakerCallback.onFetchMessageError(fromVersion, FetchDataFailureType.PARSE_MESSAGE_ITEM_ERROR.toString(), errorMessageIndex + "");
                } else {
                    MessageItem messageItem = new MessageItem();
                    // Missing fields fall back to 0 or to an empty string; ts is multiplied by
                    // 1000, so 1700 becomes 1700000.
                    messageItem.timestamp = jsonObject.optLong("ts", 0) * 1000;
                    messageItem.sequenceId = jsonObject.optLong("seq", 0);

                    messageItem.messageId = jsonObject.optString("msg_id", "");

                    final String rawGroupId = jsonObject.optString("group_id", "");
                    // The peer id is derived from the raw group id relative to the current user's
                    // id.
                    messageItem.peerId = parsePeerId(rawGroupId, mBakerInstance.getUserId());

                    messageItem.messageContent = jsonObject.optString("msg", "");
                    LogUtils.d(TAG, String.format("parseMessageContent: index=[%d], messageItem=[%s]", i, messageItem));
                    messageItems.add(messageItem);
                }
            }
        }
        return messageItems;
    }

    /**
     * Ids that already carry the group suffix are returned unchanged. With host "42", "42_77"
     * becomes "77". Only '_'-separated parts equal to the host id are removed.
     */
    private static String parsePeerId(final String rawGroupId, final String hostUserId) {
        String peerId = rawGroupId;
        if (!rawGroupId.contains("@dialer.group.vendor.example")) {
            // ids joined by '_' drop the host user id; bare ids get the group suffix
            if (rawGroupId.contains("_")) {
                final StringBuilder peerIdBuilder = new StringBuilder();
                for (String part : rawGroupId.split("_")) {
                    if (!part.equals(hostUserId)) {
                        // Remaining parts are joined with no separator, so "1_2_3" with host "2"
                        // becomes "13".
                        peerIdBuilder.append(part);
                    }
                }
                peerId = peerIdBuilder.toString();
            } else {
                final String groupServicePrefix = "@dialer.group.vendor.example";
                peerId = rawGroupId + groupServicePrefix;
            }
        }
        return peerId;
    }

}
