package com.daltedex.telecom.actionmanager.engine;

/**
 * Local playback of voice clips: its play states as the callbacks report them.
 */
class LocalAudioPlayer {
    enum PlayState {
        COMPLETE(0), FAILED(1), STOPPED(2);

        private final int mState;

        PlayState(int state) {
            mState = state;
        }

        int getState() {
            return mState;
        }
    }
}
