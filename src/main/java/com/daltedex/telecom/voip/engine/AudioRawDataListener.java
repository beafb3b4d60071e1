package com.daltedex.telecom.voip.engine;

/**
 * Receives raw PCM audio to hand to the engine.
 */
public interface AudioRawDataListener {
    void setAudioRawData(int sampleRate, short[] pcm, int count);
}
