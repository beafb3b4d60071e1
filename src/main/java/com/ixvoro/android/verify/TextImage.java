/*
 * Gson-mapped text-selection challenge: the characters to pick, in textList, and the base64
 * background image.
 */
package com.ixvoro.android.verify;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * {
 *     "textList": [
 * 	     "番",
 * 	     "府"
 *     ],
 *     "image": "base64 加密 背图（base64）"
 * }
 */
public class TextImage {
    @SerializedName("textList")
    public List<String> textList;
    @SerializedName("image")
    public String image;

    /**
     * Transient, so Gson skips it; it is null until assigned.
     */
    public transient Bitmap imageBitmap;
}
