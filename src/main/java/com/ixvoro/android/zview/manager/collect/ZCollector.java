/*
 * Hooks for collecting recognition samples, switched off entirely by the
 * BuildConfig.ENABLE_COLLECTION build flag. In the code here, upload requests only log, and no
 * images are kept.
 */
package com.ixvoro.android.zview.manager.collect;

import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.manager.BuildConfig;

/**
 * 采集识别样本用于上传。BuildConfig.ENABLE_COLLECTION 关闭时不采集: 不保留任何图像。
 */
public final class ZCollector {

    private static final String TAG = "ZCollector";
    private static final ZCollector INSTANCE = new ZCollector();

    /**
     * The event name is volatile because it may be changed on one thread and read when logging on
     * another.
     */
    private volatile String mEventName;

    private ZCollector() {
    }

    public static ZCollector getInstance() {
        return INSTANCE;
    }

    public void changeEventName(String eventName) {
        mEventName = eventName;
    }

    public void requestUpload(DecodeResult barResult, DecodeResult telResult) {
        // With collection disabled at build time the request is ignored, before any result is
        // touched.
        if (!BuildConfig.ENABLE_COLLECTION) {
            return;
        }
        ZLog.d(TAG, "collect " + mEventName + ": bar=" + barResult.isDecoded() + " tel=" + telResult.isDecoded());
    }

    /**
     * @return true when the collector keeps the image (and releases it later)
     */
    public boolean updateBackgroundImage(ImageData imageData) {
        // It always returns false, so ownership of the image stays with the caller, who must
        // release it.
        return false;
    }
}
