/*
 * Wraps one frame as either a caller's bitmap or a private copy of YUV bytes, along with a
 * rotation and an optional crop location in raw coordinates. The source getters take the
 * axis-aligned bounds of the crop, extract gray or ARGB pixels for that region, rotate them
 * clockwise by the rotation and pack them into a Mat or Bitmap. The raw getters skip the crop.
 * Every pixel getter calls checkAlive first, so it throws after release, while the dimension
 * getters keep working.
 */
package com.ixvoro.android.zview.core.image;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.ixvoro.android.zview.core.Location;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * 一帧图像: 原始数据 (Bitmap 或 YUV 字节/Mat)、旋转角度和裁切位置 (原始图像坐标)。
 * "source" 指裁切并旋转摆正后的图像, 解码器读取的就是它。
 */
public final class ImageData {

    /** ARGB Bitmap */
    public static final int FORMAT_BITMAP = 1;
    /** YUV 420 semi-planar, V before U (android.hardware.Camera 预览默认格式) */
    public static final int FORMAT_NV21 = 300;
    /** YUV 420 planar: Y, U, V planes in a (h * 3 / 2) x w single-channel Mat (zview.camera.Utils.yuv420ImageToMat) */
    public static final int FORMAT_I420 = 301;
    /** YUV 420 semi-planar, U before V */
    public static final int FORMAT_NV12 = 302;
    /** YUV 420 planar, V plane before U plane */
    public static final int FORMAT_YV12 = 303;
    /**
     * parseFormatFromImageFormat returns this for any Android image format it does not map.
     */
    public static final int FORMAT_UNKNOWN = -1;

    /**
     * The timestamp is the wall-clock time at which the ImageData was constructed, not the capture
     * time.
     */
    private final long timestamp = System.currentTimeMillis();
    private final int format;
    private final int rawWidth;
    private final int rawHeight;
    private final int rotation;
    /**
     * The factories set exactly one of rawBitmap and yuv; this choice decides which branch the
     * pixel helpers take.
     */
    private Bitmap rawBitmap;
    private byte[] yuv;
    private Location cropLocation;
    /**
     * The flag is volatile so that a release on one thread is seen by checkAlive on another.
     */
    private volatile boolean released;

    private ImageData(int format, int rawWidth, int rawHeight, int rotation) {
        this.format = format;
        this.rawWidth = rawWidth;
        this.rawHeight = rawHeight;
        // The rotation is normalised into 0..359, so -90 becomes 270. Values that are not 90, 180
        // or 270 take the no-rotation path in rotatedIndex and swapsSides.
        this.rotation = ((rotation % 360) + 360) % 360;
    }

    public static ImageData fromBitmap(Bitmap bitmap) {
        return fromBitmap(bitmap, 0);
    }

