/*
 * Stand-in for the OpenCV Android SDK's org.opencv.android.Utils (see org.opencv.core.CvType):
 * matToBitmap for 8-bit gray, RGB and RGBA mats.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public final class Utils {
    private Utils() {
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // Copies only the overlap of the two sizes, where OpenCV asserts that the mat and bitmap
        // sizes match.
        int w = Math.min(mat.width(), bitmap.getWidth());
        int h = Math.min(mat.height(), bitmap.getHeight());
        int ch = mat.channels();
        byte[] row = new byte[mat.width() * ch];
        int[] pixels = new int[w];
        for (int y = 0; y < h; y++) {
            mat.get(y, 0, row);
            for (int x = 0; x < w; x++) {
                int i = x * ch;
                if (ch == 1) {
                    int g = row[i] & 0xff;
                    pixels[x] = Color.rgb(g, g, g);
                } else {
                    int a = ch == 4 ? row[i + 3] & 0xff : 0xff;
                    pixels[x] = Color.argb(a, row[i] & 0xff, row[i + 1] & 0xff, row[i + 2] & 0xff);
                }
            }
            bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
        }
    }
}
