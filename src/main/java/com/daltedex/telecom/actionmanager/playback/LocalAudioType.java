package com.daltedex.telecom.actionmanager.playback;

/**
 * The kind of a locally played clip.
 */
public enum LocalAudioType {
    ASYNC_VOICE, REAL_TIME_VOICE, LOCAL_SOUND
}
