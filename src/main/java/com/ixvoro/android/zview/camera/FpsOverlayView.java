/*
 * Counts camera frames and analysis results over a sliding one-second window and draws both counts
 * as text on a translucent box at the top-left. onFrame and onAnalysis may come from any thread:
 * they timestamp the event, drop entries outside the window and request a redraw with
 * postInvalidate. onDraw trims again against the current time before counting.
 */
package com.ixvoro.android.zview.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * 显示相机帧率与分析帧率 (最近一秒内的帧数)
 */
public class FpsOverlayView extends View {
    /**
     * The number of events within this window is read as frames per second.
     */
    private static final long WINDOW_MILLIS = 1000;

    /**
     * Uptime timestamps in milliseconds, oldest first.
     */
    private final ArrayDeque<Long> mFrames = new ArrayDeque<>();
    private final ArrayDeque<Long> mAnalyses = new ArrayDeque<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackground = new Paint();

    public FpsOverlayView(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // The 0x88 alpha makes the black backdrop roughly half transparent.
        mBackground.setColor(0x88000000);
    }

    /**
     * Clears both windows and redraws, so both counts show 0.
     */
    public synchronized void reset() {
        mFrames.clear();
        mAnalyses.clear();
        postInvalidate();
    }

    public void onFrame() {
        add(mFrames);
    }

    public void onAnalysis() {
        add(mAnalyses);
    }

    private synchronized void add(ArrayDeque<Long> queue) {
        // uptimeMillis is monotonic, so a change to the wall clock cannot skew the window.
        long now = SystemClock.uptimeMillis();
        queue.addLast(now);
        trim(queue, now);
        postInvalidate();
    }

    private static void trim(ArrayDeque<Long> queue, long now) {
        // Only entries strictly older than the window are dropped: at now 5000, 3990 goes while
        // 4000 and 4500 stay, counting 2.
        while (!queue.isEmpty() && now - queue.peekFirst() > WINDOW_MILLIS) {
            queue.pollFirst();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int camera;
        int analysis;
        // Locks on this, like add and reset, so neither queue changes while it is counted.
        synchronized (this) {
            long now = SystemClock.uptimeMillis();
            trim(mFrames, now);
            trim(mAnalyses, now);
            camera = mFrames.size();
            analysis = mAnalyses.size();
        }
        String text = String.format(Locale.US, "camera %d fps / analysis %d fps", camera, analysis);
        // Padding is half the text size: at 36 px that gives pad 18, a box 72 px tall and the text
        // baseline at 54.
        float pad = mPaint.getTextSize() / 2;
        canvas.drawRect(0, 0, mPaint.measureText(text) + pad * 2, mPaint.getTextSize() + pad * 2, mBackground);
        canvas.drawText(text, pad, pad + mPaint.getTextSize(), mPaint);
    }
}
