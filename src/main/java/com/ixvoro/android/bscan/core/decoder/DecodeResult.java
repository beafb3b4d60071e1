package com.ixvoro.android.bscan.core.decoder;

import org.opencv.core.Mat;

/**
 * 解码结果: result 为空表示未识别; souceMat 为解码所用的图像 (可选)
 */
public class DecodeResult {
    public Mat souceMat;
    public Object result;

    public DecodeResult() {
    }
}
