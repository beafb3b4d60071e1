/*
 * Callbacks through which the endpoint and its accounts report to the Kernel. PjAccount calls the
 * registration, authentication, incoming-call and message-sent methods from the SIP library's
 * account callbacks.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.baker.BakerMessageType;

import org.pjsip.pjsua2.OnTransportStateParam;

import java.util.Map;

/**
 * What the endpoint and its accounts report to the Kernel, on the worker thread.
 */
public interface EndpointListener {
    void onTimerSchedule(int msec, int pollTimes);

    void onTransportState(OnTransportStateParam prm);

    void onPlaybackComplete();

    void onRecordStatus(int status, String userData, int duration, byte[] audio);

    void onReceive3rdPartyVideoMessage(String peerId, String content);

    /**
     * PjAccount passes true only for a 2xx reply with a positive expiration, and false for any
     * non-2xx code other than 401 or 403.
     */
    void onRegisterStateChanged(boolean registered);

    void onConnectionLost();

    /**
     * Header keys arrive lower-cased, and isP2CC is true only when x-call-type equals "4".
     */
    void onIncomingCall(int callId, Map<String, String> lowerCaseXHeaders, boolean isP2CC, boolean isAnonymous);

    void onIncomingCallInfo(String peerId);

    void onRecoveredCall(int callId, boolean isGroupCall, String peerId);

    void onReceiveOfflineVoice(String sender, String receiver, String pullUrl, long serverTs, int duration,
                               long roomId, long callId, int transaction);

    /**
     * userData is the int recovered from the message's RequestId.
     */
    void onArbitraryMessageSent(int userData, int status, long serverTs);

    void onBakerDataChanged(BakerMessageType bakerMessageType);

    void onReceiveMessage(String senderNumber, String msgBody, Map<String, String> xHeader);

    void eventAuthenticateFailed();

    void eventUnsupportedVersion();
}
