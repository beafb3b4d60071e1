/*
 * Repacks a CameraX YUV_420_888 frame into a contiguous I420 byte layout inside a single-channel
 * OpenCV Mat. It reads each plane pixel by pixel through that plane's row and pixel strides.
 */
package com.ixvoro.android.zview.camera;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import com.ixvoro.android.zview.core.image.ImageData;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

final class Utils {

    private Utils() {
    }

    /**
     * CameraX 的 YUV_420_888 帧转为 (h * 3 / 2) x w 的单通道 Mat, 依次为 Y、U、V 平面
     * ({@link ImageData#FORMAT_I420})
     */
    static Mat yuv420ImageToMat(ImageProxy image) {
        // Other formats are rejected because the three-plane loop below assumes 4:2:0 chroma at
        // half width and half height.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("unsupported image format " + image.getFormat());
        }
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int offset = 0;
        // Plane 0 (Y) is copied at full size and planes 1 and 2 (U, V) at half size, back to back,
        // so the output holds Y, then U, then V with no padding.
        for (int p = 0; p < 3; p++) {
            int pw = p == 0 ? w : w / 2;
            int ph = p == 0 ? h : h / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int y = 0; y < ph; y++) {
                int rowStart = y * rowStride;
                for (int x = 0; x < pw; x++) {
                    // The row stride skips padding at the end of each row and the pixel stride
                    // skips interleaved bytes; with a chroma pixel stride of 2, bytes 0, 2, 4 and
                    // so on of each row are taken.
                    out[offset++] = buffer.get(rowStart + x * pixelStride);
                }
            }
        }
        // The height of h * 3 / 2 rows fits the Y plane plus both quarter-size chroma planes; for
        // a 640x480 frame that is a 720x640 Mat.
        Mat mat = new Mat(h * 3 / 2, w, CvType.CV_8UC1);
        mat.put(0, 0, out);
        return mat;
    }
}
