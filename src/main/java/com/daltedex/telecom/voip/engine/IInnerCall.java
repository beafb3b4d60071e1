/*
 * Receives the SIP call's events for the call that owns a CallWrapper. Each method matches one
 * library callback. Of these, MicroCall handles only onCallState and leaves the rest empty.
 */
package com.daltedex.telecom.voip.engine;

import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnTalkStateParam;

/**
 * The owner of a CallWrapper: receives the SIP call's callbacks.
 */
public interface IInnerCall {
    void onCallState(OnCallStateParam prm);

    void onCallMediaState(OnCallMediaStateParam prm);

    void onRecordAudio(OnRecordAudioParam prm);

    void onSendRecordAudio(OnSendRecordAudioParam prm);

    void onErrorReport(OnErrorReportParam prm);

    void on3rdPartyVideo(On3rdPartyVideoParam prm);

    void onTalkState(OnTalkStateParam prm);

    void onNotifyTalker(OnNotifyTalkerParam prm);

    void onCallRecycled(OnCallRecycledParam prm);

    void onStreamDestroy();
}
