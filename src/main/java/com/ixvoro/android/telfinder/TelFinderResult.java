/*
 * Immutable outcome of one search: whether text was found, the text, its recognition and detection
 * confidences, and the found block's center, width, height and angle. Fields are public and final,
 * and each getter only returns its field.
 */
package com.ixvoro.android.telfinder;

public final class TelFinderResult {
    /**
     * Parameters run found, content, the two confidences, then center, size and degree. This
     * differs from the field declaration order, so callers must follow the parameter order.
     */
    public TelFinderResult(boolean found, String content, float confidence, float confidenceD, float centerX, float centerY, float width, float height, float degree) {
        this.found = found;
        this.content = content;
        this.confidence = confidence;
        this.confidenceD = confidenceD;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.degree = degree;
    }

    /**
     * found 是否找到文本。
     */
    public final boolean found;
    /**
     * content 代表搜索到文本信息。
     */
    public final String content;
    /**
     * 代表搜索到内容的中心横坐标
     */
    public final float centerX;
    /**
     * 代表搜索到内容的中心纵坐标
     */
    public final float centerY;
    /**
     * confidence 代表文本框的识别的置信度
     */
    public final float confidence;
    /**
     * 代表文本框的检测置信度
     */
    public final float confidenceD;
    /**
     * 代表 TextBlock 的宽度
     */
    public final float width;
    /**
     * 代表 TextBlock 的高度
     */
    public final float height;
    /**
     * 代表文本的方向
     */
    public final float degree;


    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getConfidence() {
        return confidence;
    }

    public float getConfidenceD() {
        return confidenceD;
    }

    public String getContent() {
        return content;
    }

    public float getDegree() {
        return degree;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public boolean isFound() {
        return found;
    }
}
