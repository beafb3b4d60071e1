/*
 * An image view on which taps place numbered circles, up to pointSize of them, drawn in tap order.
 * The click listener is stored rather than given to View, and is called only on the tap that
 * brings the count to the limit, after which the caller can read the points as percentages of the
 * view size. Touch handling, drawing and reset all share the one points list.
 */
package com.ixvoro.android.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class VerifyImageView extends AppCompatImageView {
    /** 监听类 */
    private View.OnClickListener clickListener;
    /** 画笔 */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 半径 */
    private int circleRadius = 36;
    /** 点容器 */
    private ArrayList<VerifyPoint> points = new ArrayList<>();
    /** 点数 */
    private int pointSize = 5;
    /** 点颜色 */
    private int circleColor = getResources().getColor(R.color.colorPrimary);

    public VerifyImageView(Context context) {
        this(context, null);
    }

    public VerifyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Text size equals the circle radius so the 1-based index fits inside each circle.
        paint.setTextSize(circleRadius);
        paint.setTextAlign(Paint.Align.CENTER);

        setClickable(true);//设置可点
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** 设置点数 */
    public void setPointSize(int pointSize) {
        this.pointSize = pointSize;
    }

    /** 获取点的比例(0~100) */
    public List<VerifyPoint> getPoints() {
        // Converts pixel centers into percentages of the current view size, e.g. x 100 in a
        // 400-wide view gives 25.0; the returned copies have no hit rectangle set.
        List<VerifyPoint> result = new ArrayList<>();
        for (VerifyPoint point : points) {
            VerifyPoint newPoint = new VerifyPoint();
            newPoint.centerX = point.centerX / getWidth() * 100F;
            newPoint.centerY = point.centerY / getHeight() * 100F;
            result.add(newPoint);
        }
        return result;
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        // Keeps the listener here instead of registering it with View, so ordinary clicks never
        // reach it; only dispatchTouchEvent invokes it.
        this.clickListener = clickListener;
    }

    /** 重置点位置 */
    public void reset() {
        points.clear();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP while below the limit is consumed here; every other event, and every
        // event once the limit is reached, goes to default handling.
        if (event.getAction() == MotionEvent.ACTION_UP && points.size() < pointSize) {
            float x = event.getX();
            float y = event.getY();
            VerifyPoint point = new VerifyPoint();
            point.setPoint(x, y, circleRadius);

            // A tap inside an existing point's square (radius on each side) is not added, e.g.
            // with radius 36 a circle at (100,100) covers 64..136, so a tap at (130,130) is
            // ignored.
            boolean contains = false;
            for (VerifyPoint item : points) {
                if (item.contains(x, y)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                points.add(point);
                invalidate();
            }
            // Further ups fall through once the limit is met, so the listener fires on the tap
            // that reaches pointSize and again only after reset.
            if (points.size() >= pointSize && clickListener != null) {
                clickListener.onClick(this);
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = points.size();
        for (int i = 0; i < size; i++) {
            VerifyPoint point = points.get(i);
            float centerX = point.centerX;
            float centerY = point.centerY;
            paint.setColor(circleColor);
            canvas.drawCircle(centerX, centerY, circleRadius, paint);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Offset from the circle center to the text baseline so the digit's vertical middle
            // sits on the center.
            float baseline = (metrics.bottom - metrics.top) / 2F - metrics.bottom;
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), centerX, centerY + baseline, paint);
        }
    }
}
