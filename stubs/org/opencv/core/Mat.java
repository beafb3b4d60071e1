/*
 * Stand-in for OpenCV's org.opencv.core.Mat (see CvType): an 8-bit matrix of rows x cols pixels of
 * 1..4 interleaved channels held in a Java byte array, with the members the code uses. nativeObj is
 * a unique id of the matrix, as there is no native object.
 */
package org.opencv.core;

import java.util.concurrent.atomic.AtomicLong;

public class Mat {
    private static final AtomicLong sIds = new AtomicLong(1);

    public final long nativeObj;
    private int rows;
    private int cols;
    private final int type;
    private byte[] data;

    public Mat() {
        this(0, 0, CvType.CV_8UC1);
    }

    public Mat(int rows, int cols, int type) {
        if (CvType.depth(type) != CvType.CV_8U) {
            throw new UnsupportedOperationException("only 8-bit mats: " + type);
        }
        this.nativeObj = sIds.getAndIncrement();
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.data = new byte[Math.max(0, rows * cols * CvType.channels(type))];
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    public int width() {
        return cols;
    }

    public int height() {
        return rows;
    }

    public int type() {
        return type;
    }

    public int channels() {
        return CvType.channels(type);
    }

    public boolean empty() {
        return rows * cols == 0;
    }

    public long total() {
        return (long) rows * cols;
    }

    /** Writes bytes row by row starting at (row, col); returns how many were written. */
    public int put(int row, int col, byte[] values) {
        int start = (row * cols + col) * channels();
        int n = Math.min(values.length, data.length - start);
        if (n > 0) System.arraycopy(values, 0, data, start, n);
        return Math.max(n, 0);
    }

    /** Reads bytes row by row starting at (row, col); returns how many were read. */
    public int get(int row, int col, byte[] out) {
        int start = (row * cols + col) * channels();
        int n = Math.min(out.length, data.length - start);
        if (n > 0) System.arraycopy(data, start, out, 0, n);
        return Math.max(n, 0);
    }

    /** A copy of the region (OpenCV shares the memory; the code here only reads sub-mats). */
    public Mat submat(Rect r) {
        Mat m = new Mat(r.height, r.width, type);
        int ch = channels();
        for (int y = 0; y < r.height; y++) {
            System.arraycopy(data, ((r.y + y) * cols + r.x) * ch, m.data, y * r.width * ch, r.width * ch);
        }
        return m;
    }

    @Override
    public Mat clone() {
        Mat m = new Mat(rows, cols, type);
        System.arraycopy(data, 0, m.data, 0, data.length);
        return m;
    }

    public void release() {
        rows = 0;
        cols = 0;
        data = new byte[0];
    }

    @Override
    public String toString() {
        return "Mat [ " + rows + "*" + cols + "*CV_8UC" + channels() + " ]";
    }
}
