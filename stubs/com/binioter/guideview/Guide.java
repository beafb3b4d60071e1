/*
 * Stand-in for guideview (com.binioter.guideview, not served by any registry): a dimmed overlay on
 * the activity with a rounded hole around the target view and the components placed beside it;
 * a tap anywhere dismisses it.
 */
package com.binioter.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Guide {

    private final GuideBuilder config;
    private MaskView mask;
    private ViewGroup parent;

    Guide(GuideBuilder config) {
        this.config = config;
    }

    public void show(Activity activity) {
        if (mask != null) return;
        parent = (ViewGroup) activity.getWindow().getDecorView();
        mask = new MaskView(activity);
        RectF target = targetRect();
        mask.target = target;
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component c : config.components) {
            View v = c.getView(inflater);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mask.addView(v, lp);
            mask.placements.put(v, c);
        }
        // Any tap on the mask dismisses the guide, because this stub has none of the library's
        // auto-dismiss or outside-touch settings.
        mask.setOnClickListener(v -> dismiss());
        parent.addView(mask, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (config.listener != null) config.listener.onShown();
    }

    public void dismiss() {
        if (mask == null) return;
        parent.removeView(mask);
        mask = null;
        if (config.listener != null) config.listener.onDismiss();
    }

    private RectF targetRect() {
        View t = config.targetView;
        if (t == null) return new RectF();
        int[] loc = new int[2];
        t.getLocationInWindow(loc);
        int p = config.highTargetPadding;
        return new RectF(loc[0] - p, loc[1] - p, loc[0] + t.getWidth() + p, loc[1] + t.getHeight() + p);
    }

    private final class MaskView extends FrameLayout {
        final java.util.Map<View, Component> placements = new java.util.HashMap<>();
        RectF target = new RectF();
        private final Paint dim = new Paint();
        private final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(Color.argb(config.alpha, 0, 0, 0));
            hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                Component c = placements.get(v);
                int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
                float x, y;
                switch (c == null ? Component.ANCHOR_OVER : c.getAnchor()) {
                    case Component.ANCHOR_LEFT: x = target.left - w; y = alignY(c, h); break;
                    case Component.ANCHOR_TOP: x = alignX(c, w); y = target.top - h; break;
                    case Component.ANCHOR_RIGHT: x = target.right; y = alignY(c, h); break;
                    case Component.ANCHOR_BOTTOM: x = alignX(c, w); y = target.bottom; break;
                    default: x = target.left; y = target.top; break;
                }
                if (c != null) {
                    x += c.getXOffset();
                    y += c.getYOffset();
                }
                v.layout((int) x, (int) y, (int) x + w, (int) y + h);
            }
        }

        private float alignX(Component c, int w) {
            if (c.getFitPosition() == Component.FIT_START) return target.left;
            if (c.getFitPosition() == Component.FIT_END) return target.right - w;
            return target.centerX() - w / 2f;
        }

        private float alignY(Component c, int h) {
            if (c.getFitPosition() == Component.FIT_START) return target.top;
            if (c.getFitPosition() == Component.FIT_END) return target.bottom - h;
            return target.centerY() - h / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
            canvas.drawRoundRect(target, config.highTargetCorner, config.highTargetCorner, hole);
        }
    }
}
