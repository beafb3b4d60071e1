/*
 * Finds and reads a phone number in an image with one of two TelFinder pipelines. A half-screen
 * detector handles images more than 1.8 times wider than tall and a full-screen detector handles
 * the rest, and both share one recognizer model asset. Each pipeline is built from app assets on
 * first use and cached; it gets the current recognition threshold when created, and any built
 * pipeline receives each later change. Both paths end in the private decode helper, which runs the
 * finder on a single-channel Mat, checks the text against the phone regex and attaches the found
 * location.
 */
package com.ixvoro.android.zview.decoder.telfinder;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoro.android.telfinder.TelFinder;
import com.ixvoro.android.telfinder.TelFinderResult;
import com.ixvoro.android.zview.core.Location;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.ixvoro.android.zview.decoder.ContentType;
import com.ixvoro.android.zview.decoder.DecodeException;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.Decoder;
import com.ixvoro.android.zview.decoder.DecoderInfo;

import java.util.regex.Pattern;

import org.opencv.core.Mat;

public class TelFinderDecoder implements Decoder {
    private static final String TAG = "TelFinderDecoder";
    private static final boolean PRO = true;


    private static final String NAME = "TelFinder";
    private static final String DEFAULT_FULLSCREEN_DETECTOR_MODEL_ASSET = "tel_detection_model_6_v1_quant.tflite";
    private static final String DEFAULT_HALFSCREEN_DETECTOR_MODEL_ASSET = "tel_detection_model_halfscreen_v2.tflite";
    private static final String DEFAULT_RECOGNIZER_MODEL_ASSET = "tel_recognition_model_ctc2_v2_1_1_default_optimize.tflite";
    /**
     * Uses the same eleven-digit pattern as TelCutDecoder's default: a leading 1, then 3, 4, 6, 7,
     * 8 or 9 plus any digit, or 5 plus any digit but 4, then eight digits.
     */
    private static final String DEFAULT_PHONE_REGEX = "^1(([346789]\\d)|(5[^4\\D]))(\\d{8})$";
    public static final String PHONE_REGEX = "PhoneRegex";
    public static final String RECOGNIZE_PROBABILITY_THRESHOLD = "RecognizeProbabilityThreshold";
    /**
     * Used only by getId; results carry the info of the pipeline that produced them instead.
     */
    private final DecoderInfo mDecoderInfo = new DecoderInfo(NAME, "1");
    private String mPhoneRegex = DEFAULT_PHONE_REGEX;

    private TelFinder mFullScreenDecoder;
    private DecoderInfo mFullScreenDecoderInfo;
    private TelFinder mHalfScreenDecoder;
    private DecoderInfo mHalfScreenDecoderInfo;
    /**
     * Kept here so that a pipeline created later starts with the latest value.
     */
    private float mRecognizeProbabilityThreshold = 0.9f;
    private Context mAppContext;

    public static TelFinderDecoder createDefault(Context context) {
        return new TelFinderDecoder(context);
    }

    private TelFinderDecoder(Context context) {
        mAppContext = context;
    }

    private DecodeResult decodeFullScreen(ImageData image) throws DecodeException {
        // lazily create the full-screen finder on first use
        if (mFullScreenDecoder == null) {
            mFullScreenDecoder = TelFinder.createFromAsset(mAppContext,
                    TelFinder.DETECTOR_FULL_SCREEN_M6,
                    DEFAULT_FULLSCREEN_DETECTOR_MODEL_ASSET,
                    TelFinder.RECOGNIZER_CTC_M2,
                    DEFAULT_RECOGNIZER_MODEL_ASSET);
            // If asset loading yields null, the field stays null and this call throws, and the
            // next full-screen decode tries creation again.
            if (mFullScreenDecoder != null)
                mFullScreenDecoder.setRecognizeProbabilityThreshold(mRecognizeProbabilityThreshold);
            mFullScreenDecoderInfo = new DecoderInfo(NAME, "d6r6");
        }
        TelFinder decoder = mFullScreenDecoder;
        if (decoder == null)
            throw new DecodeException(image, "can not create decoder");
        return decode(decoder, mFullScreenDecoderInfo, image);
    }

    @Override
    public DecodeResult decode(ImageData image) throws DecodeException {
        ZLog.i(TAG, "start decode");
        try {
            // Example: 1920x1000 gives 1.92 and takes the half-screen path, while 1080x1920 gives
            // 0.5625 and takes the full-screen one. A zero height makes the float division
            // infinite, which counts as wide; zero for both sides gives NaN, which fails the test
            // and goes full-screen.
            float ratio = image.getWidth() * 1.0f / image.getHeight();
            if (ratio > 1.8f) {
                return decodeHalfScreen(image);
            } else {
                return decodeFullScreen(image);
            }
        } finally {
            ZLog.i(TAG, "finish decode");
        }
    }

