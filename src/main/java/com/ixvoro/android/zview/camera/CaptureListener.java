/*
 * Receives capture results; CameraView passes null whenever capture or decoding fails.
 */
package com.ixvoro.android.zview.camera;

import com.ixvoro.android.zview.core.image.ImageData;

public interface CaptureListener {
    void onCaptureSuccess(ImageData imageData);
}
