/*
 * Configures and drives a DecodeProcessor that runs BAR and TEL decoders over camera frames or
 * single bitmaps, and hands combined results to a listener. A mode bitmask picks which decoder
 * kinds run and which are required, and configMode turns it into flags for the processor. Binding
 * a ZCameraView installs an InnerImageConsumer that feeds frames to the processor under the
 * current event name. It also adds a LocationOverlayView that updateLocation fills with decoded
 * positions. Results come back through onDecoderResult and are posted to the listener on
 * mPostHandler, which by default runs on the main thread.
 */
package com.ixvoro.android.zview.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ixvoro.android.zview.camera.ImageAnalyzer;
import com.ixvoro.android.zview.camera.ZCameraView;
import com.ixvoro.android.zview.core.Location;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.Decoder;
import com.ixvoro.android.zview.decoder.DecoderInfo;
import com.ixvoro.android.zview.manager.analysis.Event;
import com.ixvoro.android.zview.manager.analysis.Statistics;
import com.ixvoro.android.zview.manager.analysis.ZAnalyzer;
import com.ixvoro.android.zview.manager.collect.ZCollector;
import com.ixvoro.android.zview.manager.process.DecodeProcessor;

import java.util.List;

public final class ZManager {

    public static final String DEFAULT_EVENT_NAME = "default";

    private static final String TAG = "ZManager";

    /**
     * Each kind has an enable bit and a required bit, and the MODE_ constants combine them. For
     * example, MODE_TEL_FREEBAR = 0x01 | 0x100 | 0x1000 = 0x1101 runs both kinds but requires only
     * TEL.
     */
    private static final int MASK_DECODE_BAR = 0x01;

    private static final int MASK_DECODE_BAR_REQUIRED = 0x10;

    private static final int MASK_DECODE_TEL = 0x100;

    private static final int MASK_DECODE_TEL_REQUIRED = 0x1000;

    public @interface Mode {
    }

    public static final int MODE_BAR_FREETEL = MASK_DECODE_BAR | MASK_DECODE_TEL | MASK_DECODE_BAR_REQUIRED;

    public static final int MODE_BAR = MASK_DECODE_BAR | MASK_DECODE_BAR_REQUIRED;

    public static final int MODE_TEL = MASK_DECODE_TEL | MASK_DECODE_TEL_REQUIRED;

    public static final int MODE_BAR_TEL = MASK_DECODE_BAR | MASK_DECODE_TEL | MASK_DECODE_BAR_REQUIRED | MASK_DECODE_TEL_REQUIRED;

    public static final int MODE_TEL_FREEBAR = MASK_DECODE_BAR | MASK_DECODE_TEL | MASK_DECODE_TEL_REQUIRED;

    public interface OnDecodeListener {
        void onDecodeResult(Result result);
    }

    public static class Result {
        private final DecodeResult telDecodeResult;

        private final DecodeResult barDecodeResult;

        public Result(DecodeResult telDecodeResult, DecodeResult barDecodeResult) {
            this.telDecodeResult = telDecodeResult;
            this.barDecodeResult = barDecodeResult;
        }

        public DecodeResult getBarResult() {
            return barDecodeResult;
        }

        public DecodeResult getTelResult() {
            return telDecodeResult;
        }
    }

    public class InnerImageConsumer implements ImageAnalyzer {
        private InnerImageConsumer() {
        }

        /**
         * Each frame is decoded in sequence mode under the event name current at that moment, and
         * the processor's flag is returned to the caller.
         */
        @Override
        public final boolean analysis(ImageData data) {
            return mProcessor.sequenceDecode(mCurrentEventName, data);
        }

        /**
         * Reports the consumer as unavailable while the processor is paused.
         */
        @Override
        public boolean available() {
            return !mProcessor.isPaused();
        }
    }

    private final DecodeProcessor mProcessor;

    // 解析结果过滤器
    public interface ResultFilter {
        DecodeResult filter(List<DecodeResult> data);
    }

    private OnDecodeListener mDecodeListener;

    /**
     * Tags decodes and error events, and is passed to the collector. It changes only through
     * setEventName.
     */
    private String mCurrentEventName = DEFAULT_EVENT_NAME;

