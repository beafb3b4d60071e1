/*
 * Pages are plain Views. instantiateItem gets one from the abstract onCreateView, adds it to the
 * container and returns it as the page key; isViewFromObject matches by identity, and destroyItem
 * removes that same view. onCreateView must return a view that has no parent yet.
 */
package com.ixvoro.android.kit.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * 自定义PagerAdapter抽象类，自带instantiate和destroy方法。
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View v = onCreateView(container, position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public abstract View onCreateView(@NonNull ViewGroup container, int position);
}
