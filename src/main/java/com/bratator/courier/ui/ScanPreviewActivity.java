/*
 * Hosts a ScanPreview with this activity as its callback. The camera is opened in onResume and
 * closed in onPause, so it is held only while the screen is in front. The first decode with
 * non-blank text is trimmed, returned and ends the screen.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.bratator.courier.R;
import com.ixvoro.android.bscan.core.scan.ScanPreview;
import com.ixvoro.android.bscan.core.scan.ScanPreviewCallback;

/**
 * Scans a parcel's barcode for DeliveryActivity: the first decoded code is returned as extra
 * "result" (the tracking number).
 */
public class ScanPreviewActivity extends Activity implements ScanPreviewCallback {

	private ScanPreview mScanPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before this call, because Android throws once
		// content has been added.
		setContentView(R.layout.activity_scan_preview);
		mScanPreview = (ScanPreview) findViewById(R.id.sp_scan_preview);
		mScanPreview.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScanPreview.openCamera();
	}

	@Override
	protected void onPause() {
		mScanPreview.closeCamera();
		super.onPause();
	}

	/**
	 * Returns true only after a code has been handed back; an empty read returns false.
	 */
	@Override
	public boolean ondecode(Object result, Bitmap matBitmap, Bitmap previewBitmap) {
		// A null result becomes empty, so only a code with non-space text is accepted.
		String no = result == null ? "" : result.toString().trim();
		if (TextUtils.isEmpty(no)) {
			// 继续扫描
			return false;
		}
		Intent intent = new Intent();
		intent.putExtra("result", no);
		setResult(RESULT_OK, intent);
		finish();
		return true;
	}
}
