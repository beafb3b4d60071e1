/*
 * Describes a rectangle rotated by degree about its centre, together with the size of the image
 * that contains it, and derives the rectangle's axis-aligned bounds. rotateBound and resizeBound
 * map a location into a rotated or rescaled container by building a new instance. All fields are
 * final, so an instance is never modified after construction.
 */
package com.ixvoro.android.zview.core;

import android.graphics.Rect;

/**
 * 旋转矩形 (中心、宽高、角度) 及其所在容器图像的尺寸
 */
public final class Location {
    private final PointF center;
    private final Size size;
    private final float degree;
    private final int containerWidth;
    private final int containerHeight;
    // the size kept as floats, so resizing does not lose precision
    private final float width;
    private final float height;

    public Location(float centerX, float centerY, float width, float height, float degree, int containerWidth, int containerHeight) {
        this.center = new PointF(centerX, centerY);
        this.width = width;
        this.height = height;
        // The rounded Size is only what getSize reports; bounds and resizing use the float width
        // and height.
        this.size = new Size(Math.round(width), Math.round(height));
        this.degree = degree;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
    }

    /**
     * An axis-aligned Rect becomes a location with degree 0 and its exact, possibly half-pixel,
     * centre.
     */
    public Location(Rect rect, Size container) {
        this(rect.exactCenterX(), rect.exactCenterY(), rect.width(), rect.height(), 0, container.getWidth(), container.getHeight());
    }

    /**
     * 将位置连同容器按顺时针旋转 degrees (0/90/180/270)
     */
    public static Location rotateBound(Location location, int degrees) {
        // Negative and large angles are normalised, so -90 becomes 270 and 450 becomes 90; any
        // result other than 90, 180 or 270 returns the location unchanged.
        int d = ((degrees % 360) + 360) % 360;
        float cx = location.center.getX();
        float cy = location.center.getY();
        int cw = location.containerWidth;
        int ch = location.containerHeight;
        switch (d) {
            case 90:
                // A clockwise quarter turn of a cw x ch container maps (x, y) to (ch - y, x) and
                // swaps the container and rectangle sides. For example, the centre (10, 20) in a
                // 100x50 container becomes (30, 10) in a 50x100 container. The rectangle's own
                // degree is kept as is.
                return new Location(ch - cy, cx, location.height, location.width, location.degree, ch, cw);
            case 180:
                return new Location(cw - cx, ch - cy, location.width, location.height, location.degree, cw, ch);
            case 270:
                return new Location(cy, cw - cx, location.height, location.width, location.degree, ch, cw);
            default:
                return location;
        }
    }

    /**
     * 按新的容器尺寸等比例缩放
     */
    public static Location resizeBound(Location location, int newWidth, int newHeight) {
        // A zero or negative container size would make the scale factors divide by zero, so the
        // location is returned unscaled.
        if (location.containerWidth <= 0 || location.containerHeight <= 0) {
            return location;
        }
        // The axes scale independently; going from 100x50 to 200x200 gives sx=2 and sy=4, so the
        // centre (10, 10) becomes (20, 40).
        float sx = 1f * newWidth / location.containerWidth;
        float sy = 1f * newHeight / location.containerHeight;
        return new Location(location.center.getX() * sx, location.center.getY() * sy,
                location.width * sx, location.height * sy, location.degree, newWidth, newHeight);
    }

    public PointF getCenter() {
        return center;
    }

    public Size getSize() {
        return size;
    }

    public float getDegree() {
        return degree;
    }

    public int getContainerWidth() {
        return containerWidth;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    /**
     * This is half the width of the rectangle's axis-aligned bounding box after rotation. A 10x4
     * rectangle at 90 degrees gives 2, and halfExtentY gives 5.
     */
    private float halfExtentX() {
        double r = Math.toRadians(degree);
        return (float) (Math.abs(width * Math.cos(r)) + Math.abs(height * Math.sin(r))) / 2f;
    }

    private float halfExtentY() {
        double r = Math.toRadians(degree);
        return (float) (Math.abs(width * Math.sin(r)) + Math.abs(height * Math.cos(r))) / 2f;
    }

    public float getLeft() {
        return center.getX() - halfExtentX();
    }

    public float getTop() {
        return center.getY() - halfExtentY();
    }

    public float getRight() {
        return center.getX() + halfExtentX();
    }

    public float getBottom() {
        return center.getY() + halfExtentY();
    }

    /**
     * Each edge is rounded to the nearest integer, so the Rect may be up to half a pixel smaller
     * or larger than the float bounds.
     */
    public Rect toRect() {
        return new Rect(Math.round(getLeft()), Math.round(getTop()), Math.round(getRight()), Math.round(getBottom()));
    }

    @Override
    public String toString() {
        return "Location{center=" + center + ", size=" + width + "x" + height + ", degree=" + degree
                + ", container=" + containerWidth + "x" + containerHeight + "}";
    }
}
