/*
 * Cuts a rotated rectangle out of a bitmap and returns it upright, by drawing the source through
 * an affine matrix onto a new ARGB bitmap of the rectangle's size with bitmap filtering.
 */
package com.ixvoro.android.zview.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 从 src 中切出以 (cx, cy) 为中心、宽高 w x h、旋转 degree 度的矩形, 摆正后返回
     */
    public static Bitmap wrapAffine(Bitmap src, float cx, float cy, float w, float h, float degree) {
        // Sizes below one pixel are raised to 1, because a bitmap cannot have zero width or
        // height.
        int width = Math.max(1, Math.round(w));
        int height = Math.max(1, Math.round(h));
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // The order matters: first move the rectangle centre to the origin, then undo its
        // rotation, then shift it to the middle of the output. For w=100 and h=40, the point (cx,
        // cy) lands at (50, 20).
        matrix.postTranslate(-cx, -cy);
        matrix.postRotate(-degree);
        matrix.postTranslate(width / 2f, height / 2f);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
