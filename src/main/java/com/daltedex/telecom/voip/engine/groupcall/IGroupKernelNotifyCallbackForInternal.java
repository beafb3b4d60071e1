/*
 * Carries one group call's media and error events from its core up to its wrapper. No group is
 * named, because each core is built with its own callback.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.RawRequestType;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Media events of a group call, from its core to its wrapper.
 */
public interface IGroupKernelNotifyCallbackForInternal {
    void onRecordSoundCallback(String talkerId, byte[] soundStream, long startTime, long duration, boolean isUnread,
                               boolean isMine, long roomId, long sentenceId, boolean isGoodQuality);

    void onNeedAdditionalOfflineVoice(long roomId, long sentenceId, boolean needUpload);

    void onNotifyTalker(String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy);

    void onErrorReport(ErrorCategory category, int orgErrorCode, int pjErrorCode);

    void onReceiveRawRequest(RawRequestType type, String content);
}
