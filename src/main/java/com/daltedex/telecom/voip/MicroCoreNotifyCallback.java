/*
 * Lists the events the engine pushes up to the SDK's hub: engine start-up, registration status,
 * incoming calls and their state changes, recorded and offline voice, third-party video messages,
 * and server rejections of the password or version. The hub implements these methods, and the
 * engine calls them as each event happens.
 */
package com.daltedex.telecom.voip;

import java.util.Map;

/**
 * What the engine (KernelProxy) reports to the SDK's hub, on the main thread.
 */
public interface MicroCoreNotifyCallback {
    void onKernelCreateSuccess();

    void onKernelCreateFailed();

    void onIncomingMicroCall(MicroCallInterface microCall, Map<String, String> xHeaders);

    void onOnlineStatusChanged(boolean online);

    void onInComingCall(int type, int cid, String number, boolean anonymous, String options);

    void onInComingCallInfo(String info);

    void onCallStateChange(int cid, int from, int to, String json);

    void onRecordStatus(int status, String userData, int duration, byte[] audio);

    void onOfflineVoice(String peerId, String owner, String pullUrl, long timestamp, int duration,
                        long roomId, long sentenceId, int senderRole);

    void onReceive3rdPartyVideoMessage(String peerId, String content);

    void onBadPassword();

    void onUnsupportedVersion();

    void onArbitraryMessageSent(int requestId, int status, long serverTimestamp);
}
