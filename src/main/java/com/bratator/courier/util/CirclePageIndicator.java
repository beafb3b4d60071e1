/*
 * Draws one dot per ViewPager page, centred in the view, with the current page's dot dark and the
 * rest light. It registers itself as the pager's page-change listener, updates mCurrentPage on
 * selection and redraws. It forwards every page event to an optional outer listener set through
 * setOnPageChangeListener. setViewPager has to be called before setCurrentItem.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4 dp radius converted to pixels; density 2 gives 8 px.
		mRadius = 4 * context.getResources().getDisplayMetrics().density;
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(Color.LTGRAY);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(Color.DKGRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing until a pager with an adapter is bound, and nothing when it has no pages.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// Dot centres are three radii apart and the row is centred. For example, width 300, radius
		// 8 and 3 pages give step 24 and start (300-48)/2=126, so the centres are 126, 150 and
		// 174.
		float step = mRadius * 3;
		float start = (getWidth() - step * (count - 1)) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(start + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPageFill);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again is ignored, so this view is not added as its listener
		// twice.
		if (mViewPager == view) {
			return;
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Throws unless setViewPager has been called first.
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The pager's selection drives the filled dot; the outer listener is told after the redraw
		// has been requested.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
