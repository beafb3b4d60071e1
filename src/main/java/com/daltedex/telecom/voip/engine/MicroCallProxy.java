/*
 * Stands between the SDK and a MicroCall and moves work to the right thread. playLocalAudio is
 * posted to the Kernel's worker thread and does not wait. Each state, talk and raw-request event
 * is re-posted to the UI thread through KernelProxy, with the call argument replaced by this
 * proxy. An event that arrives while its callback is unset is dropped, not queued.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.RawRequestType;
import com.daltedex.telecom.voip.TalkResponseState;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;

/**
 * The SDK-side face of a MicroCall: its calls go to the worker thread, and its callbacks reach the
 * SDK's listeners on the main thread (through KernelProxy).
 */
public class MicroCallProxy implements MicroCallInterface, MicroCallStateChangeCallbackInterface,
        TalkStateChangeCallbackInterface, RawRequestCallbackInterface {
    private final KernelProxy mKernelProxy;
    private final Kernel mKernel;
    private MicroCall mInnerCall;
    private MicroCallStateChangeCallbackInterface mStateCallback;
    private TalkStateChangeCallbackInterface mTalkCallback;
    private RawRequestCallbackInterface mRawRequestCallback;

    public MicroCallProxy(KernelProxy kernelProxy, Kernel kernel) {
        mKernelProxy = kernelProxy;
        mKernel = kernel;
    }

    /**
     * Must be set before playLocalAudio; until then that method does nothing.
     */
    public void setInnterCall(MicroCall call) {
        mInnerCall = call;
    }

    public void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface cb) {
        mStateCallback = cb;
    }

    public void setTalkStateChangeCallback(TalkStateChangeCallbackInterface cb) {
        mTalkCallback = cb;
    }

    public void setRawRequestCallback(RawRequestCallbackInterface cb) {
        mRawRequestCallback = cb;
    }

    @Override
    public void playLocalAudio(final byte[] audio) {
        // Checked on the calling thread, while mInnerCall is read again when the task runs on the
        // worker thread.
        if (mInnerCall == null) {
            return;
        }
        // false means the caller does not wait for playback to be handed over.
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.playLocalAudio(audio);
            }
        }, false);
    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface call, final MicroCallState from, final MicroCallState to,
                                        final MicroCallDisconnectedState reason) {
        // Checked on the worker side; the field is read again on the UI thread when the posted
        // task runs.
        if (mStateCallback == null) {
            return;
        }
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the call argument (null when it comes from MicroCall) with this proxy,
                // so listeners always see the object the SDK holds.
                mStateCallback.onMicroCallStateChanged(MicroCallProxy.this, from, to, reason);
            }
        });
    }

    @Override
    public void onTalkStateChanged(MicroCallInterface call, final MicroCallTalkState from, final MicroCallTalkState to,
                                   final TalkResponseState response) {
        if (mTalkCallback == null) {
            return;
        }
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners receive this proxy rather than the call argument given here.
                mTalkCallback.onTalkStateChanged(MicroCallProxy.this, from, to, response);
            }
        });
    }

    @Override
    public void onRawRequest(MicroCallInterface call, final RawRequestType type, final String content) {
        if (mRawRequestCallback == null) {
            return;
        }
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // The type and content are passed through unchanged; only the call argument is
                // replaced.
                mRawRequestCallback.onRawRequest(MicroCallProxy.this, type, content);
            }
        });
    }
}
