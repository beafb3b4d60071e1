/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call. The
 * native call is a session of the in-process SipSwitch; this object is its owner and receives its
 * callbacks on the endpoint's event thread. delete() detaches the owner (the session itself goes on
 * until it ends, as in pjsua).
 */
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private SipSwitch.Session session;

    public Call(Account acc) {
        this(acc, -1);
    }

    /** With a call id: takes over the call the switch delivered to the account (incoming). */
    public Call(Account acc, int callId) {
        account = acc;
        if (callId >= 0) {
            session = SipSwitch.get().session(callId);
            if (session != null) {
                session.owner = this;
            }
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (session != null) {
            throw new Exception("makeCall: call already in use");
        }
        if (account == null || !account.isValid()) {
            throw new Exception("makeCall: invalid account");
        }
        session = SipSwitch.get().dial(account, this, dstUri, prm);
    }

    public void answer(CallOpParam prm) throws Exception {
        active().answer(prm);
    }

    public void hangup(CallOpParam prm) throws Exception {
        active().hangup(prm);
    }

    /** Sends a request inside the dialog; it is answered 200. */
    public void sendRequest(CallSendRequestParam prm) throws Exception {
        active();
    }

    private SipSwitch.Session active() throws Exception {
        if (session == null || session.ended) {
            throw new Exception("call is not active");
        }
        return session;
    }

    public boolean isActive() {
        return session != null && !session.ended;
    }

    public int getId() {
        return session == null ? -1 : session.id;
    }

    public CallInfo getInfo() throws Exception {
        if (session == null) {
            throw new Exception("getInfo: no call");
        }
        return session.snapshot();
    }

    public Media getMedia(long medIdx) {
        if (session == null || medIdx != 0 || session.audio == null) {
            return null;
        }
        return session.audio;
    }

    public StreamStat getStreamStat(long medIdx) throws Exception {
        if (session == null || medIdx != 0 || session.audio == null) {
            throw new Exception("getStreamStat: no such media");
        }
        return session.streamStat();
    }

    Account account() {
        return account;
    }

    public void delete() {
        if (session != null && session.owner == this) {
            session.owner = null;
        }
    }

    // callbacks, overridden by the app
    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
    }

    public void onRecordAudio(OnRecordAudioParam prm) {
    }

    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
    }

    public void onErrorReport(OnErrorReportParam prm) {
    }

    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
    }

    public void onTalkState(OnTalkStateParam prm) {
    }

    public void onNotifyTalker(OnNotifyTalkerParam prm) {
    }

    public void onCallRecycled(OnCallRecycledParam prm) {
    }
}
