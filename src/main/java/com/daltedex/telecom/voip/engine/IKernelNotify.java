/*
 * Events that the Kernel's worker sends upward to KernelProxy: kernel creation, online state,
 * incoming calls, call state changes, recording and playback, offline voice, messages and account
 * errors. The parameter names here differ from EndpointListener's, so values are passed up under
 * new names.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.baker.BakerMessageType;

import java.util.Map;

/**
 * What the Kernel's worker reports upward (implemented by KernelProxy).
 */
public interface IKernelNotify {
    void onKernelCreated(String userId);

    void onKernelCreateFailed();

    /**
     * Carries the MicroCall object itself, while onInComingCall carries a numeric type and call id
     * with the URI and options string.
     */
    void onIncomingCall(MicroCall c, Map<String, String> xHeaders);

    void onOnlineStateChange(boolean isOnline);

    void onInComingCall(int type, int cid, String uri, boolean anonymous, String options);

    void onInComingCallInfo(String callInfo);

    /**
     * from and to are int states, and json holds any extra detail as a string.
     */
    void onCallStateChange(int cid, int from, int to, String json);

    void onPlaybackComplete();

    void onBadPassword();

    void onUnsupportedVersion();

    void onConnectionLost();

    void onRecordStatus(int status, String userData, int timeLen, byte[] stream);

    void onReceiveOfflineVoice(String peerId, String owner, String pullUrl, long timeStamp, int duration,
                               long roomId, long sentenceId, int senderRole);

    /**
     * requestId is the id that was passed to sendMessage or sendOfflineVoice.
     */
    void onArbitraryMessageSent(int requestId, int status, long serverAckTimestamp);

    void onBakerDataChanged(BakerMessageType bakerMessageType);

    void onReceiveMessage(String peerId, String content, Map<String, String> xHeaders);

    void onReceive3rdPartyVideoMessage(String peerId, String content);
}
