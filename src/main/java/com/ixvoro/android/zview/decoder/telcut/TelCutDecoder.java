/*
 * Reads a digit string from the image's single-channel source Mat with TelCutUtil and an
 * NcnnEngine. It reports that string as a decoded phone number only when the whole string matches
 * the configured regex. The regex can be read and replaced through getParam and setParam under the
 * PhoneRegex key, and release frees the engine, which this decoder owns.
 */
package com.ixvoro.android.zview.decoder.telcut;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoro.android.telcut.core.NcnnEngine;
import com.ixvoro.android.telcut.core.TelCutUtil;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.ixvoro.android.zview.decoder.ContentType;
import com.ixvoro.android.zview.decoder.DecodeException;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.Decoder;
import com.ixvoro.android.zview.decoder.DecoderInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class TelCutDecoder implements Decoder {
    private static final String TAG = "TelCutDecoder";

    private static final String NAME = "TelCut";
    /**
     * Eleven digits starting with 1: the second digit is 3, 4, 6, 7, 8 or 9 followed by any digit,
     * or 5 followed by any digit but 4, and then eight more digits. Example: 13812345678 matches,
     * 15412345678 does not.
     */
    private static final String DEFAULT_PHONE_REGEX = "^1(([346789]\\d)|(5[^4\\D]))(\\d{8})$";
    public static final String PHONE_REGEX = "PhoneRegex";
    private final DecoderInfo mDecoderInfo = new DecoderInfo(NAME, "1");
    private String mPhoneRegex = DEFAULT_PHONE_REGEX;

    private NcnnEngine mEngine;

    public static TelCutDecoder create(Context context) {
        NcnnEngine engine = new NcnnEngine(context);
        return new TelCutDecoder(engine);
    }

    public TelCutDecoder(NcnnEngine engine) {
        this.mEngine = engine;
    }

    @Override
    public DecodeResult decode(ImageData image) throws DecodeException {
        ZLog.i(TAG, "start decode");
        try {
            long startTime = System.nanoTime();
            Mat mat = image.getSourceMat(1);
            ArrayList<Mat> subImageMats = new ArrayList<>();
            ArrayList<Rect> rectList = new ArrayList<>();
            // The util fills subImageMats and rectList as output lists; the sub-images are
            // released below along with the source Mat.
            String numbersByQ9 = TelCutUtil.getNumbersByQ9(mEngine, mat, subImageMats, rectList);
            mat.release();
            for (Mat subImageMat : subImageMats) {
                subImageMat.release();
            }
            long endTime = System.nanoTime();
            // Converts nanoseconds to milliseconds, and the time includes the Mat releases.
            // Example: 25,000,000 ns gives 25.0.
            float costMillis = (endTime - startTime) / 1000000.0f;
            if (!TextUtils.isEmpty(numbersByQ9) && numbersByQ9.matches(mPhoneRegex)) {
                // An accepted result gets confidence 1 and no location, so getLocation on it
                // returns null.
                return new DecodeResult(image, mDecoderInfo, true, numbersByQ9, ContentType.phoneNumber(), 1,
                        costMillis);
            } else {
                return new DecodeResult(image, mDecoderInfo, false, null, ContentType.empty(), 0,
                        costMillis);
            }
        } catch (Exception e) {
            // Any exception from reading the image or running the engine is wrapped with the image
            // attached.
            throw new DecodeException(image, e);
        } finally {
            ZLog.i(TAG, "finish decode");
        }
    }

    @Override
    public String getId() {
        return mDecoderInfo.getId();
    }

    @Override
    public Object getParam(String key) {
        if (null == key)
            return null;
        if (TextUtils.equals(key, PHONE_REGEX))
            return getPhoneRegex();
        return null;
    }

    public String getPhoneRegex() {
        return mPhoneRegex;
    }

    @Override
    public void release() {
        mEngine.release();
    }

    @Override
    public boolean setParam(String key, Object value) {
        if (null == key)
            return false;
        if (key.equals(PHONE_REGEX)) {
            // A value that is not a String is ignored, but the key still counts as handled and the
            // call returns true.
            if (value instanceof String)
                setPhoneRegex((String) value);
            return true;
        }
        return false;
    }

    public void setPhoneRegex(String phoneRegex) {
        // Compiles only to validate the pattern: an invalid one throws PatternSyntaxException
        // before the field changes, so the old regex is kept.
        Pattern.compile(phoneRegex);
        mPhoneRegex = phoneRegex;
    }
}
