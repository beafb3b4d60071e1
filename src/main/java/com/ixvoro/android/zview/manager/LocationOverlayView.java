/*
 * Draws rotated, rounded outline rectangles over a camera preview, one per string key, and
 * animates a rectangle from its previous position when its key is updated. updateLocations scales
 * a Location to the view size and wraps it in an AnimatableRect. On the UI thread it stores the
 * rect in mRectSet and may start an AnimatorSet, which it keeps in mRectAnimationSet. drawLocation
 * paints every stored rect that is not yet expired, and onDraw keeps scheduling redraws so that
 * animations advance and stale rects disappear.
 */
package com.ixvoro.android.zview.manager;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ixvoro.android.zview.camera.OverlayView;
import com.ixvoro.android.zview.core.Location;

import java.util.HashMap;
import java.util.Map;

public final class LocationOverlayView extends OverlayView {

    /**
     * Milliseconds a rect stays visible after it is created. Older rects are skipped when drawing
     * but stay in mRectSet until their key is updated again.
     */
    private static final long DEFAULT_LOCATION_VALID_TIME = 300;// 位置信息过期时间

    /**
     * Created lazily by getLocationPaint. Setting it to null through setLocationPaint makes the
     * next draw build the default paint again.
     */
    private Paint mLocationPaint = null;

    private final Map<String, AnimatableRect> mRectSet = new HashMap<>();

    private boolean mAnimationEnabled = true;

    /**
     * Running animation per key, so that a new update for the same key can cancel the previous
     * animation before starting its own.
     */
    private final Map<String, android.animation.AnimatorSet> mRectAnimationSet = new HashMap<>();

    private final int mPrimaryColor;

    private final float mRectRoundRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

    public LocationOverlayView(Context context) {
        this(context, null);
    }

    public LocationOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedValue typedValue = new TypedValue();
        final int[] attribute = new int[]{com.ixvoro.android.zview.camera.R.attr.colorPrimary};
        final TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        mPrimaryColor = array.getColor(0, Color.GREEN);
        array.recycle();

