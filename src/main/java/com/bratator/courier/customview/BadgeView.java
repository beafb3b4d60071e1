/*
 * Builds a pill-shaped white-on-red text badge. When it is given a target, the target moves into a
 * new FrameLayout at the same spot in its parent, and the badge is pinned to the container's top
 * end corner. The badge starts hidden; show makes it visible and may run an animation, and hide
 * makes it gone.
 */
package com.bratator.courier.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * A red count badge at the top right corner of a target view: the target is wrapped in a
 * FrameLayout that holds the target and this badge.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // dip converts density-independent pixels to pixels; at density 2, 5 dp becomes 10 px of
        // side padding.
        int pad = dip(5);
        setPadding(pad, 0, pad, 0);
        setGravity(Gravity.CENTER);
        float r = dip(8);
        // RoundRectShape takes eight radii, an x and a y for each of the four corners; all eight
        // at 8 dp give evenly rounded ends.
        float[] radii = new float[8];
        Arrays.fill(radii, r);
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(Color.parseColor("#CCFF0000"));
        setBackground(background);
        setVisibility(View.GONE);
        if (target != null) {
            applyTo(target);
        }
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        // A target with no ViewGroup parent, such as one not yet attached, is left as it is, and
        // the badge joins no layout.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        FrameLayout container = new FrameLayout(getContext());
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        group.removeView(target);
        // The container takes the target's index and layout params, so it sits in the same place
        // under the same size rules.
        group.addView(container, index, lp);
        // The id moves to the container so that lookups and layout rules naming it find the
        // wrapper; the target gets NO_ID so that two views never share the id.
        container.setId(target.getId());
        target.setId(View.NO_ID);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        container.addView(this, badgeLp);
        group.invalidate();
    }

    public void show(Animation anim) {
        setVisibility(View.VISIBLE);
        if (anim != null) {
            startAnimation(anim);
        }
    }

    public void hide(boolean animate) {
        setVisibility(View.GONE);
    }

    private int dip(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
