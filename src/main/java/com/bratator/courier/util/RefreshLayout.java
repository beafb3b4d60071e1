/*
 * The layout finds its first ListView child lazily, on first layout or first setLoading, and
 * becomes that list's scroll listener. Each scroll event checks canLoad. When the last row is
 * visible and the layout is neither refreshing nor already loading, it adds the footer, sets
 * isLoading and calls onLoad. The caller must call setLoading(false) when its page arrives, which
 * removes the footer and lets the next scroll trigger again.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-down refresh (SwipeRefreshLayout) plus load-more: when its ListView is scrolled to the last
 * row, it shows a footer and calls OnLoadListener.onLoad until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private ListView mListView;
	private View mFooterView;
	private OnLoadListener mOnLoadListener;
	private boolean isLoading = false;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView footer = new TextView(context);
		footer.setText("加载中…");
		footer.setGravity(Gravity.CENTER);
		// 12 dp converted to px: on a screen with density 3 the padding is 36 px on each side.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);
		mFooterView = footer;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Child views exist only after inflation, so the ListView is looked up here and not in the
		// constructor.
		if (mListView == null) {
			getListView();
		}
	}

	private void getListView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ListView) {
				mListView = (ListView) child;
				// This replaces any scroll listener the ListView already had.
				mListView.setOnScrollListener(this);
				return;
			}
		}
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		mOnLoadListener = loadListener;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
		if (mListView == null) {
			getListView();
		}
		if (mListView == null) {
			return;
		}
		if (isLoading) {
			if (mListView.getFooterViewsCount() == 0) {
				// The footer is added as not selectable. The count check keeps it from being added
				// twice when setLoading(true) repeats.
				mListView.addFooterView(mFooterView, null, false);
			}
		} else if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	private boolean canLoad() {
		return mOnLoadListener != null && !isLoading && !isRefreshing() && isBottom();
	}

	private boolean isBottom() {
		// Example: with 20 adapter rows, the list is at the bottom when position 19 is the last
		// visible one.
		return mListView != null && mListView.getAdapter() != null && mListView.getCount() > 0
				&& mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// only when the user scrolled the list (a short list that fits does not load more)
		if (firstVisibleItem > 0 && canLoad()) {
			// isLoading is set before onLoad, so scroll events while the request runs do not call
			// onLoad again.
			setLoading(true);
			mOnLoadListener.onLoad();
		}
	}
}
