/*
 * Lists the phone numbers saved under one template, whose id arrives in the intent extra "id", and
 * filters them by a typed fragment. Each search reloads from PhoneService into mPhoneList, the
 * list the adapter shows. Leaving by the save button, the back key or goBack first deletes entries
 * with an empty phone and then finishes.
 */
package com.bratator.courier.ui;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ModifySavePhoneAdapter;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ModifySavePhoneActivity extends AppCompatActivity implements View.OnClickListener {

	@InjectView(R.id.et_msglist_phone)
	EditText mEtMsglistPhone;
	@InjectView(R.id.btn_modifyPhone_search)
	Button mBtnModifyPhoneSearch;
	@InjectView(R.id.tv_msglist_count)
	TextView mTvMsglistCount;
	@InjectView(R.id.lv_msglist_message)
	ListView mLvMsglistMessage;
	@InjectView(R.id.Tv_noResult)
	TextView mTvNoResult;
	@InjectView(R.id.ll_noResult)
	LinearLayout mLlNoResult;
	ModifySavePhoneAdapter adapter;
	/**
	 * Shared with the adapter; it is cleared and refilled in place so the adapter sees the change
	 * after notifyDataSetChanged.
	 */
	List<PhoneInfo> mPhoneList = new ArrayList<>();
	@InjectView(R.id.btn_modifyPhone_save)
	Button mBtnModifyPhoneSave;

	String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_save_phone);
		// Must follow setContentView so the views exist; initEvent and getData then rely on the
		// injected fields and the adapter, in that order.
		ButterKnife.inject(this);
		id = getIntent().getStringExtra("id");
		initEvent();
		getData("");
	}

	private void initEvent() {
		mBtnModifyPhoneSave.setOnClickListener(this);
		mBtnModifyPhoneSearch.setOnClickListener(this);
		adapter = new ModifySavePhoneAdapter(this, mTvMsglistCount, mPhoneList);
		mLvMsglistMessage.setAdapter(adapter);
	}

	public void goBack(View view) {
		delPhone();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modifyPhone_search:
			String phone = mEtMsglistPhone.getText().toString();
			// An empty query reloads the full list; one to three digits only shows a toast; four
			// or more filter.
			if (phone.length() == 0) {
				getData(phone);
			} else if (phone.length() < 4) {
				CommonUtil.showToast(this, "请输入连续4位以上的手机号！");
			} else {
				getData(phone);
			}
			break;
		case R.id.btn_modifyPhone_save:
			delPhone();
			break;
		default:
			break;
		}
	}

	private void delPhone() {
		PhoneService mPhoneService = new PhoneService(this);
		// Entries with an empty or null phone are removed before the screen closes.
		List<PhoneInfo> list = mPhoneService.getAllPhonesByTmplID(id);
		for (PhoneInfo phoneInfo : list) {
			if(TextUtils.isEmpty(phoneInfo.getPhone())){
				mPhoneService.delPhone(phoneInfo);
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After delPhone has already called finish, super still handles the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			delPhone();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void getData(String s) {
		mPhoneList.clear();
		PhoneService mPhoneService = new PhoneService(this);
		List<PhoneInfo> list = mPhoneService.getAllPhonesByTmplID(id);
		// Matching is by substring, not prefix: with "13800001234" and "13912345678" stored,
		// "1234" matches both.
		if(s.equals("")){
			mPhoneList.addAll(list);
			mLlNoResult.setVisibility(View.GONE);
			mLvMsglistMessage.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			for(PhoneInfo mp : list){
				if(mp.getPhone() != null && mp.getPhone().contains(s)){
					mPhoneList.add(mp);
				}
			}
			// No match: the list is hidden and the message and a zero count are shown instead.
			if (mPhoneList.size() <= 0) {
				mLvMsglistMessage.setVisibility(View.GONE);
				mLlNoResult.setVisibility(View.VISIBLE);
				mTvNoResult.setText("很抱歉，没有找到" + s + "相关结果。");
				mTvMsglistCount.setText("共0条");
			} else {
				mLlNoResult.setVisibility(View.GONE);
				mLvMsglistMessage.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