    private DecodeResult decodeHalfScreen(ImageData image) throws DecodeException {
        // lazily create the half-screen finder on first use
        if (mHalfScreenDecoder == null) {
            mHalfScreenDecoder = TelFinder.createFromAsset(mAppContext,
                    TelFinder.DETECTOR_HALF_SCREEN_M2,
                    DEFAULT_HALFSCREEN_DETECTOR_MODEL_ASSET,
                    TelFinder.RECOGNIZER_CTC_M2,
                    DEFAULT_RECOGNIZER_MODEL_ASSET);
            if (mHalfScreenDecoder != null)
                mHalfScreenDecoder.setRecognizeProbabilityThreshold(mRecognizeProbabilityThreshold);
            // This info labels results from the half-screen pipeline, separate from the label the
            // full-screen pipeline uses.
            mHalfScreenDecoderInfo = new DecoderInfo(NAME, "d10r6");
        }
        TelFinder decoder = mHalfScreenDecoder;
        if (decoder == null)
            throw new DecodeException(image, "can not create decoder");
        return decode(decoder, mHalfScreenDecoderInfo, image);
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
        if (TextUtils.equals(key, RECOGNIZE_PROBABILITY_THRESHOLD))
            return getRecognizeProbabilityThreshold();
        return null;
    }

    public String getPhoneRegex() {
        return mPhoneRegex;
    }

    public float getRecognizeProbabilityThreshold() {
        return mRecognizeProbabilityThreshold;
    }

    @Override
    public void release() {
        TelFinder decoder = mFullScreenDecoder;
        if (decoder != null)
            decoder.release();
        decoder = mHalfScreenDecoder;
        if (decoder != null)
            decoder.release();
    }

    @Override
    public boolean setParam(String key, Object value) {
        if (null == key)
            return false;
        if (key.equals(PHONE_REGEX)) {
            if (value instanceof String)
                setPhoneRegex((String) value);
            return true;
        }
        if (key.equals(RECOGNIZE_PROBABILITY_THRESHOLD)) {
            // The cast needs a Float: any other type throws ClassCastException, and null throws
            // NullPointerException when unboxed.
            setRecognizeProbabilityThreshold((Float) value);
            return true;
        }
        return false;
    }

    public void setPhoneRegex(String phoneRegex) {
        Pattern.compile(phoneRegex);
        mPhoneRegex = phoneRegex;
    }

    public void setRecognizeProbabilityThreshold(float recognizeProbabilityThreshold) {
        mRecognizeProbabilityThreshold = recognizeProbabilityThreshold;
        // Only pipelines already built are updated here; the others pick up the stored value when
        // they are created.
        TelFinder decoder = mFullScreenDecoder;
        if (decoder != null)
            decoder.setRecognizeProbabilityThreshold(recognizeProbabilityThreshold);
        decoder = mHalfScreenDecoder;
        if (decoder != null)
            decoder.setRecognizeProbabilityThreshold(recognizeProbabilityThreshold);
    }

    private DecodeResult decode(TelFinder decoder, DecoderInfo decoderInfo, ImageData image) throws DecodeException {
        long startTime = System.nanoTime();
        try {
            Mat mat = image.getSourceMat(1);
            // 解码耗时操作
            TelFinderResult result = decoder.decode(mat);
            long endTime = System.nanoTime();
            // Measures only detection and recognition; building the result afterwards is not
            // counted.
            float costMillis = (endTime - startTime) / 1000000.0f;
            // Decoded needs a found result, non-empty content and a full regex match; otherwise
            // the content and confidence are still stored, with decoded set to false.
            boolean decoded = result.isFound() && !TextUtils.isEmpty(result.getContent()) && result.getContent().matches(mPhoneRegex);
            DecodeResult decodeResult = new DecodeResult(image, decoderInfo, decoded, result.getContent(),
                    ContentType.phoneNumber(), result.getConfidence(), costMillis);
            // Takes the Mat's width and height as the frame size, so it must be built before the
            // Mat is released below.
            Location location = new Location(result.getCenterX(), result.getCenterY(), result.getWidth(),
                     result.getHeight(), result.getDegree(), mat.width(), mat.height());
            mat.release();
            // The constructor adds no location, so setLocation supplies the only one.
            decodeResult.setLocation(location);
            return decodeResult;
        } catch (Exception e) {
            throw new DecodeException(image, e);
        }
    }

}