    public static ImageData fromBitmap(Bitmap bitmap, int rotationDegrees) {
        ImageData data = new ImageData(FORMAT_BITMAP, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
        data.rawBitmap = bitmap;
        return data;
    }

    public static ImageData fromYuvBytes(byte[] bytes, int format, int width, int height, int rotation) {
        if (format != FORMAT_NV21 && format != FORMAT_NV12 && format != FORMAT_I420 && format != FORMAT_YV12) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        ImageData data = new ImageData(format, width, height, rotation);
        // The bytes are cloned so that the caller may reuse or overwrite its buffer after this
        // returns.
        data.yuv = bytes.clone();
        return data;
    }

    /**
     * @param mat (h * 3 / 2) x w CV_8UC1 mat of YUV 420 bytes
     */
    public static ImageData fromYuvMat(Mat mat, int format, int rotation) {
        // The Mat rows include the chroma planes, so the raw height is two thirds of them; a
        // 720x640 Mat describes a 640x480 frame.
        byte[] bytes = new byte[mat.width() * mat.height()];
        mat.get(0, 0, bytes);
        return fromYuvBytes(bytes, format, mat.width(), mat.height() * 2 / 3, rotation);
    }

    public static int parseFormatFromImageFormat(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.NV21:
                return FORMAT_NV21;
            case ImageFormat.YV12:
                return FORMAT_YV12;
            case ImageFormat.YUV_420_888:
                // YUV_420_888 maps to I420 because Utils.yuv420ImageToMat repacks camera frames
                // into that planar layout.
                return FORMAT_I420;
            default:
                return FORMAT_UNKNOWN;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFormat() {
        return format;
    }

    public int getRotation() {
        return rotation;
    }

    public void setCropLocation(Location cropLocation) {
        this.cropLocation = cropLocation;
    }

    public Location getCropLocation() {
        return cropLocation;
    }

    /**
     * The crop is the location's bounding box, floored at left/top, ceiled at right/bottom and
     * clamped to the frame. A crop that ends up empty, for example one lying outside the frame,
     * falls back to the whole frame instead of failing.
     */
    private Rect cropRect() {
        Location l = cropLocation;
        if (l == null) {
            return new Rect(0, 0, rawWidth, rawHeight);
        }
        Rect r = new Rect(Math.max(0, (int) l.getLeft()), Math.max(0, (int) l.getTop()),
                Math.min(rawWidth, (int) Math.ceil(l.getRight())), Math.min(rawHeight, (int) Math.ceil(l.getBottom())));
        if (r.width() <= 0 || r.height() <= 0) {
            return new Rect(0, 0, rawWidth, rawHeight);
        }
        return r;
    }

    private boolean swapsSides() {
        return rotation == 90 || rotation == 270;
    }

    /** Width of the source (cropped and rotated) image. */
    public int getWidth() {
        Rect r = cropRect();
        // For 90 or 270 degrees the rotated image's width is the crop height; a 640x480 crop at 90
        // reports width 480.
        return swapsSides() ? r.height() : r.width();
    }

    /** Height of the source (cropped and rotated) image. */
    public int getHeight() {
        Rect r = cropRect();
        return swapsSides() ? r.width() : r.height();
    }

    private void checkAlive() {
        if (released) {
            throw new IllegalStateException("image data is released");
        }
    }

    // ---- pixels of a region of the raw image ----

    private byte[] grayOf(Rect r) {
        int w = r.width(), h = r.height();
        byte[] out = new byte[w * h];
        if (yuv != null) {
            for (int y = 0; y < h; y++) {
                // The first rawWidth * rawHeight bytes are the Y plane in all four YUV formats, so
                // gray is a row-by-row copy of luma.
                System.arraycopy(yuv, (r.top + y) * rawWidth + r.left, out, y * w, w);
            }
        } else {
            int[] argb = argbOf(r);
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                // The weights add up to 256, so shifting right by 8 gives a weighted average. For
                // white, 255 * 256 >> 8 is 255.
                out[i] = (byte) ((((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8);
            }
        }
        return out;
    }

    private int[] argbOf(Rect r) {
        int w = r.width(), h = r.height();
        int[] out = new int[w * h];
        if (rawBitmap != null) {
            // The stride is w, so the region's pixels fill out densely row by row.
            rawBitmap.getPixels(out, 0, w, r.left, r.top, w, h);
            return out;
        }
        // frame is the size of the Y plane, where chroma starts; quarter is the size of each
        // separate U or V plane in the planar formats.
        int frame = rawWidth * rawHeight;
        int quarter = frame / 4;
        for (int y = 0; y < h; y++) {
            int sy = r.top + y;
            for (int x = 0; x < w; x++) {
                int sx = r.left + x;
                int lum = yuv[sy * rawWidth + sx] & 0xff;
                int u, v;
                // In the planar formats each chroma plane has half the width and half the height,
                // so the pixel (5, 3) in a 640-wide frame reads chroma index 1 * 320 + 2.
                int chroma = (sy / 2) * (rawWidth / 2) + sx / 2;
                switch (format) {
                    case FORMAT_NV21: {
                        // In the semi-planar formats, every two luma rows share one interleaved
                        // chroma row of rawWidth bytes, and sx & ~1 finds the pair; the pixel (5,
                        // 3) reads frame + rawWidth + 4 and the byte after it.
                        int i = frame + (sy / 2) * rawWidth + (sx & ~1);
                        v = yuv[i] & 0xff;
                        u = yuv[i + 1] & 0xff;
                        break;
                    }
                    case FORMAT_NV12: {
                        int i = frame + (sy / 2) * rawWidth + (sx & ~1);
                        u = yuv[i] & 0xff;
                        v = yuv[i + 1] & 0xff;
                        break;
                    }
                    // YV12 stores the V plane before the U plane.
                    case FORMAT_YV12:
                        v = yuv[frame + chroma] & 0xff;
                        u = yuv[frame + quarter + chroma] & 0xff;
                        break;
                    // The default case handles I420, which stores the U plane before the V plane.
                    default:
                        u = yuv[frame + chroma] & 0xff;
                        v = yuv[frame + quarter + chroma] & 0xff;
                        break;
                }
                out[y * w + x] = yuvToArgb(lum, u, v);
            }
        }
        return out;
    }

    private static int yuvToArgb(int y, int u, int v) {
        // This is integer video-range YUV to RGB with 8 fractional bits, where adding 128 rounds
        // before the shift. Y=16 with U=V=128 gives black, and Y=235 gives (298 * 219 + 128) >> 8
        // = 255.
        int c = y - 16, d = u - 128, e = v - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(x, 255);
    }

    // ---- rotation (clockwise, by the image's rotation) ----

    private static int rotatedIndex(int x, int y, int w, int h, int rotation) {
        switch (rotation) {
            case 90:
                return x * h + (h - 1 - y);
            case 180:
                return (h - 1 - y) * w + (w - 1 - x);
            case 270:
                return (w - 1 - x) * h + y;
            default:
                return y * w + x;
        }
    }

    private static byte[] rotate(byte[] src, int w, int h, int rotation) {
        // At zero rotation the input array itself is returned, without copying.
        if (rotation == 0) return src;
        byte[] out = new byte[src.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[rotatedIndex(x, y, w, h, rotation)] = src[y * w + x];
        return out;
    }

    private static int[] rotate(int[] src, int w, int h, int rotation) {
        if (rotation == 0) return src;
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[rotatedIndex(x, y, w, h, rotation)] = src[y * w + x];
        return out;
    }

    private Bitmap toBitmap(int[] argb, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private Mat toMat(Rect r, int rot, int channels) {
        int w = r.width(), h = r.height();
        // The output size swaps sides for quarter turns, to match the layout produced by
        // rotatedIndex.
        int ow = rot == 90 || rot == 270 ? h : w;
        int oh = rot == 90 || rot == 270 ? w : h;
        if (channels == 1) {
            Mat mat = new Mat(oh, ow, CvType.CV_8UC1);
            mat.put(0, 0, rotate(grayOf(r), w, h, rot));
            return mat;
        }
        int[] argb = rotate(argbOf(r), w, h, rot);
        // Any channel count other than 1 or 4 produces a 3-channel RGB Mat.
        int ch = channels == 4 ? 4 : 3;
        byte[] bytes = new byte[argb.length * ch];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // The bytes are written in R, G, B order, with alpha last, taken by an unsigned shift
            // from the ARGB int.
            bytes[i * ch] = (byte) (c >> 16);
            bytes[i * ch + 1] = (byte) (c >> 8);
            bytes[i * ch + 2] = (byte) c;
            if (ch == 4) bytes[i * ch + 3] = (byte) (c >>> 24);
        }
        Mat mat = new Mat(oh, ow, ch == 4 ? CvType.CV_8UC4 : CvType.CV_8UC3);
        mat.put(0, 0, bytes);
        return mat;
    }

    /**
     * @param channels 1: gray CV_8UC1; 3: RGB CV_8UC3; 4: RGBA CV_8UC4
     */
    public Mat getSourceMat(int channels) {
        checkAlive();
        return toMat(cropRect(), rotation, channels);
    }

    public Bitmap getSourceBitmap() {
        checkAlive();
        Rect r = cropRect();
        int[] argb = rotate(argbOf(r), r.width(), r.height(), rotation);
        // The bitmap takes the rotated size, for example 480x640 for a 640x480 crop at 90 degrees.
        return swapsSides() ? toBitmap(argb, r.height(), r.width()) : toBitmap(argb, r.width(), r.height());
    }

    public Bitmap getRawBitmap() {
        checkAlive();
        if (rawBitmap != null) {
            return rawBitmap;
        }
        // A YUV frame is converted in full, without crop or rotation, and each call builds a new
        // bitmap.
        return toBitmap(argbOf(new Rect(0, 0, rawWidth, rawHeight)), rawWidth, rawHeight);
    }

    /**
     * The raw data: for YUV frames the (h * 3 / 2) x w bytes, for bitmaps an RGBA mat.
     */
    public Mat getRawMat() {
        checkAlive();
        if (yuv != null) {
            // The Mat holds all YUV bytes, with chroma included, which is why it has rawHeight * 3
            // / 2 rows.
            Mat mat = new Mat(rawHeight * 3 / 2, rawWidth, CvType.CV_8UC1);
            mat.put(0, 0, yuv);
            return mat;
        }
        // A bitmap frame becomes an unrotated, uncropped RGBA Mat.
        return toMat(new Rect(0, 0, rawWidth, rawHeight), 0, 4);
    }

    public Bitmap getRotatedRawBitmap() {
        checkAlive();
        Rect r = new Rect(0, 0, rawWidth, rawHeight);
        int[] argb = rotate(argbOf(r), rawWidth, rawHeight, rotation);
        return swapsSides() ? toBitmap(argb, rawHeight, rawWidth) : toBitmap(argb, rawWidth, rawHeight);
    }

    /**
     * Frees the pixel data; safe to call more than once. A bitmap handed in by the caller stays the
     * caller's and is not recycled.
     */
    public void release() {
        // After this call the pixel getters throw from checkAlive, but getWidth and getHeight
        // still return the crop-based size.
        released = true;
        yuv = null;
        rawBitmap = null;
    }

    public boolean isReleased() {
        return released;
    }
}
