/*
 * Wraps the native OCR calls and loads the native library on first use. Each entry point calls
 * ensureInit before passing the frame on.
 */
package com.ixvoro.android.telcut.decode;

import android.content.Context;
import android.graphics.ImageFormat;

/**
 * Q9 OCR 的调用入口: 首次使用时加载本地库
 */
final class OcrDecodeProvider {

    private static volatile boolean sInitialized;

    private OcrDecodeProvider() {
    }

    /**
     * synchronized together with the volatile flag, so the native init runs once even when first
     * calls race. If init throws, the flag stays false and the next call tries again.
     */
    private static synchronized void ensureInit() {
        if (!sInitialized) {
            Q9OcrNative.init();
            sInitialized = true;
        }
    }

    /**
     * 灰度帧的清晰度 (Canny 边缘), 越大越清晰
     */
    static double detectBlur(Context context, byte[] gray, int height, int width) {
        // The parameters come height before width, but the native calls take width then height.
        ensureInit();
        return Q9OcrNative.getBlurByCanny(gray, ImageFormat.NV21, width, height);
    }

    /**
     * 识别灰度帧中的文字
     */
    static String detectByte(Context context, byte[] gray, int height, int width) {
        ensureInit();
        return Q9OcrNative.detectGrayBytes(gray, width, height);
    }
}