        // drawLocation is handed to the OverlayView base as the routine that paints this overlay's
        // content.
        setDrawer(this::drawLocation);
    }

    private void drawLocation(Canvas canvas) {
        final Paint paint = getLocationPaint();
        // A rect counts as expired once it is more than 300 ms old. For example, at now = 10000 a
        // rect stamped 9650 is skipped.
        final long expireTimestamp = System.currentTimeMillis() - DEFAULT_LOCATION_VALID_TIME;
        for (String key : mRectSet.keySet()) {
            final AnimatableRect rect = mRectSet.get(key);
            if (rect == null) {
                mRectSet.remove(key);
                continue;
            }

            if (rect.getTimestamp() < expireTimestamp) {
                continue;
            }
            canvas.save();
            // Rotating the canvas around the rect's center lets an axis-aligned round rect show
            // the rotated box. Restoring afterwards keeps the rotation from affecting later rects.
            canvas.rotate(rect.getDegree(), rect.getCenterX(), rect.getCenterY());
            canvas.drawRoundRect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom(), mRectRoundRadius, mRectRoundRadius, paint);
            canvas.restore();
        }
    }

    /**
     * Get 'Location' paint
     */
    private Paint getLocationPaint() {
        Paint paint = mLocationPaint;
        if (paint != null) {
            return paint;
        }

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mPrimaryColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mLocationPaint = paint;
        return paint;
    }

    public boolean isAnimationEnabled() {
        return mAnimationEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 1000 / 60 is integer division, so a redraw is requested about every 16 ms while the view
        // draws. This drives the animated values and hides expired rects even when no new update
        // arrives.
        postInvalidateDelayed(1000 / 60);
    }

    public void setAnimationEnabled(boolean enabled) {
        mAnimationEnabled = enabled;
    }

    public void setLocationPaint(Paint locationPaint) {
        mLocationPaint = locationPaint;
    }

    public void updateLocations(final String key, final Location rawLocation) {
        // Scaling happens on the calling thread. Only the map and animator changes are posted, so
        // both maps are touched on the UI thread that also draws.
        final Location location = Location.resizeBound(rawLocation, getWidth(), getHeight());
        final AnimatableRect rect = new AnimatableRect(location.getCenter().getX(), location.getCenter().getY(), location.getSize().getWidth(), location.getSize().getHeight(), location.getDegree());
        post(() -> {
            final AnimatableRect oldRect = mRectSet.get(key);
            mRectSet.put(key, rect);

            // The first update for a key has no old rect and simply appears. Later updates store
            // the new rect at once and animate its properties from the old values, so it is drawn
            // while they change.
            if (mAnimationEnabled && oldRect != null) {
                final Animator oldAnimation = mRectAnimationSet.get(key);
                if (oldAnimation != null) {
                    oldAnimation.cancel();
                }
                final float deltaDegree = rect.getDegree() - oldRect.getDegree();
                ObjectAnimator centerX = ObjectAnimator.ofFloat(rect, "centerX", oldRect.getCenterX(), rect.getCenterX());
                ObjectAnimator centerY = ObjectAnimator.ofFloat(rect, "centerY", oldRect.getCenterY(), rect.getCenterY());
                ObjectAnimator width = ObjectAnimator.ofFloat(rect, "width", oldRect.getWidth(), rect.getWidth());
                ObjectAnimator height = ObjectAnimator.ofFloat(rect, "height", oldRect.getHeight(), rect.getHeight());
                // A box turned by 180 degrees looks the same, so a jump of more than 90 degrees
                // starts from the old angle shifted by 180 and takes the short way. For example,
                // old 170 and new 10 give delta -160, so the angle runs from -10 to 10.
                ObjectAnimator degree = deltaDegree > 90 ? ObjectAnimator.ofFloat(rect, "degree", oldRect.getDegree() + 180, rect.getDegree()) : (deltaDegree < -90 ? ObjectAnimator.ofFloat(rect, "degree", oldRect.getDegree() - 180, rect.getDegree()) : ObjectAnimator.ofFloat(rect, "degree", oldRect.getDegree(), rect.getDegree()));
                android.animation.AnimatorSet animatorSet = new android.animation.AnimatorSet();
                animatorSet.playTogether(centerX, centerY, width, height, degree);
                animatorSet.setInterpolator(new android.view.animation.DecelerateInterpolator());
                animatorSet.setDuration(160).start();
                mRectAnimationSet.put(key, animatorSet);
            }
            invalidate();
        });
    }

    /**
     * ObjectAnimator finds the setters through the property names "centerX", "centerY", "width",
     * "height" and "degree", so renaming those setters stops the animations.
     */
    public static class AnimatableRect {
        private final long timestamp;

        private float centerX, centerY, width, height, degree;

        /**
         * The timestamp used for expiry is fixed here and is not changed by animation. The degree
         * is mapped with (degree + 360) % 360 % 180, so -30 becomes 150 and 200 becomes 20.
         * setDegree stores values unchanged, which lets an animation pass through angles such as
         * -10.
         */
        public AnimatableRect(float centerX, float centerY, float width, float height, float degree) {
            timestamp = System.currentTimeMillis();
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
            // Normalize the angle into [0, 180)
            this.degree = (degree + 360) % 360 % 180;
        }

        public float getBottom() {
            return this.centerY + height / 2;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getDegree() {
            return degree;
        }

        public float getHeight() {
            return height;
        }
        public float getLeft() {
            return this.centerX - width / 2;
        }

        public float getRight() {
            return this.centerX + width / 2;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public float getTop() {
            return this.centerY - height / 2;

        }

        public float getWidth() {
            return width;
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public void setDegree(float degree) {
            this.degree = degree;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setWidth(float width) {
            this.width = width;
        }
    }
}