    /**
     * Replaced by the two-argument setOnDecodeListener. The new handler is kept for all later
     * results, even if the one-argument form is called afterwards.
     */
    private Handler mPostHandler = new Handler(Looper.getMainLooper());

    private final ImageAnalyzer mImageAnalyzer = new InnerImageConsumer();

    private int mMode;

    private boolean mDisplayLocationEnabled = false;

    private ZCameraView mCameraView;

    private LocationOverlayView mLocationOverlayView;

    public ZManager() {
        this(MODE_BAR);
    }

    /**
     * mMode starts at 0, so any nonzero mode differs from it and configures the processor here.
     * Passing 0 leaves configMode uncalled.
     */
    public ZManager(@Mode int mode) {
        mProcessor = new DecodeProcessor(this);
        setMode(mode);
    }

    private void configMode() {
        // Each bit is tested on its own. For MODE_BAR (0x11), decodeBar and barRequired are true,
        // and decodeTel and telRequired are false.
        final boolean decodeBar = (mMode & MASK_DECODE_BAR) > 0;
        final boolean decodeTel = (mMode & MASK_DECODE_TEL) > 0;
        final boolean barRequired = (mMode & MASK_DECODE_BAR_REQUIRED) > 0;
        final boolean telRequired = (mMode & MASK_DECODE_TEL_REQUIRED) > 0;
        mProcessor.configMode(decodeBar, barRequired, decodeTel, telRequired);
    }

    public void addBarDecoder(Decoder decoder) {
        if (decoder == null) {
            ZLog.e(TAG, "bar decoder is null");
            return;
        }
        mProcessor.addBarDecoder(decoder);
    }

    public void addBarDecoders(Decoder... decoders) {
        // Null entries are logged and skipped by addBarDecoder instead of ending the loop.
        for (Decoder decoder : decoders) {
            addBarDecoder(decoder);
        }
    }

    public void addTelDecoder(Decoder decoder) {
        if (decoder == null) {
            ZLog.e(TAG, "tel decoder is null");
            return;
        }
        mProcessor.addTelDecoder(decoder);
    }

    public void addTelDecoders(Decoder... decoders) {
        for (Decoder decoder : decoders) {
            addTelDecoder(decoder);
        }
    }

    /**
     * Bind Camera view
     *
     * @param cameraView Camera view
     */
    public void bindCameraView(ZCameraView cameraView) {
        // A null view is ignored. Each bind creates a new overlay with the camera view's context.
        if (cameraView != null) {
            cameraView.setImageAnalyzer(mImageAnalyzer);
            mCameraView = cameraView;
            mLocationOverlayView = new LocationOverlayView(mCameraView.getContext());
            cameraView.addAnalysisRegionOverlayView(mLocationOverlayView);
        }
    }

    public void clearBarResultFilter() {
        mProcessor.clearBarResultFilter();
    }

    public void clearTelResultFilter() {
        mProcessor.clearTelResultFilter();
    }

    /**
     * Decode an image
     *
     * @param bitmap Bitmap
     * @return decode result
     */
    public Result decodeImage(Bitmap bitmap) {
        // The bitmap is decoded on the calling thread under the current event name, and the result
        // is returned to the caller directly.
        final ImageData data = ImageData.fromBitmap(bitmap);
        return mProcessor.singleDecode(mCurrentEventName, data);
    }

