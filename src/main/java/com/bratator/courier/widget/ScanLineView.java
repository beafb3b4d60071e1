/*
 * Draws a scanner frame: four thick L-shaped corner marks and a thin, gradient-shaded line across
 * the full width. The line either moves down 5 px per frame and wraps back to the top, or stays at
 * a fixed fraction of the height set by setOffsetTopPercent. onSizeChanged must run before onDraw,
 * because it builds the corner segments and stores the width and height that the line position
 * depends on. All colors come from one base color plus three copies of it with lower alpha.
 */
package com.bratator.courier.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.bratator.courier.R;

public class ScanLineView extends View {
    /**
     * Delay in milliseconds between animation frames, roughly 60 frames per second.
     */
    private static final long CUSTOME_ANIMATION_DELAY = 16;

    private int mColor;
    /**
     * 扫描线两端透明色
     */
    private int lineColorClear;
    /**
     * 扫描线靠近两端透明色颜色
     */
    private int lineColorFaint;
    /**
     * 扫描线靠近中央颜色
     */
    private int lineColorSoft;

    private boolean lineShaderVisible = true;
    /**
     * 扫描线位置百分比
     */
    private float offsetTop;

    /**
     * Current y of the moving line in pixels, advanced by invalidateLineShader on each animated
     * draw.
     */
    private int laserLinePosition = 0;
    /**
     * 是否动画显示
     */
    private boolean isLineAnimate = true;

    private DisplayMetrics mMetrics;
    private int mWidth;
    private int mHeight;
    private float[] mLines;
    private RectF lineRectF;
    private Shader mLineShader;

    public ScanLineView(Context context) {
        this(context, null);
    }

    public ScanLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMetrics = context.getResources().getDisplayMetrics();
        mColor = context.getResources().getColor(R.color.colorPrimary);
        // These keep the base RGB at alpha 0x00, 0x2A and 0x7F, so the gradient fades from clear
        // ends to a solid centre.
        lineColorClear = Color.argb(0x00, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        lineColorFaint = Color.argb(0x2A, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        lineColorSoft = Color.argb(0x7F, Color.red(mColor), Color.green(mColor), Color.blue(mColor));


    }

    /**
     * 扫描线是否动画
     */
    public void setLineAnimate(boolean lineAnimate) {
        isLineAnimate = lineAnimate;
    }

    /**
     * With EXACTLY the given size is used, and AT_MOST caps the default at the limit (default
     * 1080, limit 800 gives 800). UNSPECIFIED keeps the default.
     */
    private int getSize(int defaultSize, int measureSpec) {
        int size = defaultSize;
        int mode = MeasureSpec.getMode(measureSpec);
        int measureDimen = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                size = measureDimen;
                break;
            case MeasureSpec.AT_MOST:
                size = Math.min(defaultSize, measureDimen);
                break;
        }
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSize(mMetrics.widthPixels, widthMeasureSpec);
        // The default height is half the screen width, for example 540 px on a screen 1080 px
        // wide.
        int height = getSize(mMetrics.widthPixels / 2, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float dpToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        float offset = dpToPx(20);
        // Every four values are x0, y0, x1, y1 of one segment. Each corner gets one horizontal and
        // one vertical segment, each 20 dp long.
        mLines = new float[]{
                //left corners
                0, 0, offset, 0,
                0, 0, 0, offset,
                0, mHeight - offset, 0, mHeight,
                0, mHeight - 1, offset, mHeight - 1,
                //right corners
                mWidth - offset, 0, mWidth, 0,
                mWidth, 0, mWidth, offset,
                mWidth, mHeight - offset, mWidth, mHeight,
                mWidth - offset, mHeight - 1, mWidth, mHeight - 1,};
    }

    private void invalidateLineShader() {
        if (isLineAnimate) {
            // Once the position passes the height it restarts at 0. With height 300 the sequence
            // runs 295, 300, then 305, which resets to 0.
            laserLinePosition += 5;
            if (laserLinePosition > mHeight) {
                laserLinePosition = 0;
            }
            // The rect is 1 px tall, and the gradient spans it from left to right. With null
            // positions, the seven colors are spaced evenly.
            lineRectF = new RectF(0, laserLinePosition + 0, mWidth, laserLinePosition + 1);
            mLineShader = new LinearGradient(lineRectF.left, lineRectF.top, lineRectF.right, lineRectF.bottom, new
                    int[]{
                    lineColorClear, lineColorFaint, lineColorSoft, mColor, lineColorSoft, lineColorFaint,
                    lineColorClear
            }, null, Shader.TileMode.REPEAT);
        } else {

            // Centres the fixed line at offsetTop of the height. For example, 0.5 with height 400
            // gives 199.5 to 200.5. Until a percentage is set, offsetTop is 0, so the line sits at
            // the top.
            lineRectF = new RectF(0, mHeight * offsetTop - 0.5f, mWidth, mHeight * offsetTop + 0.5f);
            mLineShader = new LinearGradient(lineRectF.left, lineRectF.top, lineRectF.right, lineRectF.bottom, new
                    int[]{
                    lineColorClear, lineColorFaint, lineColorSoft, mColor, lineColorSoft, lineColorFaint,
                    lineColorClear
            }, null, Shader.TileMode.REPEAT);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The corner marks use a 5 dp stroke in the solid base color.
        Paint p = new Paint();
        p.setColor(mColor);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(dpToPx(5));
        canvas.drawLines(mLines, p);
        if (lineShaderVisible) {
            p.setStrokeWidth(dpToPx(1.5f));
            // The shader is rebuilt before each draw, and in animated mode this call is also what
            // moves the line.
            invalidateLineShader();
            p.setShader(mLineShader);
            canvas.drawOval(lineRectF, p);
            if (isLineAnimate) {
                // Only animated mode schedules the next frame, which keeps the loop running. The
                // fixed line is redrawn only when something else invalidates the view.
                postInvalidateDelayed(CUSTOME_ANIMATION_DELAY, 0, 0, mWidth, mHeight);
            }
        }

        super.onDraw(canvas);
    }

    public void setVisible(boolean visible) {
        // Hiding uses GONE, so the view also gives up its layout space.
        setVisibility(visible ? VISIBLE : View.GONE);
    }

    /**
     * Takes a color resource id, not a color value, and derives the three alpha variants from it
     * again.
     */
    public void setLineColor(int colorResId) {
        mColor = getContext().getResources().getColor(colorResId);
        lineColorClear = Color.argb(0x00, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        lineColorFaint = Color.argb(0x2A, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
        lineColorSoft = Color.argb(0x7F, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
    }

    /**
     * 设置动画扫描线是否可见
     */
    public void setAnimateLineVisible(boolean visible) {
        this.lineShaderVisible = visible;
    }

    /**
     * 设置固定扫描线的位置
     *
     */
    public void setOffsetTopPercent(float offsetTopPercent) {
        // Clamps the value to the range 0 to 1, so 1.3 becomes 1 and -0.2 becomes 0.
        offsetTopPercent = offsetTopPercent > 1 ? 1 : offsetTopPercent;
        offsetTopPercent = offsetTopPercent < 0 ? 0 : offsetTopPercent;
        this.offsetTop = offsetTopPercent;
    }
}
