/*
 * A tap point whose center is serialized while its hit rectangle is transient, so Gson skips it;
 * contains needs setPoint to have run first.
 */
package com.ixvoro.android.verify;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

class VerifyPoint {
    @SerializedName("centerX")
    public float centerX;
    @SerializedName("centerY")
    public float centerY;
    private transient RectF rect;

    void setPoint(float cX, float cY, float radio) {
        centerX = cX;
        centerY = cY;
        rect = new RectF(cX - radio, cY - radio, cX + radio, cY + radio);
    }

    boolean contains(float x, float y) {
        return rect.contains(x, y);
    }
}
