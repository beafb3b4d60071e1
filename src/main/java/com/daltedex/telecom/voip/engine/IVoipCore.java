/*
 * The operations the SDK's hub uses to drive the VoIP core: account setup and edge servers,
 * foreground and background moves, micro and regular calls addressed by cid, group calls, DTMF
 * digits, messages and offline voice, and local recording and playback. Calls that take a cid act
 * on one call. setOption and the other methods without a cid act on the core as a whole.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.util.EdgeSelector;

import java.util.HashSet;
import java.util.Map;

/**
 * The VoIP core as the SDK's hub drives it (implemented by KernelProxy).
 */
public interface IVoipCore {

    /** No SIP edge could be reached in time. */
    class VoipTimeoutException extends Exception {
        /**
         * Has a fixed message and no cause, so callers can tell this failure only by its type.
         */
        public VoipTimeoutException() {
            super("no SIP edge reachable");
        }
    }

    void setAccountInfo(UserInfo userInfo);

    void setBusyStatus(boolean isUserBusy);

    void notifyNetworkChange();

    /**
     * Supplies the candidate edges; PjAccount.setEdgeServer moves a registered account to a new
     * host and port.
     */
    void setEdgeServers(EdgeSelector.StunServer[] servers);

    void accountError();

    void deinitCore();

    /**
     * The returned MicroCallInterface is the object handed to the callbacks; in this package
     * MicroCallProxy implements that interface and passes itself as the call.
     */
    MicroCallInterface makeMicroCall(String userId, String phoneNumber,
                                     MicroCallStateChangeCallbackInterface microCallStatusCallback,
                                     TalkStateChangeCallbackInterface talkStateCallback,
                                     RawRequestCallbackInterface rawRequestCallback,
                                     OutgoingCallOptions options);

    boolean isOnline();

    void moveForeGround();

    void moveBackGround();

    void notifyCpuAcquired();

    /**
     * Declares a plain Exception, so callers must catch broadly. The listener follows playback
     * progress of the given byte stream.
     */
    void startPlayRecordSoundLocal(byte[] soundStream, String callInterfaceId,
                                   PlaybackProgressChangeListener playbackListener) throws Exception;

    void stopPlayRecordSoundLocal() throws Exception;

    void startRecordOfflineVoice(String userData);

    /**
     * abort selects whether the recording is dropped rather than finished.
     */
    void stopRecordOfflineVoice(boolean abort);

    int makeGroup(HashSet<String> invitees, int groupType);

    int joinGroup(String groupId);

    /**
     * Applies to the whole core; setCallOption targets only the call with the given cid.
     */
    boolean setOption(int option, OptionParam optionParam);

    boolean setCallOption(int cid, int option, OptionParam optionParam);

    void playDigits(char digit, int cid);

    void makeCall(int type, String peer, int callId, boolean preferRelay, String callerDisplay, String options);

    void hangUp(int code, int cid);

    void makeCallbackCall(int cid);

    void convertCall(String number);

    int getCallType(int cid);

    int getCallCategory(int cid);

    int getCallStatus(int cid);

    void sendMessage(String recipient, String content, int requestId);

    /**
     * Same as the shorter form, but adds extra headers to the message.
     */
    void sendMessage(String recipient, String content, Map<String, String> headers, int requestId);

    void sendOfflineVoice(String recipient, String messageContent, int requestId);

    void sendQueryMessage();

    void setCarrierInfo(String name, String ex);

    /**
     * Works from the byte stream alone, without a call or cid.
     */
    long getAudioDuration(byte[] soundStream);
}
