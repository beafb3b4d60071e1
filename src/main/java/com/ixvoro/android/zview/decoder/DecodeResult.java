/*
 * Holds the outcome of one decode attempt: parallel lists of content strings, types, confidences
 * and locations, plus a decoded flag, timing, an optional extras map and the ImageData it came
 * from. Index 0 of the lists is the primary entry, and the single-value getters read it. The crop
 * helpers combine the first location with the source image to cut out the decoded region as a
 * Bitmap or an OpenCV Mat.
 */
package com.ixvoro.android.zview.decoder;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ixvoro.android.zview.core.BitmapUtils;
import com.ixvoro.android.zview.core.Location;
import com.ixvoro.android.zview.core.OpenCVUtils;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public final class DecodeResult {
    /**
     * Shared not-decoded result with no source and no decoder; its single content entry is null,
     * which getContent turns into an empty string.
     */
    public static final DecodeResult EMPTY = new DecodeResult(null, null, false, null, ContentType.empty(), 0, 0);

    private boolean decoded = false;
    private final List<String> contents = new ArrayList<>();
    private final List<ContentType> types = new ArrayList<>();
    private final List<Float> confidences = new ArrayList<>();
    /**
     * Matches contents by index but may fall behind it; addContent pads it with nulls to bring it
     * back in line.
     */
    private final List<Location> locations = new ArrayList<>();
    private float costMillis = 0;

    private final ImageData source;
    private final DecoderInfo decoder;
    private Map<String, Object> extras;

    /**
     * Adds one entry to contents, types and confidences but none to locations. getLocation stays
     * null until setLocation supplies one.
     */
    public DecodeResult(ImageData source, DecoderInfo decoder, boolean decoded, String content, ContentType type, float confidence, float costMillis) {
        super();
        this.source = source;
        this.decoder = decoder;
        this.decoded = decoded;
        contents.add(content);
        types.add(type);
        confidences.add(confidence);
        this.costMillis = costMillis;
    }

    /**
     * Starts with all lists empty, so the first addContent call becomes the primary entry.
     */
    public DecodeResult(ImageData source, DecoderInfo decoder) {
        super();
        this.source = source;
        this.decoder = decoder;
        this.decoded = false;
    }

    public void addContent(String content, ContentType type, float confidence) {
        addContent(content, type, confidence, null);
    }

    public void addContent(String content, ContentType type, float confidence, Location location) {
        // Pads with nulls so the new location lands at the same index as its content. Example:
        // after the full constructor, contents has one entry and locations none, so one null is
        // added and the new content and location both sit at index 1.
        while (locations.size() < contents.size()) {
            locations.add(null);
        }
        contents.add(content);
        types.add(type);
        confidences.add(confidence);
        locations.add(location);
    }

    public List<Float> getAllConfidences() {
        return confidences;
    }

    public List<String> getAllContents() {
        return contents;
    }

    public List<Location> getAllLocations() {
        return locations;
    }

    public List<ContentType> getAllTypes() {
        return types;
    }

    public float getConfidence() {
        return confidences.isEmpty() ? 0 : confidences.get(0);
    }

    public String getContent() {
        // Falls back to an empty string both when there are no entries and when the first entry is
        // null, as in EMPTY.
        String result = contents.isEmpty() ? null : contents.get(0);
        return result == null ? "" : result;
    }

    public Bitmap getContentBitmap() {
        Location location = getLocation();
        if (null == location) {
            return null;
        }
        Bitmap sourceBitmap = getSourceBitmap();
        Bitmap clip = null;
        try {
            float degree = location.getDegree();
            // A tilt above one degree is cut out with an affine warp around the location's center;
            // anything smaller uses a plain axis-aligned crop.
            if (Math.abs(degree) > 1) {
                clip = BitmapUtils.wrapAffine(sourceBitmap, location.getCenter().getX(), location.getCenter().getY(), location.getSize().getWidth(), location.getSize().getHeight(), degree);
            } else {
                // Clamps the box to the bitmap. Example: left -5 and right 1100 on a 1080-wide
                // bitmap give a crop from 0 to 1080.
                int left = Math.max((int) location.getLeft(), 0);
                int top = Math.max((int) location.getTop(), 0);
                int right = Math.min((int) location.getRight(), sourceBitmap.getWidth());
                int bottom = Math.min((int) location.getBottom(), sourceBitmap.getHeight());
                clip = Bitmap.createBitmap(sourceBitmap, left, top, right - left, bottom - top);
            }
            return clip;
        } catch (Exception e) {
            ZLog.w("DecodeResult", "getContentBitmap failed", e);
            return null;
        } finally {
            // Bitmap.createBitmap may return its source object itself, so the source is recycled
            // only when a separate clip was produced.
            if (sourceBitmap != clip) {
                sourceBitmap.recycle();
            }
        }
    }

    public Mat getContentMat(int channels) {
        Location location = getLocation();
        if (null == location) {
            return null;
        }
        Mat sourceMat = getSourceMat(channels);
        Mat cropMat = OpenCVUtils.cropMat(sourceMat, location);
        // Uses the same guard as the bitmap crop: the source Mat is released only when cropMat is
        // a distinct object.
        if (sourceMat != cropMat) {
            sourceMat.release();
        }
        return cropMat;
    }

    public float getCostMillis() {
        return costMillis;
    }

    public DecoderInfo getDecoder() {
        return decoder;
    }

    /**
     * The extras map is created on the first putExtra, so any lookup before that returns null.
     */
    public Object getExtra(String key) {
        if (null == extras) {
            return null;
        }
        return extras.get(key);
    }

    public Location getLocation() {
        if (locations.isEmpty()) {
            return null;
        }
        // This can be null even when the list is not empty, if addContent padded index 0.
        return locations.get(0);
    }

    public Rect getLocationRect() {
        Location location = getLocation();
        if (null != location) {
            return location.toRect();
        }
        return null;
    }

    public Bitmap getRawBitmap() {
        return source.getRawBitmap();
    }

    public Mat getRawMat() {
        return source.getRawMat();
    }

    public Bitmap getRotatedRawBitmap() {
        return source.getRotatedRawBitmap();
    }

    public ImageData getSource() {
        return source;
    }

    public Bitmap getSourceBitmap() {
        return source.getSourceBitmap();
    }

    public Mat getSourceMat(int channels) {
        return source.getSourceMat(channels);
    }

    public ContentType getType() {
        return types.isEmpty() ? ContentType.empty() : types.get(0);
    }

    public boolean isDecoded() {
        return decoded;
    }

    public void putExtra(String key, Object value) {
        if (null == extras) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    /**
     * 释放原始背景图像数据
     * <p>
     * 如果你不再需要访问原始图像数据，可以调用此方法以释放内存，特别是非常大的图像场景。
     * <p>
     * 注意，释放后，不能再调用任何 getSource 相关方法。
     */
    public void releaseImageSource() {
        // EMPTY has no source, so the null check lets this be called on it too.
        if (null != source) {
            source.release();
        }
    }

    public void setCostMillis(float costMillis) {
        this.costMillis = costMillis;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    @Deprecated
    public void setLocation(Location location) {
        // Replaces every stored location with this one, so after several addContent calls
        // getAllLocations holds only this entry.
        locations.clear();
        locations.add(location);
    }

}
