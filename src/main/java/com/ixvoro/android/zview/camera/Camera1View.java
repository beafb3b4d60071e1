/*
 * Camera1View drives the legacy android.hardware.Camera API inside a FrameLayout, with a
 * SurfaceView child showing the preview and overlay views stacked above it. Opening, configuring
 * and closing the camera run on a HandlerThread created by openCamera, triggered by lifecycle
 * events of the owner, while surface callbacks and ON_START/ON_STOP start and stop the preview.
 * Preview frames arrive in one reused buffer, are wrapped as ImageData with the display rotation
 * and an optional crop location, and are handed to the ImageAnalyzer. mCameraLock guards the
 * camera and the previewing flag across the handler thread, the main thread and camera callbacks.
 * A preview starts only once the camera is open and a surface holder exists, and configCamera
 * always runs before startPreview.
 */
package com.ixvoro.android.zview.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.ixvoro.android.zview.core.Location;
import com.ixvoro.android.zview.core.Size;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public final class Camera1View extends FrameLayout implements ZCameraView {

    private static final String TAG = "Camera1View";

    /**
     * Guards mCamera, mCameraId and mPreviewing; open, close, config, start, stop, capture,
     * autofocus and the buffer return in the preview callback all take it.
     */
    private final Object mCameraLock = new Object();

    private SurfaceView mPreview;

    /**
     * -1 means no camera is open; closeCameraInternal resets it to this value.
     */
    private int mCameraId = -1;
    /**
     * Set by the surface callbacks and cleared when that surface is destroyed; startPreview does
     * nothing while it is null.
     */
    private SurfaceHolder mSurfaceHolder;
    private boolean mPreviewing = false;
    private boolean mCameraFpsEnabled = false;
    private FpsOverlayView mFpsOverlayView;
    /**
     * Set only when configCamera has to fall back to FOCUS_MODE_AUTO, which needs repeated manual
     * autoFocus calls.
     */
    private boolean mNeedAutoFocus = false;
    /**
     * Stops a new autoFocus call from starting while the previous one has not reported back.
     */
    private boolean mAutoFocusing = false;

    /**
     * Overlays sized to the analysis region; each one is laid out again whenever the region
     * changes.
     */
    private final Set<OverlayView> mOverlayViewSet = new HashSet<>();
    private ImageAnalyzer mImageAnalyzer;
    private Rect mAnalysisRegion;
    /**
     * Cached crop rectangle in preview-image coordinates; set to null on measure and on a region
     * change so it is rebuilt for the current view size.
     */
    private Location mCropLocation;
    private Camera mCamera;
    /**
     * The single buffer queued to the camera; it is reused while the preview size and format keep
     * the same byte length.
     */
    private byte[] mPreviewBuffer;
    /**
     * Set while a frame is being analyzed, so frames that arrive in the meantime are dropped.
     */
    private boolean mConsuming = false;
    /**
     * Handler on the background camera thread; created lazily by openCamera and set back to null
     * on ON_DESTROY.
     */
    private Handler mCameraHandler;

    /**
     * Message code for the repeating autofocus; the intervals are in milliseconds, 5000 after a
     * successful focus and 1000 after a failed one.
     */
    private static final int MSG_AUTO_FOCUS = 100;
    private static final int DEFAULT_AUTO_FOCUS_LONG_INTERVAL = 5000;
    private static final int DEFAULT_AUTO_FOCUS_SHORT_INTERVAL = 1000;

    public Camera1View(Context context) {
        this(context, null);
    }

    public Camera1View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Camera1View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An Android view needs an id for the framework to save and restore its state, so one is
        // generated when the layout gave none.
        if (getId() == View.NO_ID) {
            setId(generateViewId());
        }
        init(context);
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ZLog.v(TAG, "surfaceCreated");
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Preview size and display orientation are derived from the current view size, so a
            // running preview is stopped, reconfigured and restarted on every surface change.
            ZLog.v(TAG, "surfaceChanged " + width + "x" + height);
            mSurfaceHolder = holder;
            if (isCameraOpened()) {
                stopPreview();
                configCamera();
                startPreview();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ZLog.v(TAG, "surfaceDestroyed");
            // The holder is cleared only if it is the one currently stored, so a stale destroy
            // callback cannot wipe a newer surface.
            if (mSurfaceHolder == holder) {
                mSurfaceHolder = null;
                if (mPreviewing) {
                    stopPreview();
                }
            }
        }
    };

    /**
     * The preview is inserted at child index 0 so every overlay draws above it. addViewInLayout
     * adds it without requesting a layout during construction. It stays invisible until
     * openCameraInternal makes it visible.
     */
    private void init(Context context) {
        mPreview = new SurfaceView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addViewInLayout(mPreview, 0, layoutParams);
        mPreview.setVisibility(View.INVISIBLE);
        mPreview.getHolder().addCallback(mSurfaceHolderCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any new measurement can change the view size that the cached crop was computed from.
        mCropLocation = null;
    }

    @Override
    public void setImageAnalyzer(ImageAnalyzer imageAnalyzer) {
        mImageAnalyzer = imageAnalyzer;
    }

    @Override
    public void setAnalysisRegion(int left, int top, int width, int height, int unit) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int leftPx = (int) TypedValue.applyDimension(unit, left, displayMetrics);
        int topPx = (int) TypedValue.applyDimension(unit, top, displayMetrics);
        int widthPx = width > 0 ? (int) TypedValue.applyDimension(unit, width, displayMetrics) : displayMetrics.widthPixels;
        int heightPx = height > 0 ? (int) TypedValue.applyDimension(unit, height, displayMetrics) : displayMetrics.heightPixels;
        int rightPx = leftPx + widthPx;
        int bottomPx = heightPx + topPx;
        mAnalysisRegion = new Rect(leftPx, topPx, rightPx, bottomPx);
        mCropLocation = null;
        // Existing region overlays get new size and margins from the updated rectangle.
        for (OverlayView view : mOverlayViewSet) {
            setAnalysisRegionLayoutParams((FrameLayout.LayoutParams) view.getLayoutParams());
            view.requestLayout();
        }
    }

    /**
     * Works in view coordinates and undoes the display rotation before scaling to the preview
     * image. Rotation 90 gives targetRotation 270, and rotation 0 gives 360 % 360 = 0. The result
     * is cached in mCropLocation until a measure or region change clears it.
     */
    private Location getCropLocation(Rect cropRect, Camera.Size imageSize, int rotationDegree) {
        if (mCropLocation == null) {
            int targetRotation = 360 - rotationDegree;
            targetRotation = targetRotation % 360;
            Location location = new Location(cropRect, new Size(getWidth(), getHeight()));
            Location nullRotateLocation = Location.rotateBound(location, targetRotation);
            mCropLocation = Location.resizeBound(nullRotateLocation, imageSize.width, imageSize.height);
        }
        return mCropLocation;
    }

    @Override
    public void openCamera(LifecycleOwner owner) {
        // Lens facing 0 selects the first back-facing camera.
        openCamera(owner, getCameraIdByLensFacing(0));
    }

    @Override
    public void openCamera(LifecycleOwner owner, int cameraId) {
        // The camera thread is created once and reused by later calls until ON_DESTROY quits it.
        if (mCameraHandler == null) {
            HandlerThread handlerThread = new HandlerThread("Camera1View-HandleThread");
            handlerThread.start();
            mCameraHandler = new Handler(handlerThread.getLooper());
        }
        // Each call registers another observer. An observer added after ON_CREATE still has the
        // missed events replayed to it by the lifecycle registry, so opening late still works.
        owner.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            public void onCreate() {
                ZLog.v(TAG, "onCreate");
                if (!CameraUtils.checkCameraPermission(getContext())) {
                    ZLog.w(TAG, "Camera permission is not granted");
                    return;
                }
                if (isCameraOpened()) {
                    return;
                }
                ZLog.v(TAG, "openCamera start");
                // Opening runs on the camera thread. Config and start follow at once only if a
                // surface already exists; otherwise surfaceChanged does them once the surface
                // arrives.
                mCameraHandler.post(() -> {
                    openCameraInternal(cameraId);
                    ZLog.v(TAG, "openCamera finished");
                    if (mSurfaceHolder != null) {
                        ZLog.v(TAG, "start preview after openCamera");
                        configCamera();
                        startPreview();
                    }
                });
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onStart() {
                ZLog.d(TAG, "onStart");
                // Start and stop run on the thread that delivers lifecycle events and rely on
                // startPreview and stopPreview being no-ops when the camera is not ready.
                startPreview();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onResume() {
                ZLog.d(TAG, "onResume");
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onStop() {
                ZLog.d(TAG, "onStop");
                stopPreview();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                ZLog.d(TAG, "onDestroy");
                // After closing, pending work is dropped and the looper is quit. Setting the
                // handler to null lets the next openCamera build a fresh thread.
                mCameraHandler.post(() -> {
                    if (Camera1View.this.isCameraOpened()) {
                        closeCameraInternal();
                    }
                    Camera1View.this.mCameraHandler.removeCallbacksAndMessages(null);
                    Camera1View.this.mCameraHandler.getLooper().quit();
                    Camera1View.this.mCameraHandler = null;
                });
            }
        });
    }

    @Override
    public void openCameraByLensFacing(LifecycleOwner owner, int lensFacing) {
        openCamera(owner, getCameraIdByLensFacing(lensFacing));
    }

    // lensFacing: 0 = back, 1 = front
    private static int getCameraIdByLensFacing(int lensFacing) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int itr = 0; itr < numberOfCameras; ++itr) {
            Camera.getCameraInfo(itr, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && lensFacing == 0) {
                return itr;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && lensFacing == 1) {
                return itr;
            }
        }
        return 0;
    }

    private void openCameraInternal(int cameraId) {
        // Reopening the same id is a no-op, while a different id closes the current camera first
        // because only one camera is held at a time.
        if (this.isCameraOpened()) {
            if (mCameraId == cameraId) {
                ZLog.w(TAG, "camera is already opened");
                return;
            } else {
                closeCameraInternal();
            }
        }
        // A negative id means the first back-facing camera; if there is none, nothing is opened.
        if (cameraId < 0) {
            final int numberOfCameras = Camera.getNumberOfCameras();
            final Camera.CameraInfo info = new Camera.CameraInfo();
            int id = -1;
            for (int itr = 0; itr < numberOfCameras; ++itr) {
                Camera.getCameraInfo(itr, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = itr;
                    break;
                }
            }
            if (id < 0) {
                ZLog.e(TAG, "open camera failed, facing back camera is not found");
                return;
            }
            cameraId = id;
        }
        Camera camera = null;
        // This method runs on the camera thread, so the visibility change is posted to the UI
        // thread.
        post(() -> mPreview.setVisibility(View.VISIBLE));
        synchronized (mCameraLock) {
            try {
                // If Camera.open throws, mCamera is not set and isCameraOpened stays false.
                camera = Camera.open(cameraId);
                mCameraId = cameraId;
                mCamera = camera;
            } catch (Exception e) {
                ZLog.e(TAG, "open camera failed", e);
            }
        }
    }

    @Override
    public void closeCamera() {
        if (!CameraUtils.checkCameraPermission(getContext())) {
            ZLog.w(TAG, "Camera permission is not granted");
            return;
        }
        if (!isCameraOpened()) {
            return;
        }
        // Stop and close are queued on the camera thread so they run in order after any pending
        // open or config.
        mCameraHandler.post(() -> {
            stopPreview();
            closeCameraInternal();
        });
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Reads under the lock because mCamera is written on the camera thread and read from the main
     * thread.
     */
    public boolean isCameraOpened() {
        synchronized (mCameraLock) {
            return mCamera != null;
        }
    }

    private void closeCameraInternal() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                // Releasing frees the hardware for other users; mCamera and mCameraId are reset
                // even if it was already null.
                mCamera.release();
            }
            mCamera = null;
            mCameraId = -1;
        }
        post(() -> mPreview.setVisibility(View.INVISIBLE));
    }

    private void configCamera() {
        // Four independent steps run here, each in its own try, so a failure in one (preview size,
        // buffer, orientation, focus mode) does not skip the rest.
        synchronized (mCameraLock) {
            if (mCamera == null) {
                ZLog.e(TAG, "setup camera failed, camera is not opened");
                return;
            }

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // The preview size comes from the view size, and the picture size is set to the
                // same dimensions.
                Size previewSize = CameraUtils.findBestSize(mCamera, new Size(getWidth(), getHeight()));
                parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                parameters.setPictureSize(previewSize.getWidth(), previewSize.getHeight());
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                ZLog.e(TAG, "setup camera preview size failed:", e);
            }

            try {
                final Camera.Parameters parameters = mCamera.getParameters();
                final Camera.Size previewSize = parameters.getPreviewSize();
                final int previewFormat = parameters.getPreviewFormat();
                final int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
                // The byte count comes from the negotiated size and format. For example, 640x480
                // in NV21 at 12 bits per pixel gives 640 * 480 * 12 / 8 = 460800 bytes.
                int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
                if (mPreviewBuffer == null || mPreviewBuffer.length != bufferSize) {
                    mPreviewBuffer = new byte[bufferSize];
                }
                // Only one buffer is queued, so the camera delivers the next frame only after the
                // callback hands this one back.
                mCamera.addCallbackBuffer(mPreviewBuffer);
                mCamera.setPreviewCallbackWithBuffer(previewCallback);
            } catch (Exception e) {
                ZLog.e(TAG, "setup camera preview buffer failed:", e);
            }

            try {
                int degree = getCameraRotationDegree();
                mCamera.setDisplayOrientation(degree);
            } catch (Exception e) {
                ZLog.e(TAG, "setup camera display orientation failed:", e);
            }

            try {
                // Preference order is continuous picture, then continuous video, then auto. Only
                // auto turns on the manual autofocus loop; if none is supported the focus mode is
                // left as it was.
                mNeedAutoFocus = false;
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> focusModeList = parameters.getSupportedFocusModes();
                if (focusModeList != null) {
                    if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        mNeedAutoFocus = true;
                    }
                }
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                ZLog.e(TAG, "setup camera focus mode failed:", e);
            }
        }
    }

    /**
     * Requires that no preview is running, the camera is open and a surface exists. mPreviewing
     * becomes true only after startPreview succeeds, and autofocus is kicked off when the focus
     * mode needs it.
     */
    public void startPreview() {
        synchronized (mCameraLock) {
            if (mPreviewing) {
                ZLog.v(TAG, "startPreview canceled, camera is already previewing");
                return;
            }
            if (mCamera == null) {
                ZLog.v(TAG, "startPreview canceled, camera is not opened");
                return;
            }
            if (mSurfaceHolder == null) {
                ZLog.v(TAG, "startPreview canceled, surface is not prepared");
                return;
            }
            ZLog.v(TAG, "startPreview");
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
                mPreviewing = true;
                ZLog.v(TAG, "startPreview success");
                if (mNeedAutoFocus) {
                    startAutoFocus();
                }
            } catch (Exception e) {
                ZLog.e(TAG, "startPreview failed", e);
                mPreviewing = false;
            }
        }
    }

    public void stopPreview() {
        synchronized (mCameraLock) {
            // The flag is cleared before the camera null check so it stays false even when the
            // camera has already been closed.
            if (!mPreviewing) {
                ZLog.v(TAG, "stopPreview canceled, camera is not previewing");
                return;
            }
            mPreviewing = false;
            if (mCamera == null) {
                ZLog.v(TAG, "stopPreview canceled, camera is not opened");
                return;
            }
            ZLog.v(TAG, "stopPreview");
            try {
                mCamera.stopPreview();
                ZLog.v(TAG, "stopPreview success");
            } catch (Exception e) {
                ZLog.e(TAG, "stopPreview failed", e);
            }
        }
    }

    /**
     * With no camera, the listener still gets a result, null, on the main thread.
     */
    public void capture(CaptureListener listener) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                ContextCompat.getMainExecutor(getContext()).execute(() -> listener.onCaptureSuccess(null));
                return;
            }
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    } catch (Exception e) {
                        ZLog.e(TAG, "capture error", e);
                    } finally {
                        // The camera preview stops after takePicture, so the flag is forced false
                        // in finally to let startPreview restart it whether or not decoding
                        // worked.
                        synchronized (mCameraLock) {
                            mPreviewing = false;
                            startPreview();
                        }
                    }
                    if (bitmap != null) {
                        // The decoded JPEG is tagged with the current display rotation degree; a
                        // null result means decoding failed or threw.
                        ImageData imageData = ImageData.fromBitmap(bitmap, getCameraRotationDegree());
                        ContextCompat.getMainExecutor(getContext()).execute(() -> listener.onCaptureSuccess(imageData));
                    } else {
                        ContextCompat.getMainExecutor(getContext()).execute(() -> listener.onCaptureSuccess(null));
                    }
                }
            });
        }
    }

    /**
     * Runs only while open, previewing, in auto focus mode and not already focusing. Any pending
     * MSG_AUTO_FOCUS is removed so only one loop runs. The completion callback schedules the next
     * pass on mHandler, 5000 ms after success and 1000 ms after failure.
     */
    private void startAutoFocus() {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            if (!mPreviewing) {
                return;
            }
            if (!mNeedAutoFocus) {
                return;
            }
            if (mAutoFocusing) {
                return;
            }
            mHandler.removeMessages(MSG_AUTO_FOCUS);
            try {
                ZLog.v(TAG, "autoFocus start");
                mAutoFocusing = true;
                mCamera.cancelAutoFocus();
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
                mCamera.autoFocus((success, camera) -> {
                    mAutoFocusing = false;
                    ZLog.v(TAG, "autoFocus finished: " + success);
                    mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, success ? DEFAULT_AUTO_FOCUS_LONG_INTERVAL : DEFAULT_AUTO_FOCUS_SHORT_INTERVAL);
                });
            } catch (Exception e) {
                // Clearing the flag on failure lets the next scheduled or explicit call try again.
                mAutoFocusing = false;
                ZLog.e(TAG, "autoFocus failed", e);
            }
        }
    }

    /**
     * Maps display rotation to the camera degree: 0 gives 90, 90 gives 0, 180 gives 270 and 270
     * gives 180. Any other value keeps 90.
     */
    private int getCameraRotationDegree() {
        int degree = 90;
        int rotation = getDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * Runs on the main looper; each autofocus tick is moved to CameraUtils.CAMERA_EXECUTOR so the
     * camera calls do not run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_FOCUS:
                    CameraUtils.CAMERA_EXECUTOR.execute(() -> startAutoFocus());
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Every exit after the FPS count, early returns included, passes through finally, which queues
     * the buffer back to the camera if it is still open.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            ZLog.v(TAG, "analysis start");
            if (mCameraFpsEnabled && mFpsOverlayView != null) {
                mFpsOverlayView.onFrame();
            }
            try {
                if (data == null) {
                    return;
                }
                if (mConsuming) {
                    return;
                }
                mConsuming = true;
                if (mImageAnalyzer == null) {
                    return;
                }
                int rotationDegree = getCameraRotationDegree();
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size imageSize = parameters.getPreviewSize();
                int format = ImageData.parseFormatFromImageFormat(parameters.getPreviewFormat());
                // The camera's preview format is translated to the ImageData format and combined
                // with the preview size and rotation for the YUV wrapper.
                ImageData imageData = ImageData.fromYuvBytes(data, format, imageSize.width, imageSize.height, rotationDegree);
                if (mAnalysisRegion != null) {
                    Location cropLocation = getCropLocation(mAnalysisRegion, imageSize, rotationDegree);
                    imageData.setCropLocation(cropLocation);
                }
                // The analyzer's return value decides who owns the image: if it reports the image
                // as consumed it is counted for FPS and kept, otherwise it is released here.
                boolean consumed = mImageAnalyzer.analysis(imageData);
                if (consumed) {
                    if (mCameraFpsEnabled && mFpsOverlayView != null) {
                        mFpsOverlayView.onAnalysis();
                    }
                } else {
                    imageData.release();
                }
            } catch (Exception e) {
                ZLog.e(TAG, "onPreviewFrame failed", e);
            } finally {
                synchronized (mCameraLock) {
                    if (mCamera != null) {
                        mCamera.addCallbackBuffer(data);
                    }
                }
                mConsuming = false;
                ZLog.v(TAG, "analysis stop");
            }
        }
    };

    @Override
    public void setFpsEnabled(boolean enable) {
        if (mCameraFpsEnabled != enable) {
            mCameraFpsEnabled = enable;
            if (enable) {
                addFpsOverlayView();
            }
        }
    }

    @Override
    public boolean isFpsEnabled() {
        return mCameraFpsEnabled;
    }

    private void addFpsOverlayView() {
        if (mFpsOverlayView == null) {
            mFpsOverlayView = new FpsOverlayView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Index -1 appends the overlay as the last, topmost child.
            addView(mFpsOverlayView, -1, layoutParams);
            mFpsOverlayView.reset();
        }
    }

    @Override
    public void addAnalysisRegionOverlayView(OverlayView view) {
        // With an FPS overlay present, the new view goes just below it at index childCount - 1 so
        // the FPS display stays on top; otherwise it is appended.
        int index = -1;
        if (mFpsOverlayView != null) {
            index = getChildCount() - 1;
        }
        FrameLayout.LayoutParams layoutParams = new LayoutParams(0, 0);
        setAnalysisRegionLayoutParams(layoutParams);
        addView(view, index, layoutParams);
        mOverlayViewSet.add(view);
    }

    @Override
    public void removeAnalysisRegionCustomOverlayView(OverlayView view) {
        mOverlayViewSet.remove(view);
        removeView(view);
    }

    /**
     * With a region, the view takes its width and height and is placed by left and top margins.
     * Without one it fills the whole view.
     */
    private void setAnalysisRegionLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (mAnalysisRegion != null) {
            layoutParams.width = mAnalysisRegion.width();
            layoutParams.height = mAnalysisRegion.height();
            layoutParams.setMargins(mAnalysisRegion.left, mAnalysisRegion.top, 0, 0);
        } else {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0, 0, 0);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Holds a crop Rect after the superclass state; both read constructors read it in the same
     * order writeToParcel writes it.
     */
    private static class ViewState extends BaseSavedState {

        final Rect cropRect;

        public ViewState(Parcelable superState, Rect cropRect) {
            super(superState);
            this.cropRect = cropRect;
        }

        public ViewState(Parcel source) {
            super(source);
            cropRect = source.readParcelable(Rect.class.getClassLoader());
        }

        public ViewState(Parcel source, ClassLoader loader) {
            super(source, loader);
            cropRect = source.readParcelable(Rect.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(cropRect, flags);
        }

        /**
         * As a ClassLoaderCreator, the loader-aware constructor is used when the framework
         * supplies a class loader.
         */
        public static final Creator<ViewState> CREATOR = new ClassLoaderCreator<ViewState>() {

            @Override
            public ViewState createFromParcel(Parcel source, ClassLoader loader) {
                return new ViewState(source, loader);
            }

            @Override
            public ViewState createFromParcel(Parcel source) {
                return new ViewState(source);
            }

            @Override
            public ViewState[] newArray(int size) {
                return new ViewState[size];
            }
        };

    }
}
