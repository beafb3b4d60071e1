/*
 * Carries the same events as the internal notify callback, each with its GroupCallInterface put
 * first, so a single SDK listener can tell groups apart.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.RawRequestType;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Media events of a group call, from its wrapper to the SDK.
 */
public interface IGroupKernelNotifyCallbackForUI {
    /**
     * After the group argument, the parameters match the internal onRecordSoundCallback one for
     * one, in the same order.
     */
    void onRecordSoundCallback(GroupCallInterface group, String talkerId, byte[] soundStream, long startTime,
                               long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId,
                               boolean isGoodQuality);

    void onNeedAdditionalOfflineVoice(GroupCallInterface group, long roomId, long sentenceId, boolean needUpload);

    void onNotifyTalker(GroupCallInterface group, String talkerId, long roomId, long sentenceId, boolean notifyWhenBusy);

    /**
     * orgErrorCode and pjErrorCode come from the error report's code and sub-code.
     */
    void onErrorReport(GroupCallInterface group, ErrorCategory category, int orgErrorCode, int pjErrorCode);

    void onReceiveRawRequest(GroupCallInterface group, RawRequestType type, String content);
}
