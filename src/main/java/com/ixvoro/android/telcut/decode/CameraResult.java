/*
 * Holds one preview frame's bytes and dimensions, fixed at construction, together with results
 * that setters fill in later: blur rate, recognised text and time taken. The byte array is stored
 * as given, without a copy.
 */
package com.ixvoro.android.telcut.decode;

/**
 * 一帧预览 (灰度字节) 及其清晰度、识别文本与耗时
 */
public class CameraResult {
    private final byte[] data;
    private final int width;
    private final int height;
    /**
     * blurRate and useTime stay 0, and text stays null, until the matching setter runs.
     */
    private double blurRate;
    private String text;
    private long useTime;

    public CameraResult(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getBlurRate() {
        return blurRate;
    }

    public void setBlurRate(double blurRate) {
        this.blurRate = blurRate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }
}
