/*
 * Camera helpers: a single-thread executor for side tasks, a permission check, and a choice of
 * preview size that matches the view's area first and its shape second.
 */
package com.ixvoro.android.zview.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import com.ixvoro.android.zview.core.Size;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class CameraUtils {

    /** 相机辅助任务 (如对焦) 的单线程执行器 */
    public static final Executor CAMERA_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so pending camera tasks do not keep the JVM alive; the single thread
        // runs tasks in submission order.
        Thread t = new Thread(r, "ZCamera");
        t.setDaemon(true);
        return t;
    });

    private CameraUtils() {
    }

    public static boolean checkCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 选择与视图面积最接近的预览尺寸, 面积相同时取宽高比更接近的。视图为竖屏时按横屏比较 (相机尺寸总是横向)。
     */
    @SuppressWarnings("deprecation")
    public static Size findBestSize(Camera camera, Size viewSize) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size current = camera.getParameters().getPreviewSize();
        // Falls back to the current preview size when no sizes are listed or the view is not yet
        // measured.
        if (sizes == null || sizes.isEmpty() || viewSize.getWidth() <= 0 || viewSize.getHeight() <= 0) {
            return new Size(current.width, current.height);
        }
        // The view is turned to landscape, so 1080x1920 becomes vw 1920 and vh 1080, an area of
        // 2,073,600 and a ratio of 1.78.
        int vw = Math.max(viewSize.getWidth(), viewSize.getHeight());
        int vh = Math.min(viewSize.getWidth(), viewSize.getHeight());
        long viewArea = (long) vw * vh;
        double viewRatio = 1.0 * vw / vh;
        Camera.Size best = null;
        long bestAreaDiff = Long.MAX_VALUE;
        double bestRatioDiff = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            // long arithmetic keeps large areas from overflowing. For a 1920x1080 view, 1920x1080
            // (difference 0) beats 1280x720 (difference 1,152,000). For a 1000x1000 view,
            // 1000x1000 and 2000x500 tie on area, and 1000x1000 wins on ratio, 0 against 3.
            long areaDiff = Math.abs((long) s.width * s.height - viewArea);
            double ratioDiff = Math.abs(1.0 * Math.max(s.width, s.height) / Math.min(s.width, s.height) - viewRatio);
            if (areaDiff < bestAreaDiff || areaDiff == bestAreaDiff && ratioDiff < bestRatioDiff) {
                best = s;
                bestAreaDiff = areaDiff;
                bestRatioDiff = ratioDiff;
            }
        }
        // best is never null here, because the list is non-empty and the first size's difference
        // is always below Long.MAX_VALUE.
        return new Size(best.width, best.height);
    }
}
