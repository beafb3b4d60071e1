/*
 * Displays the share_info layout with one button that opens OldChargeActivity.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.bratator.courier.R;

public class ShareActivity extends BaseActivity implements OnClickListener {
	Button mBtnCharge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, since window features cannot be requested after content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_info);
		intiViews();
		bindEvents();
	}
	
	private void bindEvents(){
		mBtnCharge.setOnClickListener(this);
	}
	
	private void intiViews(){
		mBtnCharge = (Button) findViewById(R.id.btn_share_charge);
	}
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.btn_share_charge:
			// Each tap starts a new OldChargeActivity, and this screen stays beneath it on the
			// back stack.
			Intent intent = new Intent(this,OldChargeActivity.class);
			startActivity(intent);
			break;
		}
	}

}
