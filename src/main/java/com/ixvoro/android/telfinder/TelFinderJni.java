package com.ixvoro.android.telfinder;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * 关于native报错提示
 * <p>
 * NoSuchMethodError – If the method cannot be found
 * 方法不存在,检查native层方法名
 * <p>
 * IllegalArgumentException – If the name or signature is not well formed
 * 找不到方法，检查native层方法类型
 * <p>
 * ExceptionInInitializerError – If the class initializer throws an exception
 * 没有定义 RegisterNatives 函数
 * <p>
 * UnsatisfiedLinkError – If the method is a native method and the code that implements the method cannot be found
 * JNI native 方法未在 .so 库中找到实现
 * <p>
 * IllegalAccessError – If the method is not accessible (public)
 * 不可访问的方法
 * <p>
 * OutOfMemoryError – If the system runs out of memory
 * 内存不足
 * <p>
 * NoClassDefFoundError – If there is no definition for a class with the specified name.
 * 不存在的类
 */
public class TelFinderJni {
    static {
        // Runs once, on first use of the class; version() is native, so it works only after the
        // library has loaded.
        try {
            System.loadLibrary("TelFinderJni");
            Log.i("TelFinderJni", "TelFinder " + TelFinderJni.version() + " initialized.");
        } catch (Exception e) {
            // A throw from this static block leaves the class unusable. Later accesses fail with
            // NoClassDefFoundError.
            throw e;
        }
    }

    /**
     * Returns the handle kept in TelFinder.nativeHandle; TelFinder treats 0 as "no instance".
     */
    public static native long createTelFinder();

    public static native boolean loadModelFromAsset(long nativeHandle, AssetManager mgr, int detectorSize, String detectorModel, int recognizerSize, String recognizerModel);

    public static native boolean loadModelFromBuffer(long nativeHandle, int detectorSize, byte[] detectorModel, int recognizerSize, byte[] recognizerModel);

    public static native void release(long nativeHandle);

    public static native TelFinderResult findBitmap(long nativeHandle, Bitmap bitmap);

    /**
     * matAddr is Mat.nativeObj, so the Mat must stay alive until the call returns.
     */
    public static native TelFinderResult findMat(long nativeHandle, long matAddr);

    public static native void setRecognizeProbabilityThreshold(long nativeHandle, float recognize_probability_threshold);

    public static native String version();
}
