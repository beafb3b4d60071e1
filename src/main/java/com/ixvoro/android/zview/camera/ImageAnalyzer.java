package com.ixvoro.android.zview.camera;

import com.ixvoro.android.zview.core.image.ImageData;

/**
 * 相机帧的分析者
 */
public interface ImageAnalyzer {

    /**
     * @return true when the analyzer now owns the image and will release it
     */
    boolean analysis(ImageData imageData);

    /**
     * @return false when no frames are wanted now
     */
    boolean available();
}
