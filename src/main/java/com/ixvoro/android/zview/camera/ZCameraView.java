package com.ixvoro.android.zview.camera;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

/**
 * Camera view contract. Regions and overlays use this view's coordinates. Open calls take effect
 * asynchronously and may wait until the view is attached.
 */
public interface ZCameraView {
    Context getContext();
    /**
     * 设置分析区域（视图坐标系）
     *
     * @param left   监督区域在Camera预览区域的Left位置
     * @param top    监督区域在Camera预览区域的Top位置
     * @param width  监督区域的宽度
     * @param height 监督区域的高度
     * @param unit   长度单位
     */
    void setAnalysisRegion(int left, int top, int width, int height, int unit);

    /**
     * 设置图片分析器
     *
     * @param imageAnalyzer 分析器
     */
    void setImageAnalyzer(ImageAnalyzer imageAnalyzer);

    /**
     * 默认打开后摄像头
     *
     * @param owner 生命周期所有者
     */
    void openCamera(LifecycleOwner owner);

    /**
     * 根据CameraID（摄像头列表中的索引），打开摄像头；<br/>
     * 若CameraID超出列表范围，则尝试打开后摄像头
     *
     * @param owner    生命周期所有者
     * @param cameraId CameraID
     */
    void openCamera(LifecycleOwner owner, int cameraId);

    /**
     * 根据标识，打开前/后摄像头
     *
     * @param owner      生命周期所有者
     * @param lensFacing 0为后摄像头，其他为前摄像头
     */
    void openCameraByLensFacing(LifecycleOwner owner, int lensFacing);

    /**
     * 关闭镜头
     */
    void closeCamera();

    /**
     * 设置FPS显示是否启用
     * @param fpsEnabled 是否启用
     */
    void setFpsEnabled(boolean fpsEnabled);

    /**
     * 获取FPS显示的启用状态
     */
    boolean isFpsEnabled();

    /**
     * 添加监控区域范围的自定义OverlayView
     * @param overlayView 自定义控件
     */
    void addAnalysisRegionOverlayView(OverlayView overlayView);

    /**
     * 移除监控区域范围的自定义OverlayView
     * @param overlayView 自定义控件
     */
    void removeAnalysisRegionCustomOverlayView(OverlayView overlayView);
}
