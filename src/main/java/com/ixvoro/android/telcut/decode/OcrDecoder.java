/*
 * Turns grayscale camera preview frames into a phone number through IDecoder.decode. Each frame is
 * scored for sharpness by OcrDecodeProvider.detectBlur and kept in mLastResultList if the score is
 * above 0.001. The sharpest kept frame is then taken out and passed to
 * OcrDecodeProvider.detectByte. The recognized text is kept only if it fully matches phoneRegex.
 * mLastResultList lives across calls, so one instance carries state from frame to frame.
 */
package com.ixvoro.android.telcut.decode;

import android.content.Context;
import android.util.Log;

import com.ixvoro.android.bscan.core.decoder.IDecoder;

import java.util.ArrayList;
import java.util.Date;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class OcrDecoder implements IDecoder {

    private static final String TAG = "OcrDecoder";

    private static final int BLUR_FRAME_SIZE = 15;
    /**
     * A full match is 1, then a two-digit prefix from the listed ranges (a 5 may be followed by
     * any digit except 4), then eight digits: 11 digits in all.
     */
    private static final String DEFAULT_PHONE_REGEX = "^1(([3478]\\d)|(5[^4\\D])|(6[567])|(9[189]))(\\d{8})$";


    private ArrayList<CameraResult> mLastResultList = new ArrayList<CameraResult>();

    /**
     * Can be replaced through setPhoneRegex. A regex set there must compile, or decode throws
     * PatternSyntaxException on the next non-null text.
     */
    private String phoneRegex = DEFAULT_PHONE_REGEX;
    private Context context;

    public OcrDecoder(Context context) {
        // Only the application context is kept, so the decoder does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 设置手机号正则
     *
     * @param phoneRegex 手机号正则
     */
    public void setPhoneRegex(String phoneRegex) {
        this.phoneRegex = phoneRegex;
    }

    /**
     * 传入原始的数据，切分出其中的数据
     *
     * @param data   帧数据
     * @param width  帧宽度
     * @param height 帧的高度
     * @param top    切分的top
     * @param left   切分的left
     * @param newW   切分的宽度
     * @param newH   切分的高度
     * @return 旋转切分后的数据
     */
    public byte[] getCaptureData(byte[] data, int width, int height,
                                 int top, int left, int newW, int newH) {
        // Copies a newW by newH window of a one-byte-per-pixel plane while rotating it: output row
        // j, column i comes from source row height - top - 1 - i, column left + j. With width 4,
        // height 4, top 0, left 0 and newW = newH = 2, newData is {data[12], data[8], data[13],
        // data[9]}. The window needs height - top - newW >= 0 and left + newH <= width, or the
        // indexes fall outside data.
        byte[] newData = new byte[newW * newH];
        for (int i = 0; i < newW; i++) {//原来裁剪框的h=新的w
            for (int j = 0; j < newH; j++) {
                newData[newW * j + i] = data[(height - top - i - 1) * width + left + j];
            }
        }
        return newData;
    }

    /**
     * 算法对接接口
     *
     * @param data   预览帧数据
     * @param width  帧宽度
     * @param height 帧高度
     * @return 解码结果
     */
    @Override
    public com.ixvoro.android.bscan.core.decoder.DecodeResult decode(byte[] data, int width, int height) {
        com.ixvoro.android.bscan.core.decoder.DecodeResult result = new com.ixvoro.android.bscan.core.decoder.DecodeResult();

        CameraResult cameraResult = new CameraResult(data, width, height);
        // put copies the frame into a height by width single-channel 8-bit Mat, which is returned
        // as souceMat on every call, even when no frame is chosen.
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, data);
        result.souceMat = mat;

        //校验预览帧
        Date date = new Date();
        double bluredRate = OcrDecodeProvider.detectBlur(context, cameraResult.getData(), cameraResult.getHeight(), cameraResult.getWidth());
        cameraResult.setBlurRate(bluredRate);
        CameraHelper.log("onPreviewFrame detectBlur use time:", (new Date().getTime() - date.getTime()),
                cameraResult.getBlurRate());
        // Once more than BLUR_FRAME_SIZE (15) frames are held, the oldest is dropped before the
        // new one is added.
        if (mLastResultList.size() > BLUR_FRAME_SIZE) {
            mLastResultList.remove(0);
        }
        // A score of 0.001 or lower is not cached. If the list is then empty, result.result stays
        // unset.
        if (Double.compare(cameraResult.getBlurRate(), 0.001) > 0) { // 排除识别失败的情况
            mLastResultList.add(cameraResult);
        }
        if (!mLastResultList.isEmpty()) {
            date = new Date();
            //取出最清晰的一帧
            double max = 0;
            int index = 0;
            // Scans from newest to oldest with a strict greater-than, so the newest frame wins a
            // tie. Because max starts at 0, null entries and non-positive scores are never picked.
            for (int i = mLastResultList.size() - 1; i >= 0; i--) {
                CameraResult fromCacheResult = mLastResultList.get(i);
                if (fromCacheResult != null && fromCacheResult.getBlurRate() > max) {
                    max = fromCacheResult.getBlurRate();
                    index = i;
                }
            }
            // The chosen frame is removed, so the same frame is never recognized twice.
            CameraResult maxResult = mLastResultList.remove(index);
            //识别最清晰的一帧
            String text = OcrDecodeProvider.detectByte(context, maxResult.getData(), maxResult.getHeight(), maxResult.getWidth());
            // 匹配手机号
            if (text != null && text.matches(phoneRegex)) {
                maxResult.setText(text);
            } else {
                // Null or non-matching text still returns the frame, with empty text, so callers
                // tell success by a non-empty text.
                maxResult.setText("");
            }
            Log.e(TAG, "decode: " + text);
            // The time covers only the frame search and detectByte, because date was reset just
            // before them.
            maxResult.setUseTime(new Date().getTime() - date.getTime());
            CameraHelper.log("onPreviewFrame detectByte use time:", maxResult.getUseTime());
            result.result = maxResult;
        }


        return result;
    }
}
