/*
 * Hosts a camera preview inside a FrameLayout and turns preview frames into decode results for a
 * callback. Adding the SurfaceView starts the cycle: surfaceCreated posts camera opening, setup,
 * autofocus and the first one-shot frame request onto a private HandlerThread. Each delivered
 * frame is cropped to the capture area, rotated and decoded on a thread pool, then passed to
 * ScanHandler, which asks the callback and either stops or requests the next frame.
 * surfaceDestroyed posts the release onto the same thread, so opening and closing run in order.
 * The stopped flag, camera and handlers are shared across these threads.
 */
package com.ixvoro.android.bscan.core.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixvoro.android.bscan.core.decoder.BDecoder;
import com.ixvoro.android.bscan.core.decoder.DecodeResult;
import com.ixvoro.android.bscan.core.decoder.IDecoder;
import com.ixvoro.android.bscan.core.util.DL;
import com.ixvoro.android.bscan.core.util.SL;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Registers itself with the camera for both autofocus completion and one-shot preview frames, so
 * those results arrive in onAutoFocus and onPreviewFrame below.
 */
public class ScanPreview extends FrameLayout implements
        Camera.AutoFocusCallback, Camera.PreviewCallback {
    /**
     * 扫描回调接口
     */
    private ScanPreviewCallback callback;
    /**
     * 解码器
     */
    private IDecoder decoder;
    /*
     * 是否需要原图
     */
    private boolean needPicture;
    /**
     * 是否需要预览图
     */
    private boolean needPreviewPic = false;
    /**
     * 预览图片质量
     */
    private int previewPicQuality = 100;
    /**
     * 屏幕显示矩形
     */
    private int captureLeft, captureTop, captureWidth, captureHeight;
    /**
     * Screen metrics, not view size; they set the default capture width and are the reference for
     * mapping the capture area into focus-area coordinates.
     */
    private DisplayMetrics displayMetrics;
    /**
     * 相机调整角度
     */
    private int displayOrientation = 90;
    /**
     * 是否开启焦点区域
     */
    private boolean enableFocusArea = false;
    /**
     * 停止解码
     */
    private boolean stopped;
    /**
     * Set just before camera.autoFocus and cleared in onAutoFocus, on a failed call, or on
     * release; it keeps the focus timer from starting a second focus while one is running.
     */
    private boolean autoFocusing;
    /***
     * 自动对焦间隔时间
     */
    private int autofocusInterval = 1500;

    /**
     * Cached on the first decode and reset to null after each startPreview, so a newly opened
     * camera's size is read again.
     */
    private Camera.Size previewSize;
    private Camera camera;
    private SurfaceView surfaceView;
    /**
     * Bound to the HandlerThread created in surfaceCreated; camera open and release both run on
     * it, one after the other.
     */
    private Handler handler;
    /**
     * Created per surface on the thread that runs surfaceCreated, so decode results are handled on
     * that thread's looper.
     */
    private ScanHandler resultHandler;
    private ExecutorService decodePool;
    private ScheduledExecutorService focusPool;
    /**
     * Guarded by this view; true between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceActive;
    /**
     * 上一次对焦时间
     */
    private Date lastAutoFocusTime = new Date();
    /**
     * 上一次解析时间
     */
    private Date lastFrameTime = new Date();

    /**
     * When enabled, each decode task stores the decoder's source Mat of the latest decoded frame
     * in showMat from a pool thread.
     */
    public boolean enableShowMat = false;
    public Mat showMat;

    public ScanPreview(Context context) {
        this(context, null);
    }

    public ScanPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts with the BDecoder and a capture strip at the top-left that spans the screen width and
     * is a quarter of it high; a 1080 px wide screen gives 1080 x 270.
     */
    public ScanPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.decoder = new BDecoder();
        displayMetrics = context.getResources().getDisplayMetrics();
        this.captureLeft = 0;
        this.captureTop = 0;
        this.captureWidth = displayMetrics.widthPixels;
        this.captureHeight = displayMetrics.widthPixels / 4;
    }

    /**
     * 根据最佳分辨率配置相机参数，如对焦模式
     */
    private void configureParameters() {
        // Any failure from getParameters through setParameters is dropped, leaving the camera with
        // its previous settings.
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
            parameters.setPreviewSize(size.width, size.height);
            final List<String> focusModes = parameters.getSupportedFocusModes();
            // Focus mode preference is auto, then continuous picture, then continuous video; if
            // none is supported, the mode is left as is.
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
            DL.d("ScanPreview", "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());

            // Only one area is set, built from the capture rectangle, with weight 1000, the
            // largest weight Camera.Area accepts.
            if (enableFocusArea) {
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    Rect areaRect = getFocusRect();
                    focusAreas.add(new Camera.Area(areaRect, 1000));
                    parameters.setFocusAreas(focusAreas);
                }
            }

            // Exceptions here are swallowed; the display orientation is applied first so that a
            // rejected parameter set does not leave it unset.
            camera.setDisplayOrientation(displayOrientation);
            camera.setParameters(parameters);
        } catch (Exception ignored) {
        }
    }

    /**
     * 启动自动对焦定时器
     */
    private void startFocusTimer() {
        // A new timer is made only when none is running, so repeated calls do not stack timers. It
        // fires at once and then every autofocusInterval ms. The interval is read here, so a later
        // setAutofocusInterval counts only for the next timer.
        if (focusPool == null || focusPool.isTerminated() || focusPool.isShutdown()) {
            focusPool = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ScanPreview-FocusThread");
                }
            });
            focusPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs on the focus thread; the autoFocusing guard in startAutoFocus skips
                    // ticks while a focus is still running.
                    startAutoFocus();
                }
            }, 0, autofocusInterval, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * dip转px
     */
    public static int dip2px(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dip * density + 0.5f);
    }

    /**
     * Chooses the best size from a list of supported preview sizes.
     *
     * @param list        The list of supported preview sizes.
     * @param defaultSize The default preview size.
     * @return The best preview size.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> list, Camera.Size defaultSize) {
        // With no list, or an empty one, the camera's current size is returned unchanged.
        if (list != null && !list.isEmpty()) {
            // Iterate over the list and find the size whose area is closest to our container's.
            Camera.Size pickedSize = null;
            // View size in pixels; before layout both are 0, so the expected area is 0 and the
            // smallest size within the bounds wins.
            int containerHeight = this.getHeight();
            int containerWidth = this.getWidth();
            int expectedPreviewSize = containerWidth * containerHeight;
            // Only sizes whose pixel area lies between these two bounds, inclusive, are
            // considered; if none do, defaultSize is returned.
            int minPreviewSize = 153600;
            int maxPreviewSize = 921600;
            int currentPreviewSizeDiff = Integer.MAX_VALUE;
            Iterator<Camera.Size> iterator = list.iterator();

            // The outer loop body runs once: the inner loop drains the iterator and the method
            // then returns.
            while (true) {
                Camera.Size size;
                int currentSize;
                while (iterator.hasNext()) {
                    size = iterator.next();
                    currentSize = size.width * size.height;
                    if (currentSize >= minPreviewSize && currentSize <= maxPreviewSize) {
                        // An exact area match returns at once; otherwise the closest area is kept,
                        // and on a tie the earlier size stays because the test is strictly
                        // less-than.
                        if (currentSize == expectedPreviewSize) {
                            return size;
                        }

                        int difference = Math.abs(expectedPreviewSize - currentSize);
                        if (difference < currentPreviewSizeDiff) {
                            currentPreviewSizeDiff = difference;
                            pickedSize = size;
                        }
                    }
                }

                if (pickedSize != null) {
                    defaultSize = pickedSize;
                }

                return defaultSize;
            }
        } else {
            return defaultSize;
        }
    }

    /***
     *添加预览视图
     */
    private void addSurfaceView() {
        // Keeps the screen on while the preview view is attached; removeSurfaceView clears the
        // flag again.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        surfaceView = new SurfaceView(getContext());
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // Index 0 puts the preview behind any child views already in this layout, such as an
        // overlay.
        addView(surfaceView, 0);
        // The camera lifecycle is driven wholly by these surface callbacks; nothing opens the
        // camera before the surface exists.
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * 异步SurfaceHolder.Callback
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            // Built here but only assigned inside the posted runnable, after any queued release
            // for an earlier surface has run.
            final ScanHandler newResultHandler = new ScanHandler(ScanPreview.this);
            final ExecutorService newDecodePool = Executors.newFixedThreadPool(5, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ScanPreview-DecodePoolThread");
                }
            });
            // Same lock as the release runnable: if an earlier release has not yet quit the
            // looper, the existing handler is reused, and that release then sees surfaceActive
            // true and leaves the looper running.
            synchronized (ScanPreview.this) {
                ScanPreview.this.surfaceActive = true;
                if (ScanPreview.this.handler == null) {
                    // 初始化一个HandlerThread并启动，然后通过该HandlerThread实例化一个Handler
                    // 的目的是让Handler的handleMessage()里面执行的代码是位于子线程中，这点很重要
                    HandlerThread handlerThread = new HandlerThread("ScanPreview-HandlerThread");
                    handlerThread.start();
                    ScanPreview.this.handler = new Handler(handlerThread.getLooper());
                }
            }
            // 同surfaceDestroyed的回调处理一样，将创建Camera实例的操作post到该匿名Runnable的run()里异步执行
            ScanPreview.this.handler.post(new Runnable() {
                public void run() {
                    // Assigned here so a pending release of the previous surface only touches its own.
                    ScanPreview.this.resultHandler = newResultHandler;
                    ScanPreview.this.decodePool = newDecodePool;
                    try {
                        ScanPreview.this.camera = Camera.open();
                        ScanPreview.this.camera.setPreviewDisplay(surfaceHolder);
                        ScanPreview.this.configureParameters();
                        ScanPreview.this.camera.startPreview();
                        // Cleared so decodeCell reads the size the new parameters set.
                        ScanPreview.this.previewSize = null;
                        // Focuses once at once; the timer started next also fires at once, but the
                        // autoFocusing guard skips that tick.
                        startAutoFocus();
                        startFocusTimer();
                        // Clears stopped, which releaseCamera set, and requests the first frame.
                        startShotPreview();
                    } catch (Exception ex) {
                        SL.e("ScanPreview", "surfaceCreated init ", ex);
                    }
                }
            });
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                                   int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            DL.w("ScanPreview", "surfaceDestroyed", null);
            synchronized (ScanPreview.this) {
                // Cleared under the lock so a surfaceCreated that follows can tell whether this
                // release will quit the looper.
                ScanPreview.this.surfaceActive = false;
                if (ScanPreview.this.handler != null) {
                    ScanPreview.this.handler.post(new Runnable() {
                        public void run() {
                            ScanPreview.this.releaseCamera();
                            // Shutting down lets tasks already submitted finish; their results are
                            // dropped because releaseCamera has set stopped.
                            ScanPreview.this.decodePool.shutdown();
                            synchronized (ScanPreview.this) {
                                // The looper is quit only if no new surface appeared meanwhile;
                                // otherwise the new surface's posted open still needs this thread.
                                if (!ScanPreview.this.surfaceActive) {
                                    ScanPreview.this.handler.getLooper().quit();
                                    ScanPreview.this.handler = null;
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Holds the view only weakly, so messages still queued do not keep a discarded view alive;
     * they are logged and ignored.
     */
    private static class ScanHandler extends Handler {

        private final WeakReference<ScanPreview> previewRef;

        ScanHandler(ScanPreview preview) {
            this.previewRef = new WeakReference(preview);
        }

        public void handleMessage(Message message) {
            ScanPreview preview = this.previewRef.get();
            if (preview == null) {
                SL.w("ScanPreview", "scanhandler can't get preview reference");
            } else {
                // Message code 1 is the decode result sent from the decode pool. A callback
                // returning true stops scanning; false, a missing result or no callback requests
                // the next frame.
                if (message.what == 1) {
                    DecodeMsg msg = (DecodeMsg) message.obj;
                    boolean result = false;
                    if ((msg != null) && (msg.result != null)) {
                        if (preview.callback != null) result = preview.callback.ondecode(msg.result.result, msg.matBitmap, msg.previewBitmap);
                    }
                    if (result) {
                        preview.stopShotPreview();
                    } else {
                        preview.requestPreviewFrame();
                    }
                }
            }
        }
    }

    private void startAutoFocus() {
        DL.i("ScanPreview", "AutoFocus start");
        // Called from the focus timer thread, the handler thread and onAutoFocus; the flag skips a
        // call while a focus is running.
        if (this.autoFocusing) {
            return;
        }
        try {
            lastAutoFocusTime = new Date();
            autoFocusing = true;
            // With no camera, as after release, this throws, and the catch resets the flag so a
            // later call can try again.
            camera.autoFocus(this);
        } catch (Exception e) {
            autoFocusing = false;
        }
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        try {
            // Set first so decode tasks still running see it and drop their results instead of
            // posting them.
            stopped = true;
            if (resultHandler != null) {
                // Clears queued decode results so the callback is not invoked after release.
                resultHandler.removeMessages(1);
                resultHandler.removeCallbacksAndMessages(null);
                resultHandler = null;
            }
            if (focusPool != null) {
                // The focus timer is stopped before the camera is released, so no tick reaches a
                // released camera.
                focusPool.shutdownNow();
                focusPool = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            autoFocusing = false;
        } catch (Exception ex) {
            SL.e("ScanPreview", "CameraView.close", ex);
        }
    }

    /**
     * 开始扫描
     */
    public void startShotPreview() {
        // Only allows frames to be decoded again; the camera preview itself keeps running whether
        // or not stopped is set.
        stopped = false;
        requestPreviewFrame();
    }

    /**
     * 停止扫描
     */
    public void stopShotPreview() {
        // Frames still arriving are dropped in onPreviewFrame and no new one is requested, which
        // ends the loop until startShotPreview.
        stopped = true;
    }

    /**
     * A one-shot callback delivers a single frame, so scanning continues only while each frame
     * leads to another call here; usually just one frame is in flight.
     */
    private void requestPreviewFrame() {
        try {
            if ((!this.stopped) && (this.camera != null)) {
                this.camera.setOneShotPreviewCallback(this);
            }
        } catch (Exception ex) {
            SL.w("ScanPreview", "previewFrame error", ex);
        }
    }

    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding, e.g. 275 px at density 2.75 gives 100 dp.
        return (int) (px / density + 0.5F);
    }

    private void removeSurfaceView() {
        if ((getContext() instanceof Activity)) {
            Activity activity = (Activity) getContext();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Detaching the SurfaceView destroys its surface, which triggers surfaceDestroyed and the
        // camera release.
        removeView(surfaceView);
        surfaceView = null;
    }

    /**
     * 关闭相机
     */
    public void closeCamera() {
        // Sets surfaceView to null through removeSurfaceView, which lets a later openCamera add a
        // fresh view.
        if ((surfaceView != null) && (surfaceView.getParent() != null)) {
            removeSurfaceView();
        }
    }

    /**
     * 开启相机
     */
    public void openCamera() {
        // Does nothing while a SurfaceView exists, so repeated calls never add a second preview.
        if (surfaceView == null) addSurfaceView();
    }

    /**
     * If the view exists but is detached, a new SurfaceView is added in its place.
     */
    public void toggle() {
        if ((surfaceView != null) && (surfaceView.getParent() != null)) {
            removeSurfaceView();
        } else {
            addSurfaceView();
        }
    }

    public IDecoder getDecoder() {
        return decoder;
    }

    /**
     * Read by decode tasks on pool threads for each frame, so a new decoder takes effect from the
     * next decoded frame.
     */
    public void setDecoder(IDecoder decoder) {
        this.decoder = decoder;
    }

    public void setNeedPicture(boolean enable) {
        this.needPicture = enable;
    }

    public void setNeedPreviewPic(boolean enable) {
        this.needPreviewPic = enable;
    }

    /**
     * Passed to YuvImage.compressToJpeg, which accepts 0 to 100; used only when needPreviewPic is
     * set.
     */
    public void setPreviewPicQuality(int quality) {
        this.previewPicQuality = quality;
    }

    public void setCallback(ScanPreviewCallback callback) {
        this.callback = callback;
    }

    /**
     * Applied in configureParameters, so a change only takes effect when the next surface opens
     * the camera.
     */
    public void setDisplayOrientation(int mDisplayOrientation) {
        this.displayOrientation = mDisplayOrientation;
    }

    public void setEnableFocusArea(boolean isEnable) {
        this.enableFocusArea = isEnable;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Arguments are in dp and stored in pixels relative to this view; decodeCell scales them into
     * preview-frame pixels.
     */
    public void setCaptureArea(int left, int top, int width, int height) {
        this.captureLeft = dip2px(getContext(), left);
        this.captureTop = dip2px(getContext(), top);
        this.captureWidth = dip2px(getContext(), width);
        this.captureHeight = dip2px(getContext(), height);
    }

    /**
     * 设置量取区域大小
     */
    public void setCaptureAreaPx(int left, int top, int width, int height) {
        this.captureLeft = left;
        this.captureTop = top;
        this.captureWidth = width;
        this.captureHeight = height;
    }

    public void setCaptureHeight(int captureHeight) {
        // Converted from dp like setCaptureArea; the other capture fields are kept.
        this.captureHeight = dip2px(this.getContext(), captureHeight);
    }

    /**
     * 扫描上边距，单位dp
     */
    public void setCaptureTopOffset(int topOffset) {
        this.captureTop = dip2px(this.getContext(), topOffset);
    }

    public void setAutofocusInterval(int interval) {
        this.autofocusInterval = interval;
    }

    public Camera getCamera() {
        return this.camera;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Date current = new Date();
        DL.i("ScanPreview", "onAutoFocus success:"
                + success + "  use time:"
                + (current.getTime() - lastAutoFocusTime.getTime()));
        // Cleared first so the retry below, or the next timer tick, is not blocked by the guard; a
        // failed focus is retried at once, a successful one waits for the timer.
        autoFocusing = false;
        if (!success) {
            startAutoFocus();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        Date current = new Date();
        DL.i("ScanPreview", "onPreviewFrame, from last frame use:"
                + (current.getTime() - lastFrameTime.getTime()));
        // Kept only to log the gap between frames.
        lastFrameTime = current;

        // Dropped without a new request, so nothing more is decoded until startShotPreview.
        if (this.stopped) {
            return;
        }

        // With no callback there is nothing to report, but the next frame is still requested so
        // scanning resumes once a callback is set.
        if (this.callback == null) {
            this.requestPreviewFrame();
            return;
        }

        // Decoding runs on the pool, leaving the camera callback thread free; data and camera are
        // captured for the task.
        this.decodePool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeResult result = decodeCell(camera, data, captureLeft, captureTop, captureWidth, captureHeight);
                    // Checked after the slow decode, so a result that arrives after
                    // stopShotPreview or release is discarded.
                    if (stopped) {
                        return;
                    }
                    if (enableShowMat) showMat = result.souceMat;

                    if (result.result == null) {
                        requestPreviewFrame();
                        return;
                    }
                    DecodeMsg msg = new DecodeMsg();
                    msg.result = result;
                    if (needPicture) {
                        // Converts the decoder's source Mat to an RGB_565 bitmap; with no Mat,
                        // matBitmap stays null.
                        if (result.souceMat != null) {
                            Bitmap bitmap = Bitmap.createBitmap(result.souceMat.width(),
                                    result.souceMat.height(), Bitmap.Config.RGB_565);
                            Utils.matToBitmap(result.souceMat, bitmap);
                            msg.matBitmap = bitmap;
                        }
                    }
                    if (needPreviewPic) {
                        // The full frame, not just the capture area, is compressed to JPEG in the
                        // camera's preview format and then decoded back into a bitmap.
                        Camera.Parameters parameters = camera.getParameters();
                        int width = parameters.getPreviewSize().width;
                        int height = parameters.getPreviewSize().height;
                        YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        yuv.compressToJpeg(new Rect(0, 0, width, height), previewPicQuality, out);
                        byte[] bytes = out.toByteArray();
                        msg.previewBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    Message resultMsg = resultHandler.obtainMessage();
                    resultMsg.obj = msg;
                    resultMsg.what = 1;
                    resultHandler.sendMessage(resultMsg);
                } catch (Exception ex) {
                    requestPreviewFrame();
                }
            }
        });
    }

    /**
     * Carries one decode result and its optional bitmaps from a pool thread to ScanHandler; each
     * bitmap is null when its flag is off.
     */
    private static class DecodeMsg {
        DecodeResult result;
        Bitmap matBitmap;
        Bitmap previewBitmap;
    }

    DecodeResult decodeCell(Camera camera, byte[] data, int left, int top, int width, int height) {
        try {
            Date current = new Date();
            if (previewSize == null) {
                previewSize = camera.getParameters().getPreviewSize();
            }
            // The frame is landscape and shown rotated, so view widths scale by preview height
            // over view width and view heights by preview width over view height. For a 1080x1920
            // view, a 1280x720 preview and capture 0,0,1080,270, this gives 0,0,720,180.
            int leftRealPix = left * previewSize.height / getWidth();
            int topRealPix = top * previewSize.width / getHeight();
            int widthRealPix = width * previewSize.height / getWidth();
            int heightRealPix = height * previewSize.width / getHeight();
            data = rotateYuv(data, previewSize.width, previewSize.height, leftRealPix, topRealPix, widthRealPix, heightRealPix);
            DecodeResult result = decoder.decode(data, widthRealPix, heightRealPix);
            SL.w("ScanPreview", "decodeCell total use time:"
                    + (new Date().getTime() - current.getTime()));
            return result;
        } catch (Exception ex) {
            SL.e("ScanPreview", "decodeCell error", ex);
            // Any exception, including an index beyond the frame in rotateYuv, yields a new empty
            // DecodeResult instead of being thrown.
            return new DecodeResult();
        }

    }

    /**
     * 裁剪并旋转亮度数据（仅Y分量）
     */
    private static byte[] rotateYuv(byte[] original, int oriWidth, int oriHeight, int left, int top, int width, int height) {
        // Reads only the luma bytes that start the frame. Output row x, column y comes from source
        // row oriHeight - left - y - 1, column top + x. With a 1280x720 frame and a 720x180 crop
        // at 0,0, output 0,0 reads row 719, column 0. It needs left + width at most oriHeight and
        // top + height at most oriWidth.
        byte[] bytesResult = new byte[width * height];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                bytesResult[x * width + y] = original[(oriHeight - left - y - 1) * oriWidth + top + x];
            }
        }
        return bytesResult;
    }

    private Rect getFocusRect() {
        // Offsets are taken from the screen centre; the horizontal one is mirrored, measured from
        // the crop's right edge toward the centre.
        int top = (captureTop - this.displayMetrics.heightPixels / 2);
        int left = (this.displayMetrics.widthPixels / 2 - (captureLeft + captureWidth));
        int bottom = top + captureHeight;
        int right = left + captureWidth;
        // Scaling by 2000 over the full dimension maps the centre to 0 and the edges to about plus
        // or minus 1000. Screen 1080x1920 with the default strip gives -1000, -1000, -718, 1000.
        int top2 = top * 2000 / this.displayMetrics.heightPixels;
        int left2 = left * 2000 / this.displayMetrics.widthPixels;
        int bottom2 = bottom * 2000 / this.displayMetrics.heightPixels;
        int right2 = right * 2000 / this.displayMetrics.widthPixels;
        // Rect takes left, top, right, bottom, so the vertical screen values become the rect's
        // left and right and the horizontal ones its top and bottom; each side is clamped to the
        // range -1000 to 1000.
        Rect focusRect = new Rect(
                Math.max(top2, -1000), Math.max(left2, -1000),
                Math.min(bottom2, 1000), Math.min(right2, 1000));
        DL.d("ScanPreview", "focus rect, " + focusRect);
        return focusRect;
    }

}
