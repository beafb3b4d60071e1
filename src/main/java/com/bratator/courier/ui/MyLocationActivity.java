/*
 * Fills three fields with the stored contact name, phone and address, and on save checks them and
 * writes them back under the same three SPUtils keys before closing. A screen that reads those
 * keys when it comes back to the front then sees the edited values. Nothing is stored unless every
 * check passes.
 */
package com.bratator.courier.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bratator.courier.R;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.SPUtils;

/**
 * Edits the shipping contact of a goods order. ShopPayActivity reads the three values back from
 * SPUtils ("contactor", "contact_phone", "contact_address") when it resumes.
 */
public class MyLocationActivity extends BaseActivity implements View.OnClickListener {

	EditText mEtName;
	EditText mEtPhone;
	EditText mEtAddress;
	Button mBtnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before this call, because Android throws once
		// content has been added.
		setContentView(R.layout.my_location);

		mEtName = (EditText) findViewById(R.id.et_location_name);
		mEtPhone = (EditText) findViewById(R.id.et_location_phone);
		mEtAddress = (EditText) findViewById(R.id.et_location_address);
		mBtnSave = (Button) findViewById(R.id.btn_location_save);

		mEtName.setText(SPUtils.getString(this, "contactor"));
		mEtPhone.setText(SPUtils.getString(this, "contact_phone"));
		mEtAddress.setText(SPUtils.getString(this, "contact_address"));
		mBtnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_location_save:
			// All three values are trimmed before they are checked and stored, so a field holding
			// only spaces counts as empty.
			String name = mEtName.getText().toString().trim();
			String phone = mEtPhone.getText().toString().trim();
			String address = mEtAddress.getText().toString().trim();
			// Only name and address are tested for emptiness here, so an empty phone fails the
			// CommonUtil.isTel check below instead.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
				CommonUtil.showToast(this, "请填写收货人和详细地址");
			} else if (!CommonUtil.isTel(phone)) {
				CommonUtil.showToast(this, "请输入正确的手机号");
			} else {
				// The three keys are written only after both checks pass, so a rejected save
				// leaves the stored values as they were.
				SPUtils.putString(this, "contactor", name);
				SPUtils.putString(this, "contact_phone", phone);
				SPUtils.putString(this, "contact_address", address);
				CommonUtil.showToast(this, "保存成功");
				finish();
			}
			break;
		default:
			break;
		}
	}
}
