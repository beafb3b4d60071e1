package com.ixvoro.android.verify;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 智能推理: 整张图片与切成的 4x2 小图
 */
class InferenceImage {
    public Bitmap imageBitmap;
    public List<Bitmap> bitmapList;
}
