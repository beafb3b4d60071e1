/*
 * A FrameLayout that hosts a CameraX preview and binds three use cases to a lifecycle: preview,
 * frame analysis and still capture. An open request waits until the view is attached, then the
 * provider is fetched and bindCameraUseCase wires the use cases. Analysis frames run on one
 * background thread, are wrapped as ImageData, given a crop for the analysis region and handed to
 * the ImageAnalyzer. The analysis region is kept in view pixels; it also sizes the region overlay
 * views and picks the metering point. setFocusAndMetering schedules itself again after each focus
 * result. closeCamera unbinds and drops the executor, so the next open starts fresh.
 */
package com.ixvoro.android.zview.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.ixvoro.android.zview.core.PointF;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;

public final class CameraView extends FrameLayout implements ZCameraView {
    private static final String TAG = "CameraView";
    /**
     * Added at index 0 so every overlay sits above it; kept invisible until a bind succeeds.
     */
    private final PreviewView mPreviewView;
    private ProcessCameraProvider mCameraProvider;
    private ImageAnalyzer mImageAnalyzer;
    /**
     * Analysis region in this view's pixel coordinates. Null means no crop is attached to frames,
     * overlays fill the view and focus falls back to the preview centre. It is written on the main
     * thread and read on the analysis thread.
     */
    private Rect mAnalysisRegion;
    private ImageCapture mCapture;
    private Camera mCamera;
    private boolean mFocusOnTapEnabled = true;
    /**
     * Tap point in view coordinates; getFocusPoint prefers it over the region centre, and it is
     * cleared 5 s after the last tap.
     */
    private PointF mManualFocusPoint = null;
    /**
     * Holds an open request made while detached, because binding reads getDisplay(), which is null
     * until the view is attached; onAttachedToWindow consumes it once.
     */
    private Runnable openCameraRunnable = null;
    /**
     * Main-looper handler for the focus-point timeout and the focus re-arm loop, so both run on
     * the UI thread whatever thread triggers them.
     */
    private final Handler mDispatchHandler = new Handler(Looper.getMainLooper());
    private final Runnable mClearManualFocusRunnable = () -> mManualFocusPoint = null;
    /**
     * Created lazily on the first successful capture and released on detach.
     */
    private MediaActionSound mShutterSound;
    private boolean mCameraFpsEnabled = false;
    private FpsOverlayView mFpsOverlayView;
    /**
     * Overlays whose bounds follow the analysis region; setAnalysisRegion lays each of them out
     * again.
     */
    private final Set<OverlayView> mAnalysisRegionOverlayViewSet = new HashSet<>();

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views without an id take no part in saved-state dispatch, so one is generated when the
        // layout gave none.
        if (getId() == View.NO_ID) {
            setId(generateViewId());
        }
        mPreviewView = new PreviewView(context);
        mPreviewView.setId(generateViewId());
        // addViewInLayout adds the child without requesting another layout pass.
        addViewInLayout(mPreviewView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mPreviewView.setVisibility(View.INVISIBLE);
        // ACTION_UP becomes a click. Every other action (down, move and so on) moves the manual
        // focus point and restarts metering when tap focus is on, so dragging refocuses
        // continuously.
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return v.performClick();
            }
            if (mFocusOnTapEnabled) {
                setManualFocusPoint(event.getX(), event.getY());
                setFocusAndMetering();
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (openCameraRunnable != null) {
            // The field is cleared before posting so a later attach doesn't open the camera again;
            // posting runs the bind after the current message.
            Runnable _runnable = openCameraRunnable;
            openCameraRunnable = null;
            post(_runnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the sound player; capture creates a new one if the view is used again.
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
    }

    @Override
    public void setAnalysisRegion(int left, int top, int width, int height, int unit) {
        // Each value is converted from unit to pixels, and a width or height of 0 or less means
        // the full display width or height. Example: unit DIP, density 2, left 10, top 20, width
        // 100, height 0 gives Rect(20, 40, 220, 40 + heightPixels).
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int finalLeft = (int) TypedValue.applyDimension(unit, left, dm);
        int finalTop = (int) TypedValue.applyDimension(unit, top, dm);
        int finalWidth;
        if (width > 0) {
            finalWidth = (int) TypedValue.applyDimension(unit, width, dm);
        } else {
            finalWidth = dm.widthPixels;
        }
        int finalHeight;
        if (height > 0) {
            finalHeight = (int) TypedValue.applyDimension(unit, height, dm);
        } else {
            finalHeight = dm.heightPixels;
        }

        mAnalysisRegion = new Rect(finalLeft, finalTop, finalLeft + finalWidth,
                finalTop + finalHeight);
        // 同步布局变动
        for (OverlayView overlayView : mAnalysisRegionOverlayViewSet) {
            // Each overlay's existing params are rewritten in place, so they must be the
            // FrameLayout.LayoutParams that addAnalysisRegionOverlayView set.
            setAnalysisRegionLayoutParams((LayoutParams) overlayView.getLayoutParams());
            overlayView.requestLayout();
        }
        // A region change drops any tap point, so metering moves to the new region centre at once.
        clearManualFocusPoint();
        setFocusAndMetering();
    }

    @Override
    public void setImageAnalyzer(ImageAnalyzer imageAnalyzer) {
        mImageAnalyzer = imageAnalyzer;
    }

    @Override
    public void openCamera(LifecycleOwner owner) {
        // While detached, the request replaces any earlier pending one instead of queueing beside
        // it.
        if (isAttachedToWindow()) {
            post(() -> openCameraInternal(owner, CameraSelector.DEFAULT_BACK_CAMERA));
        } else {
            openCameraRunnable = () -> openCameraInternal(owner, CameraSelector.DEFAULT_BACK_CAMERA);
        }
    }

    @Override
    public void openCamera(LifecycleOwner owner, int cameraID) {
        // An index below the list size picks that entry. Otherwise the first camera whose
        // CameraInfoInternal reports LENS_FACING_BACK is picked, and if none does, the whole list
        // is returned for CameraX to choose from. With two cameras, cameraID 1 picks the second
        // and cameraID 5 falls back to the back lens.
        CameraFilter filter = new CameraFilter() {
            // 选择CameraId=cameraID的摄像头
            @NonNull
            @Override
            public List<CameraInfo> filter(@NonNull List<CameraInfo> cameraInfos) {
                // 如果cameraId小于列表元素数目，说明有足够摄像头供选择，直接根据索引取就行
                if (cameraID < cameraInfos.size()) {
                    return Collections.singletonList(cameraInfos.get(cameraID));
                }
                // 不然只能通过LensFacing，取后置摄像头
                for (CameraInfo cameraInfo : cameraInfos) {
                    // A camera whose lens-facing lookup throws is skipped, so one bad entry
                    // doesn't abort the filter.
                    try {
                        if (cameraInfo instanceof CameraInfoInternal) {
                            Integer lensFacing = ((CameraInfoInternal) cameraInfo).getLensFacing();
                            if (lensFacing != null && lensFacing == CameraSelector.LENS_FACING_BACK) {
                                return Collections.singletonList(cameraInfo);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                return cameraInfos;
            }
        };
        CameraSelector cameraSelector = new CameraSelector.Builder().addCameraFilter(filter).build();
        if (isAttachedToWindow()) {
            post(() -> openCameraInternal(owner, cameraSelector));
        } else {
            openCameraRunnable = () -> openCameraInternal(owner, cameraSelector);
        }
    }

    @Override
    public void openCameraByLensFacing(LifecycleOwner owner, int type) {
        // Only 0 selects the back lens; any other value, 1 or -1 alike, selects the front lens.
        int facing = CameraSelector.LENS_FACING_FRONT;
        // 0表示后摄像头
        if (type == 0) {
            facing = CameraSelector.LENS_FACING_BACK;
        }
        CameraSelector cameraSelector =
                new CameraSelector.Builder().requireLensFacing(facing).build();
        if (isAttachedToWindow()) {
            post(() -> openCameraInternal(owner, cameraSelector));
        } else {
            openCameraRunnable = () -> openCameraInternal(owner, cameraSelector);
        }
    }

    @Override
    public void closeCamera() {
        // Unbinding stops all three use cases, and shutting the executor down lets the next bind
        // create a new analysis thread.
        if (mCameraProvider != null) {
            mCameraProvider.unbindAll();
        }
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
        mCameraProvider = null;
        mPreviewView.setVisibility(View.INVISIBLE);
        // Cancels an open request still waiting for attachment.
        openCameraRunnable = null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * 是否开启点击聚焦（默认开启）
     * @param focusOnTapEnabled 是否开启聚焦
     */
    public void setFocusOnTapEnabled(boolean focusOnTapEnabled) {
        mFocusOnTapEnabled = focusOnTapEnabled;
    }

    /**
     * 设置手动聚焦点（自动识别的视频流中，在该点聚焦）
     * @param x 聚焦点x坐标
     * @param y 聚焦点y坐标
     */
    public void setManualFocusPoint(float x, float y) {
        // Coordinates are view pixels, the space PreviewView's MeteringPointFactory expects.
        // Removing the pending clear first restarts the 5000 ms timeout from the latest call
        // rather than the first.
        mManualFocusPoint = new PointF(x, y);
        // 默认在5秒后清除聚焦点
        mDispatchHandler.removeCallbacks(mClearManualFocusRunnable);
        mDispatchHandler.postDelayed(mClearManualFocusRunnable, 5000);
    }

    /**
     * 清除聚焦点
     */
    public void clearManualFocusPoint() {
        // The pending timeout stays scheduled and later just sets null again.
        mManualFocusPoint = null;
    }

    /**
     * A single thread analyses frames one at a time in arrival order; it is created on the first
     * bind, then shut down and nulled in closeCamera.
     */
    private ExecutorService analysisExecutor;

    private void openCameraInternal(LifecycleOwner owner, CameraSelector selector) {
        // The listener runs on the main executor, so binding and its getDisplay() call happen on
        // the UI thread. A failed get is logged and the bind is still attempted with the provider
        // the field holds; a bind failure is logged as well.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(getContext());
        cameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                ZLog.w(TAG, "get CameraProvider failed", e);
            }
            try {
                bindCameraUseCase(owner, mCameraProvider, selector);
            } catch (Exception e) {
                ZLog.w(TAG, "bind CameraProvider failed", e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    private void bindCameraUseCase(LifecycleOwner owner, ProcessCameraProvider cameraProvider,
                                   CameraSelector cameraSelector) {
        // One thread keeps frames analysed in arrival order. It is created when missing and reused
        // on later binds until the camera is closed.
        if (analysisExecutor == null)
        {
            // 后台分析线程
            analysisExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "CameraXAnalysis"));
        }
        // The display rotation becomes the target rotation of preview and capture, so their output
        // follows the current screen orientation.
        int rotate = getDisplay().getRotation();
        // 预览流，目标分辨率尽量接近1280*720
        Preview.Builder previewBuilder = new Preview.Builder()
                .setTargetResolution(new Size(720, 1280)).setTargetRotation(rotate);
        new Camera2Interop.Extender(previewBuilder);
        Preview preview = previewBuilder.build();
        // 分析专用图片流，目标分辨率为720p
        ImageAnalysis.Builder analysisBuilder =
                new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(new Size(720, 1280));
        new Camera2Interop.Extender(analysisBuilder);
        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped, so it
        // sees the newest frame rather than a backlog.
        ImageAnalysis imageAnalysis = analysisBuilder.build();
        // Per frame: count it for the FPS overlay, convert it to an I420 Mat, wrap it with the
        // frame's rotation, attach a crop for the analysis region, then pass it on. A true result
        // from analysis leaves the ImageData with the analyzer; false releases it here.
        imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
            ZLog.v(TAG, "analysis start");
            if (mCameraFpsEnabled && mFpsOverlayView != null) {
                mFpsOverlayView.onFrame();
            }
            if (mImageAnalyzer != null && mImageAnalyzer.available()) {
                try {
                    Mat mat = Utils.yuv420ImageToMat(imageProxy);
                    if (mat != null) {
                        int rotation = imageProxy.getImageInfo().getRotationDegrees();
                        ImageData image = ImageData.fromYuvMat(mat, ImageData.FORMAT_I420, rotation);
                        // 这里还要再自行对图片进行一次裁剪
                        if (mAnalysisRegion != null) {
                            // Raw buffer size, before any rotation is applied.
                            com.ixvoro.android.zview.core.Size imageSrcSize =
                                    new com.ixvoro.android.zview.core.Size(imageProxy.getWidth(), imageProxy.getHeight());
                            // The region is measured against this view's size, rotated by (360 -
                            // rotation) % 360 to undo the frame rotation (90 becomes 270, 0 stays
                            // 0), then scaled to the raw frame width and height.
                            com.ixvoro.android.zview.core.Location cropLocation =
                                    getCropLocation(mAnalysisRegion, imageSrcSize, rotation);
                            image.setCropLocation(cropLocation);
                        }
                        boolean isAnalysis = mImageAnalyzer.analysis(image);
                        if (isAnalysis) {
                            if (mCameraFpsEnabled && mFpsOverlayView != null) {
                                mFpsOverlayView.onAnalysis();
                            }
                        } else {
                            image.release();
                        }
                    }
                } catch (Throwable e) {
                    // Throwable is caught so a failing conversion or analyzer still reaches
                    // imageProxy.close().
                    ZLog.e(TAG, "analyser error", e);
                }
            }
            // CameraX delivers no further frames until each ImageProxy is closed, so this runs
            // whether or not analysis happened.
            imageProxy.close();
            ZLog.v(TAG, "analysis stop");
        });
        // 拍照专用
        mCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetRotation(rotate).build();
        // Clearing earlier bindings lets the same provider be bound again, as when switching
        // cameras.
        cameraProvider.unbindAll();  //取消之前的绑定
        // A viewport built from the preview's aspect ratio and the display rotation gives all
        // three use cases the same visible field, so their crop rects match what the preview
        // shows.
        ViewPort viewPort = new ViewPort.Builder(
                new Rational(mPreviewView.getWidth(), mPreviewView.getHeight()), getDisplay().getRotation()
        ).build();
        mCamera = cameraProvider.bindToLifecycle(owner, cameraSelector,
                new UseCaseGroup.Builder().addUseCase(preview)
                        .addUseCase(imageAnalysis).addUseCase(mCapture).setViewPort(viewPort).build()
        );
        // Reached only after bindToLifecycle returns; if binding throws, the preview stays hidden.
        mPreviewView.setVisibility(View.VISIBLE);
        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        // 在设置完Preview后，立马尝试进行聚焦
        clearManualFocusPoint();
        // Starts the focus loop at the region centre or the preview centre.
        setFocusAndMetering();
    }

    public void capture(CaptureListener listener) {
        capture(listener, null);
    }

    public void capture(CaptureListener listener, RectF cropBounds) {
        // Without a bound capture use case, the listener gets null at once.
        if (mCapture == null) {
            listener.onCaptureSuccess(null);
            return;
        }
        // Callbacks run on the main executor, so the listener is called on the UI thread; every
        // outcome ends in onCaptureSuccess, with null meaning failure.
        mCapture.takePicture(ContextCompat.getMainExecutor(getContext()),
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        Bitmap bitmap = null;
                        final int rotationDegrees = image.getImageInfo().getRotationDegrees();
                        try {
                            // For an in-memory capture, plane 0 holds the JPEG-encoded bytes that
                            // BitmapFactory decodes; rewind() makes the copy start at the
                            // beginning of the buffer.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.capacity()];
                            buffer.rewind();
                            buffer.get(bytes);
                            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                            if (cropBounds != null) {
                                // cropBounds是预览尺寸，这里将裁切区域映射到实际图片上
                                Matrix matrix = getMappingMatrix(mPreviewView, image);
                                // 映射矩阵是预览区域到实际区域的，我们需要实际到预览的矩阵
                                matrix.invert(matrix);
                                // realRect is cropBounds in image pixels; each edge is truncated
                                // to int before cropping.
                                RectF realRect = new RectF();
                                matrix.mapRect(realRect, cropBounds);
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap, (int) realRect.left,
                                        (int) realRect.top, (int) realRect.width(), (int) realRect.height());
                                // createBitmap can return the source itself when the crop covers
                                // all of it, so the original is recycled only when a separate copy
                                // was made.
                                if (bitmap != newBitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                        } catch (Exception e) {
                            ZLog.e(TAG, "capture error", e);
                        } finally {
                            // Closing in finally frees the capture buffer even when decoding or
                            // cropping throws.
                            image.close();
                        }
                        if (bitmap != null) {
                            // 播放快门音
                            if (mShutterSound == null) {
                                mShutterSound = new MediaActionSound();
                                mShutterSound.load(MediaActionSound.SHUTTER_CLICK);
                            }
                            // The shutter sound plays only when a bitmap was produced.
                            mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
                            // The pixels are not rotated here; the capture's rotation travels with
                            // the bitmap.
                            ImageData imageData = ImageData.fromBitmap(bitmap, rotationDegrees);
                            listener.onCaptureSuccess(imageData);
                        } else {
                            listener.onCaptureSuccess(null);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        // Capture errors are reported like decode failures, as a null result.
                        listener.onCaptureSuccess(null);
                    }
                });
    }

    /**
     * 开启自动对焦
     */
    private void setFocusAndMetering() {
        // With no bound camera there is nothing to meter; binding starts the loop once mCamera is
        // set.
        if (mCamera == null) {
            return;
        }
        // 取消重复聚焦的可能
        try {
            // Cancelling first makes the new action replace any running one rather than compete
            // with it.
            mCamera.getCameraControl().cancelFocusAndMetering();
        } catch (Exception e) {
            ZLog.w(TAG, "cancel focus error", e);
        }
        try {
            MeteringPoint focusPoint = getFocusPoint();
            // AF, AE and AWB all use the same point, and the action cancels itself after 5 s.
            FocusMeteringAction focusMeteringAction =
                    new FocusMeteringAction.Builder(focusPoint, FocusMeteringAction.FLAG_AF
                            | FocusMeteringAction.FLAG_AE | FocusMeteringAction.FLAG_AWB)
                            .setAutoCancelDuration(5, TimeUnit.SECONDS).build();
            // 开始对焦
            ListenableFuture<FocusMeteringResult> future =
                    mCamera.getCameraControl().startFocusAndMetering(focusMeteringAction);
            // Re-arms the loop: 2000 ms after a successful focus and 1000 ms after a failed one.
            // An exception from get ends this chain of retries.
            future.addListener(() -> {
                try {
                    FocusMeteringResult result = future.get();
                    long delay;
                    if (result.isFocusSuccessful()) {
                        delay = 2000;
                    } else {
                        delay = 1000;
                    }
                    mDispatchHandler.postDelayed(CameraView.this::setFocusAndMetering, delay);
                } catch (Exception ignore) {
                }
            }, ContextCompat.getMainExecutor(getContext()));
        } catch (Exception e) {
            ZLog.w(TAG, "set focus error", e);
        }
    }

    /**
     * 获取从外部坐标系和图片坐标系映射的矩阵
     *
     * @param previewView 预览View
     * @param image       图片对象
     * @return 外部坐标转换到图片坐标的矩阵
     */
    Matrix getMappingMatrix(PreviewView previewView, ImageProxy image) {
        // The source quad is the crop rect and the destination is the preview bounds, both
        // clockwise from the top-left; the destination is shifted by one vertex per 90° of
        // rotation.
        Rect cropRect = image.getCropRect();
        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        // A float array of the source vertices (crop rect) in clockwise order.
        final float[] source = {
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.top,
                cropRect.right,
                cropRect.bottom,
                cropRect.left,
                cropRect.bottom
        };

        // A float array of the destination vertices in clockwise order.
        final float[] destination = {
                0f,
                0f,
                previewView.getWidth(),
                0f,
                previewView.getWidth(),
                previewView.getHeight(),
                0f,
                previewView.getHeight()
        };

        // The destination vertexes need to be shifted based on rotation degrees. The
        // rotation degree represents the clockwise rotation needed to correct the image.

        // Each vertex is represented by 2 float numbers in the vertices array.
        int vertexSize = 2;
        // The destination needs to be shifted 1 vertex for every 90° rotation.
        int shiftOffset = rotationDegrees / 90 * vertexSize;
        // Example: rotationDegrees 90 gives shiftOffset 2, so destination[0..1] becomes (width, 0)
        // and the crop's top-left lands on the preview's top-right, a 90° clockwise turn. At 0 the
        // arrays stay aligned.
        final float[] tempArray = destination.clone();
        for (int toIndex = 0; toIndex < source.length; toIndex++) {
            int fromIndex = (toIndex + shiftOffset) % source.length;
            destination[toIndex] = tempArray[fromIndex];
        }
        Matrix matrix = new Matrix();
        // Four point pairs fix a full transform that maps image-crop coordinates onto preview
        // coordinates.
        matrix.setPolyToPoly(source, 0, destination, 0, 4);
        return matrix;
    }

    private MeteringPoint getFocusPoint() {
        // Priority is the tap point, then the analysis-region centre, then the preview centre. For
        // the last, >> 1 halves the size, so a 1080x1920 preview meters at (540, 960).
        MeteringPointFactory meteringPointFactory = mPreviewView.getMeteringPointFactory();
        if (mManualFocusPoint != null) {  // 如果存在手动聚焦点，就直接聚焦该点
            return meteringPointFactory.createPoint(mManualFocusPoint.getX(), mManualFocusPoint.getY());
        }
        // 自动聚焦就聚焦在监控区域中心
        if (mAnalysisRegion != null) {
            return meteringPointFactory.createPoint(mAnalysisRegion.centerX(), mAnalysisRegion.centerY());
        }
        // 否则聚焦PreviewView的中心坐标
        return meteringPointFactory.createPoint(mPreviewView.getWidth() >> 1, mPreviewView.getHeight() >> 1);
    }

    /**
     * 获取裁切的大小
     *
     * @param analysisRegion 分析区域（相对于预览View布局）
     * @param imageSrcSize   摄像头图片尺寸（相对于图片源）
     * @param rotation       旋转角度
     * @return 裁切的位置（相对于图片源）
     */
    private com.ixvoro.android.zview.core.Location getCropLocation(Rect analysisRegion,
            com.ixvoro.android.zview.core.Size imageSrcSize, int rotation) {
        // 获取预览界面中监听区域的(上下左右)位置
        com.ixvoro.android.zview.core.Location analysisLoc = new com.ixvoro.android.zview.core.Location(analysisRegion,
                new com.ixvoro.android.zview.core.Size(getWidth(), getHeight()));
        // 针对图片旋转，旋转区域位置
        analysisLoc = com.ixvoro.android.zview.core.Location.rotateBound(analysisLoc, (360 - rotation) % 360);
        // 按宽度和高度等比例缩放，由于图片预览区域的尺寸和摄像头取出图片的尺寸不同，因此要缩放
        return com.ixvoro.android.zview.core.Location.resizeBound(analysisLoc,
                imageSrcSize.getWidth(), imageSrcSize.getHeight());
    }

    @Override
    public void setFpsEnabled(boolean fpsEnabled) {
        // Only a change has any effect. Turning FPS on creates the overlay once; turning it off
        // keeps the view, and the analyzer stops calling it because it checks the flag.
        if (mCameraFpsEnabled != fpsEnabled) {
            mCameraFpsEnabled = fpsEnabled;
            // 只有开启FPS显示功能，我们才建立FpsOverlayView
            if (mCameraFpsEnabled) {
                addFpsOverlayView();
            }
        }
    }

    @Override
    public boolean isFpsEnabled() {
        return mCameraFpsEnabled;
    }

    private void addFpsOverlayView() {
        // Added with index -1, so it is appended after existing children and draws above them;
        // reset starts its counts afresh.
        if (mFpsOverlayView == null) {
            mFpsOverlayView = new FpsOverlayView(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(mFpsOverlayView, -1, layoutParams);
            mFpsOverlayView.reset();
        }
    }

    @Override
    public void addAnalysisRegionOverlayView(OverlayView overlayView) {
        // When the FPS overlay exists it is taken to be the last child, so inserting at
        // getChildCount() - 1 places the new overlay just beneath it; otherwise -1 appends.
        int index = -1;
        if (mFpsOverlayView != null) {
            index = getChildCount() - 1;
        }
        // The 0x0 size is a placeholder that is overwritten on the next line.
        LayoutParams layoutParams = new LayoutParams(0, 0);
        setAnalysisRegionLayoutParams(layoutParams);
        addView(overlayView, index, layoutParams);
        mAnalysisRegionOverlayViewSet.add(overlayView);
    }

    @Override
    public void removeAnalysisRegionCustomOverlayView(OverlayView overlayView) {
        // Leaving the set means later region changes no longer relayout this view.
        mAnalysisRegionOverlayViewSet.remove(overlayView);
        removeView(overlayView);
    }

    private void setAnalysisRegionLayoutParams(LayoutParams layoutParams) {
        // The top and left margins offset the child from the top-left, so the overlay covers
        // exactly the region in view pixels.
        if (mAnalysisRegion != null) {  // 如果设置了监控区域，就根据监控区域分配
            layoutParams.width = mAnalysisRegion.width();
            layoutParams.height = mAnalysisRegion.height();
            layoutParams.setMargins(mAnalysisRegion.left, mAnalysisRegion.top, 0, 0);
        } else {  // 不然就布满全屏
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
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
     * Saved-state holder that carries an optional crop Rect along with the superclass state.
     */
    private static class ViewState extends BaseSavedState {
        final Rect cropRect;

        public ViewState(Parcelable superState, Rect cropRect) {
            super(superState);
            this.cropRect = cropRect;
        }

        public ViewState(Parcel in) {
            super(in);
            // Reads follow writeToParcel's order: superclass state first, then the crop rect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.cropRect = in.readTypedObject(Rect.CREATOR);
            } else {
                if (in.readInt() != 0) {
                    this.cropRect = Rect.CREATOR.createFromParcel(in);
                } else {
                    this.cropRect = null;
                }
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // From API 23 the typed-object helpers encode null themselves; on older levels an int
            // flag, 1 or 0, comes before the Rect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                out.writeTypedObject(cropRect, flags);
            } else {
                if (cropRect != null) {
                    out.writeInt(1);
                    out.writeParcelable(cropRect, flags);
                } else {
                    out.writeInt(0);
                }
            }
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<ViewState> CREATOR = new Creator<ViewState>() {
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
