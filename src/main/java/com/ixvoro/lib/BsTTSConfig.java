/*
 * Holds which speech synthesis engine to use; only the Android system TextToSpeech engine can be
 * chosen.
 */
package com.ixvoro.lib;

/**
 * 语音合成配置
 */
public final class BsTTSConfig {

    /** 使用 Android 系统的 TextToSpeech 引擎 */
    static final int ENGINE_OS = 0;

    /**
     * The engine is fixed at creation by the factory methods, because the constructor is private.
     */
    private final int engine;

    private BsTTSConfig(int engine) {
        this.engine = engine;
    }

    public static BsTTSConfig newOSConfig() {
        return new BsTTSConfig(ENGINE_OS);
    }

    int getEngine() {
        return engine;
    }
}
