/*
 * A fragment for the trends screen that inflates main_trends and registers itself as the click
 * listener on two images. Tapping one opens ShareActivity and tapping the other opens
 * TrendsGiftActivity.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratator.courier.R;

// 动态界面
public class OldTrendsActivity extends Fragment implements View.OnClickListener {
	
	ImageView mIvActivity;
	ImageView mIvGift;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_trends, container, false);

		// initViews must run first, because bindEvents uses the image fields it fills.
		initViews(view);
		bindEvents();
		return view;
	}

	private void initViews(View view) {
		mIvActivity = (ImageView) view.findViewById(R.id.iv_maintrends);
		mIvGift = (ImageView) view.findViewById(R.id.iv_gift);
	}

	private void bindEvents() {
		mIvActivity.setOnClickListener(this);
		mIvGift.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The choice is made by view id; any other id does nothing.
		switch (v.getId()) {
		case R.id.iv_maintrends:
			Intent intent = new Intent(v.getContext(), ShareActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_gift:
			Intent giftIntent = new Intent(v.getContext(), TrendsGiftActivity.class);
			startActivity(giftIntent);
			break;
		}
	}
}
