/*
 * Stand-in for OpenCV's org.opencv.core.Rect (see CvType): an integer rectangle.
 */
package org.opencv.core;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int area() {
        return width * height;
    }

    /**
     * No equals override here, unlike OpenCV's Rect, so rectangles compare by identity.
     */
    @Override
    public String toString() {
        return "{" + x + ", " + y + ", " + width + "x" + height + "}";
    }
}
