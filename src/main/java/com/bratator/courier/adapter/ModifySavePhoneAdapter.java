/*
 * Backs an editable list of saved phone entries in which each row holds a phone number, area code,
 * main number, divider and extension. Edits are written to PhoneService as they are typed.
 * Deleting a row removes it from both the list and storage and refreshes the count label. The text
 * watchers share two pieces of state, the entry's focus flag and the adapter-wide curItem, and
 * save only for the row the user is editing. The list passed in is the one this adapter mutates.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.util.CommonUtil;

import java.util.List;

public class ModifySavePhoneAdapter extends BaseAdapter {
	private final Context context;
	private List<PhoneInfo> mPhoneInfos;
	/**
	 * Supplied by the caller and rewritten on every bind and delete, so it always shows the
	 * current list size.
	 */
	private final TextView tvCount; //联系人个数

	
	public ModifySavePhoneAdapter(Context context, TextView tvCount, List<PhoneInfo> mPhoneInfos){
		this.context = context;
		this.tvCount = tvCount;
		this.mPhoneInfos = mPhoneInfos;
	}


	@Override
	public int getCount() {
		return mPhoneInfos == null ? 0 : mPhoneInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Position of the row whose phone or extension field last gained or lost focus. Watchers
	 * compare it with their own position before saving.
	 */
	private int curItem;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call instead of reusing convertView, so listeners from
			// one position never stay attached to another.
			View view = View.inflate(context, R.layout.item_modify_save_phone, null);
			final EditText etPhone = (EditText) view.findViewById(R.id.et_phone); //手机号码输入框
			final TextView tvArea = (TextView) view.findViewById(R.id.tv_num_area); //区号
			TextView tvNumOne = (TextView) view.findViewById(R.id.tv_num_one); //总号
			TextView tvDivider = (TextView) view.findViewById(R.id.tv_divider);//转接号拨号等待符
			final EditText etNumTwo = (EditText) view.findViewById(R.id.et_num_two);//分机号码输入框
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);//删除按钮

			final PhoneInfo phoneInfo = mPhoneInfos.get(position);
			// The divider is hidden only when area and main number together form an empty string.
			// If either is null, the concatenation contains the text "null" and the divider stays
			// visible.
			if (TextUtils.isEmpty(phoneInfo.getArea() + phoneInfo.getNoone())) {
				tvDivider.setVisibility(View.GONE);
			}

			tvCount.setText("共" + mPhoneInfos.size() + "条");
			//手机号码
			etPhone.setText(phoneInfo.getPhone());
			//区号
			tvArea.setText(phoneInfo.getArea());
			//总号
			tvNumOne.setText(phoneInfo.getNoone());
			//分机号
			tvDivider.setText(phoneInfo.getNodivide());
			etNumTwo.setText(phoneInfo.getNotwo());

			if (!CommonUtil.isTel(phoneInfo.getPhone())){//判断号码是否正确
				etPhone.setTextColor(Color.RED);
			}
			//焦点监听，来修改子机号
			etNumTwo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					phoneInfo.setHasFoucus(hasFocus);
					curItem = position;
				}
			});
			//焦点监听，来修改联系人号码
			etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					phoneInfo.setHasFoucus(hasFocus);
					curItem = position;
					// When the field loses focus while holding non-empty text that fails isTel,
					// the stored number is restored. Empty text is left alone because the watcher
					// has already saved it as empty.
					if (!hasFocus){
						if (!CommonUtil.isTel(etPhone.getText().toString()) && !etPhone.getText().toString().equals("")){
							Toast.makeText(context, "号码修改未完成，已撤销！", Toast.LENGTH_LONG).show();
							// This setText fires the phone watcher, but the focus flag is now
							// false, so nothing is saved.
							etPhone.setText(phoneInfo.getPhone());
							etPhone.setTextColor(Color.parseColor("#333333"));
						}
					}
				}
			});
			//子机号码监听
			etNumTwo.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					String nowTwo = s.toString().trim();
					// Without this check, restoring or rebinding text would also write to storage.
					// A new PhoneService is created for each saving keystroke.
					if (phoneInfo.getHasFoucus() && curItem == position) {
						phoneInfo.setNotwo(nowTwo);
						PhoneService phoneService = new PhoneService(context);
						phoneService.updatePhone(phoneInfo);
					}
				}
			});
			//联系人号码监听
			etPhone.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable editable) {
					String phoneNum = editable.toString().trim();
					if (phoneInfo.getHasFoucus() && curItem == position) {
						PhoneService phoneService = new PhoneService(context);
						// As soon as the trimmed text passes isTel, the edit ends: the number is
						// saved, the keyboard is closed, and the field loses focus. The focus
						// listener then finds valid text and does not revert it.
						if (!TextUtils.isEmpty(phoneNum) && CommonUtil.isTel(phoneNum)){
							phoneInfo.setPhone(phoneNum);
							phoneService.updatePhone(phoneInfo);
							etPhone.setTextColor(Color.parseColor("#333333"));
							//关闭键盘
							IBinder token = etPhone.getWindowToken();
							// The window token is null when the field is not attached to a window,
							// so the keyboard is only hidden when there is one.
							if (token != null) {
								InputMethodManager imm = (InputMethodManager) context.
										getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(token, 0);
							}
							etPhone.clearFocus();
							// Rebuilding the list redraws the rows from the updated entries, which
							// also drops the red colour set earlier.
							notifyDataSetChanged();
						}else if (TextUtils.isEmpty(phoneNum)){
							phoneInfo.setPhone("");
							phoneService.updatePhone(phoneInfo);
							//关闭键盘
							IBinder token = etPhone.getWindowToken();
							if (token != null) {
								InputMethodManager imm = (InputMethodManager) context.
										getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(token, 0);
							}
							etPhone.clearFocus();
							notifyDataSetChanged();
						} else {
							// Invalid non-empty text is only marked red and not saved. If focus
							// then leaves the field, the listener above restores the stored
							// number.
							etPhone.setTextColor(Color.RED);
						}
					}
				}
			});

			ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//关闭键盘
					IBinder token = etNumTwo.getWindowToken();
					if (token != null) {
						InputMethodManager imm = (InputMethodManager) context.
								getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(token, 0);
					}
					// Focus is cleared before the removal so the focus listeners run while the
					// entry is still in the list. An invalid half-typed number is reverted first.
					etNumTwo.clearFocus();
					etPhone.clearFocus();
					PhoneService phoneService = new PhoneService(context);
					// Removal is by object, so it drops the first entry equal to this one.
					mPhoneInfos.remove(phoneInfo);
					phoneService.delPhone(phoneInfo);
					tvCount.setText("共" + mPhoneInfos.size() + "条");
					notifyDataSetChanged();
				}
			});
			return view;
	}
}
