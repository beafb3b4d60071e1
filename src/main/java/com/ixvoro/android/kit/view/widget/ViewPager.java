/*
 * Extends the support ViewPager with two switches: a fixed animation choice for
 * setCurrentItem(int) and a flag that turns off swiping.
 */
package com.ixvoro.android.kit.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    /**
     * Null keeps the parent's default animation for setCurrentItem(int); true or false forces that
     * choice.
     */
    private Boolean smoothScroll;
    private boolean scrollable = true;

    public ViewPager(@NonNull Context context) {
        super(context);
    }

    public ViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmoothScroll(Boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public void setCurrentItem(int item) {
        if (smoothScroll == null) {
            super.setCurrentItem(item);
        } else {
            setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When scrolling is off, touches are neither intercepted nor handled, so swipes do nothing
        // while setCurrentItem still changes pages.
        return scrollable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollable && super.onTouchEvent(event);
    }
}
