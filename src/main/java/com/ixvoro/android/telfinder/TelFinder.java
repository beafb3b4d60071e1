/*
 * Java wrapper around a native phone-number finder reached through TelFinderJni. nativeHandle
 * holds the native object: initNative sets it, or leaves it 0 on failure. loadModelFromAssets
 * loads models into it, the decode methods search with it, and release frees it and sets it back
 * to 0. createFromAsset builds an instance and returns either a loaded finder or null. The decode
 * methods, loadModelFromAssets and setRecognizeProbabilityThreshold check the handle against 0
 * first.
 */
package com.ixvoro.android.telfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * 手机号搜索器
 */
public class TelFinder {

    public static final int DETECTOR_FULL_SCREEN_M6 = 6;

    public static final int DETECTOR_HALF_SCREEN_M2 = 10;

    public static final int RECOGNIZER_CTC_M2 = 6;

    /**
     * createFromAsset stores the detector size here and the recognizer size in inputHeight, and
     * loadModelFromAssets forwards them in those roles.
     */
    public final int inputWidth;
    public final int inputHeight;
    public long nativeHandle;

    public TelFinder(int inputWidth, int inputHeight){
        nativeHandle = 0;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        initNative();
    }

    /**
     * Returns null when the models fail to load, including when initNative left the handle at 0. A
     * handle that was created is released first, so the native object is not left behind.
     */
    public static TelFinder createFromAsset(android.content.Context mgr, int detectorSize, String detectorModel, int recognizerSize, String recognizerModel) {
        TelFinder telFinder = new TelFinder(detectorSize, recognizerSize);
        if (!telFinder.loadModelFromAssets(mgr, detectorModel, recognizerModel)) {
            if (telFinder.nativeHandle != 0) {
                telFinder.release();
            }
            return null;
        } else {
            return telFinder;
        }
    }

    public TelFinderResult decode(Mat mat) {
        // Only 8-bit one- or three-channel Mats are accepted. The type is checked before the
        // handle, so a wrong type is reported even on an unloaded finder.
        if (mat.type() != CvType.CV_8UC1 && mat.type() != CvType.CV_8UC3) {
            throw new java.lang.IllegalArgumentException("Source mat type:" + mat.type() + " is not supported.");
        } else if (nativeHandle == 0) {
            throw new java.lang.IllegalStateException("Model is not loaded.");
        } else {
            return TelFinderJni.findMat(nativeHandle, mat.nativeObj);
        }
    }

    public final void initNative() {
        // Link errors (UnsatisfiedLinkError, then NoClassDefFoundError) count as a failed init.
        try {
            nativeHandle = TelFinderJni.createTelFinder();
        } catch (Exception | LinkageError e) {
            nativeHandle = 0;
            Log.w("TelFinder", "init failed", e);
        }
    }

    /**
     * 加载模型
     *
     * @see #RECOGNIZER_CTC_M2
     * @see #DETECTOR_HALF_SCREEN_M2
     * @see #DETECTOR_FULL_SCREEN_M6
     */
    public boolean loadModelFromAssets(android.content.Context mgr, String detectorModel, String recognizerModel) {
        if (nativeHandle == 0) {
            return false;
        } else {
            try {
                // The native boolean result is returned; true means the models were loaded.
                return TelFinderJni.loadModelFromAsset(nativeHandle, mgr.getAssets(), inputWidth, detectorModel, inputHeight, recognizerModel);
            } catch (Exception e) {
                Log.w("TelFinder", "load model failed", e);
                return false;
            }
        }
    }

    /**
     * 资源释放
     */
    public void release() {
        try {
            // Called even when the handle is already 0. Any exception is ignored and the handle is
            // set to 0 in every case, so later decode calls throw IllegalStateException.
            TelFinderJni.release(nativeHandle);
        } catch (Exception ignore) {
        } finally {
            nativeHandle = 0;
        }
    }

    public void setRecognizeProbabilityThreshold(float threshold) {
        if (nativeHandle == 0) {
            // Does nothing, without any signal, until a native handle exists.
            return;
        }

        try {
            TelFinderJni.setRecognizeProbabilityThreshold(nativeHandle, threshold);
        } catch (Exception e) {
            Log.w("TelFinder", "setRecognizeProbabilityThreshold failed", e);
        }
    }

    public TelFinderResult decode(Bitmap bitmap) {
        if (nativeHandle == 0) {
            throw new IllegalStateException("Model is not loaded.");
        } else {
            // Unlike the Mat overload, the bitmap's format is not checked here.
            return TelFinderJni.findBitmap(nativeHandle, bitmap);
        }
    }
}
