package com.ixvoro.android.bscan.core.scan;

import android.graphics.Bitmap;

/**
 * 识别结果回调; 返回 true 表示结果已处理, 停止扫描
 */
public interface ScanPreviewCallback {
    boolean ondecode(Object result, Bitmap matBitmap, Bitmap previewBitmap);
}
