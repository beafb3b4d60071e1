package com.bratator.courier.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages of the call screen slide over each other, the one leaving fading out.
 */
public class MainPageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		if (position <= -1 || position >= 1) {
			page.setAlpha(0);
		} else {
			page.setAlpha(1 - Math.abs(position));
			page.setTranslationX(0);
		}
	}
}
