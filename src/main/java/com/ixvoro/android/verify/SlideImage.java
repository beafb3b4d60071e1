/*
 * Gson-mapped slide-puzzle images: the movable piece and the background, each a base64 string.
 */
package com.ixvoro.android.verify;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * {
 *     "cropImage": "base64 加密", // 拖动小块
 *     "image":"base64 加密  背图（base64）",// 背景图
 * }
 */
public class SlideImage {
    @SerializedName("cropImage")
    public String cropImage;
    @SerializedName("image")
    public String image;

    /**
     * Transient, so Gson skips these fields; they stay null until code assigns decoded bitmaps.
     */
    public transient Bitmap cropImageBitmap;
    public transient Bitmap imageBitmap;

}
