/*
 * Adapts a BakerInstance, built in the constructor, for the app layer and also serves as an
 * IBakerDataProvider. initializeLib creates a record accessor for the instance's user id and
 * passes both callbacks, wrapped together, into native initialization. Only when that succeeds
 * does it start a record sync and a message fetch request. Group record content is read by turning
 * the group id into a path and asking the instance for that path's content.
 */
package com.daltedex.andesbaker;

import android.content.Context;
import android.util.Log;

import com.daltedex.andesbaker.recordaccessor.BakerRecordAccessor;
import com.daltedex.baker.BakerInstance;
import com.daltedex.baker.IBakerAssist;

import java.util.ArrayList;

public class AndesBaker implements IBakerDataProvider {

    static private final String TAG = "AndesBaker";

    private BakerInstance mBakerInstance;

    public AndesBaker(IBakerAssist bakerAssist) {
        this.mBakerInstance = new BakerInstance(bakerAssist);
    }

    public boolean initializeLib(Context context, IAndesRecordCallback andesRecordCallback, IAndesMessageCallback andesMessageCallback) {
        Log.d(TAG, "initializeLib");

        BakerRecordAccessor bakerRecordAccessor = new BakerRecordAccessor(context, mBakerInstance.getUserId());

        boolean result = mBakerInstance.initializeNative(new CallbackWrapper(andesRecordCallback, andesMessageCallback), bakerRecordAccessor);
        if (result) {
            syncRecord();
            syncMessage();
        }
        return result;
    }

    public boolean deinitializeLib() {
        return mBakerInstance.deinitializeNative();
    }

    public void syncRecord() {
        mBakerInstance.syncRecord();
    }

    public void syncMessage() {
        mBakerInstance.onNewMessageFetchRequest();
    }

    public void onMessagesProcessed(long version) {
        mBakerInstance.onNewMessageProcessed(version);
    }

    @Override
    public ArrayList<String> getAllGroupIds() {
        // Returns a new empty list on every call, so callers never receive any group ids from this
        // provider.
        return new ArrayList<>();
    }

    @Override
    public String getGroupRecordContent(final String groupId) {
        String groupRecordPath = ConvertUtils.convertGroupIdToPath(groupId);
        return mBakerInstance.getRecordContent(groupRecordPath);
    }

}