    public String getEventName() {
        return mCurrentEventName;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * ZAnalyzer is a shared singleton, so statistics and their reset cover every ZManager
     * instance, not only this one.
     */
    public List<Statistics> getStatistics() {
        return ZAnalyzer.getInstance().getStatistics();
    }

    public boolean isConsumeImageEnabled() {
        return mProcessor.isConsumeImageEnabled();
    }

    public boolean isDecoding() {
        return !mProcessor.isPaused();
    }

    /**
     * Receives BAR first, while Result takes TEL first, which is why the arguments are swapped
     * below. The listener is read once, so the posted result still reaches it even if it is
     * replaced afterwards.
     */
    public void onDecoderResult(DecodeResult barCodeResult, DecodeResult telCodeResult) {
        final OnDecodeListener listener = mDecodeListener;
        if (listener != null) {
            mPostHandler.post(() -> listener.onDecodeResult(new Result(telCodeResult, barCodeResult)));
        }
    }

    public void recordErrorResult(DecodeResult decodeResult) {
        // The error event is tagged with the current event name before it goes to the shared
        // analyzer.
        Event event = Event.createFromResult(mCurrentEventName, decodeResult);
        ZAnalyzer.getInstance().recordErrorResultEvent(event);
    }

    public void release() {
        mProcessor.releaseDecoders();
    }

    /**
     * A null decoder returns false without touching the processor.
     */
    public boolean removeBarDecoder(Decoder decoder) {
        if (decoder == null) {
            return false;
        }
        return mProcessor.removeBarDecoder(decoder);
    }

    public boolean removeTelDecoder(Decoder decoder) {
        if (decoder == null) {
            return false;
        }
        return mProcessor.removeTelDecoder(decoder);
    }

    public void resetStatistics() {
        ZAnalyzer.getInstance().resetStatistics();
    }

    public void setBarResultFilter(ResultFilter filter) {
        mProcessor.setBarResultFilter(filter);
    }

    public void setBarValidMills(long validMills) {
        mProcessor.setBarValidMills(validMills);
    }

    public void setConsumeImageEnabled(boolean enable) {
        mProcessor.setConsumeImageEnabled(enable);
    }

    /**
     * Whether preferring to decode BAR firstly
     *
     * @param enabled Decoding BAR firstly if preferred
     */
    public void setDecodeBarFirstly(boolean enabled) {
        mProcessor.setDecodeBarFirstly(enabled);
    }

    public void setDisplayLocationEnabled(boolean enabled) {
        mDisplayLocationEnabled = enabled;
    }

    public void setEventName(String eventName) {
        this.mCurrentEventName = eventName;
        // The new name is also forwarded to the shared ZCollector, so collected data uses it.
        ZCollector.getInstance().changeEventName(mCurrentEventName);
    }

    public void setMode(@Mode int mode) {
        // Setting the same mode again does nothing and does not reconfigure the processor.
        if (mMode != mode) {
            this.mMode = mode;
            configMode();
        }
    }

    public void setOnDecodeListener(OnDecodeListener listener) {
        this.mDecodeListener = listener;
    }

    public void setOnDecodeListener(OnDecodeListener listener, final Handler handler) {
        this.mPostHandler = handler;
        this.mDecodeListener = listener;
    }

    public void setTelResultFilter(ResultFilter filter) {
        mProcessor.setTelResultFilter(filter);
    }

    public void setTelValidMills(long validMills) {
        mProcessor.setTelValidMills(validMills);
    }

    public void setWaitingMills(long waitingMills) {
        mProcessor.setWaitingMills(waitingMills);
    }

    public void startDecode() {
        mProcessor.startDecode();
    }

    public void startDecode(final String eventName) {
        // The name is set before decoding starts, so the first frames are already tagged with it.
        setEventName(eventName);
        mProcessor.startDecode();
    }

    public void stopDecode() {
        mProcessor.stopDecode();
    }

    /**
     * Unbind Camera view
     */
    public void unbindCameraView() {
        if (mCameraView != null) {
            // The analyzer is detached first, so no more frames reach the processor. Both fields
            // are cleared even when no view was bound.
            mCameraView.setImageAnalyzer(null);
            if (mLocationOverlayView != null) {
                mCameraView.removeAnalysisRegionCustomOverlayView(mLocationOverlayView);
            }
        }
        mLocationOverlayView = null;
        mCameraView = null;
    }

    public void updateLocation(DecoderInfo decoderInfo, List<Location> locations) {
        if (mDisplayLocationEnabled && mLocationOverlayView != null) {
            // Each key joins the decoder info's string with the index, so the i-th location from
            // the same decoder updates the same rect from frame to frame and animates. Nothing
            // happens when display is disabled or no camera view is bound.
            for (int i = 0; i < locations.size(); i++) {
                mLocationOverlayView.updateLocations(decoderInfo.toString() + "-" + i, locations.get(i));
            }
        }
    }
}
