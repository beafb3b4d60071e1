package com.ixvoro.android.telcut.decode;

import android.graphics.Bitmap;

/**
 * OCR图像识别
 */
public final class Q9OcrNative {
    /**
     * Must run before any native method here, or those calls throw UnsatisfiedLinkError.
     */
    public static void init() {
        // Repeated calls with the same library name are ignored by the JVM, so calling init more
        // than once is harmless.
        System.loadLibrary("q9ocr");
    }

    /**
     * 检测 bitmap 中的文本信息
     *
     * @param bitmap 文本预处理图像
     * @return 识别到的文本结果
     */
    public static native String detectBitmap(Bitmap bitmap);

    /**
     * 检测 bitmap 中的文本信息
     *
     * @param bitmap 文本预处理图像
     * @return 识别到的文本结果
     */
    @Deprecated
    public static native String detectBitmapLegacy(Bitmap bitmap);

    /**
     * 检测 byte 中的文本信息
     *
     * @param bytes  文本预处理图像
     * @param width  图像宽度
     * @param height 图像高度
     * @return 识别到的文本结果
     */
    public static native String detectGrayBytes(byte[] bytes, int width, int height);

    /**
     * 检测 yuv 中的文本信息
     *
     * @param bytes    文本预处理图像
     * @param width    图像宽度
     * @param height   图像高度
     * @param rotation 图像方向
     * @return 识别到的文本结果
     */
    public static native String detectYuvBytes(byte[] bytes, int width, int height, int rotation);

    /**
     * 检测 yuv 中的文本信息
     *
     * @param bytes    文本预处理图像
     * @param width    图像宽度
     * @param height   图像高度
     * @param rotation 图像方向
     * @return 识别到的文本结果
     */
    @Deprecated
    public static native String detectYuvBytesLegacy(byte[] bytes, int width, int height, int rotation);

    /**
     * 加载模型
     *
     * @param det 检测模型
     * @param rec 识别模型
     */
    public static native boolean loadModel(byte[] det, byte[] rec);

    /**
     * 图像是否清晰
     *
     * @param imageBytes 图像数据
     * @param format     图像格式
     * @param imageWidth 图像宽
     * @param imageH     图像高
     * @return 图像清晰度
     */
    public static native double getBlurByCanny(byte[] imageBytes, int format, int imageWidth, int imageH);
}
