/*
 * Crops an OpenCV Mat to the axis-aligned bounds of a Location, clamped to the image.
 */
package com.ixvoro.android.zview.core;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class OpenCVUtils {

    private OpenCVUtils() {
    }

    /**
     * 按位置的外接矩形裁切; 位置覆盖整张图时返回 src 本身
     */
    public static Mat cropMat(Mat src, Location location) {
        // Left and top are truncated and right and bottom are ceiled, so the crop widens outward
        // to whole pixels before being clamped to the image.
        int left = Math.max(0, (int) location.getLeft());
        int top = Math.max(0, (int) location.getTop());
        int right = Math.min(src.width(), (int) Math.ceil(location.getRight()));
        int bottom = Math.min(src.height(), (int) Math.ceil(location.getBottom()));
        // When nothing would be cut off, the caller gets src itself, not a copy, and must not
        // release it separately.
        if (left == 0 && top == 0 && right == src.width() && bottom == src.height()) {
            return src;
        }
        // A location lying fully outside the image yields an empty 0x0 Mat of the same type.
        if (right <= left || bottom <= top) {
            return new Mat(0, 0, src.type());
        }
        // The clone copies the region so that the result does not share pixel memory with src.
        return src.submat(new Rect(left, top, right - left, bottom - top)).clone();
    }
}
