/*
 * A View whose drawing is handed to a pluggable Drawer; CameraView sizes such views to the
 * analysis region. requestRedraw can be called from any thread.
 */
package com.ixvoro.android.zview.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.ixvoro.android.zview.core.ZLog;

public class OverlayView extends View {
    private static final String TAG = "OverlayView";
    private Drawer mDrawer;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawer(Drawer drawer) {
        mDrawer = drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawer != null) {
            try {
                // A Drawer exception is logged so one faulty drawer doesn't break the draw pass.
                mDrawer.onDraw(canvas);
            } catch (Exception e) {
                ZLog.e(TAG, "onDraw error", e);
            }
        }
    }

    public void requestRedraw() {
        // invalidate() must run on the UI thread, so other threads use postInvalidate(), which
        // queues the redraw there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public interface Drawer {
        void onDraw(Canvas canvas);
    }
}
