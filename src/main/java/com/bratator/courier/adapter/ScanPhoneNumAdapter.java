/*
 * Backs the list of scanned phone numbers: each row shows a number with its area, first part,
 * divider and editable second part, and edits or deletions are written straight through
 * PhoneService. A set of repeated numbers taken from the application object is shared state. Each
 * add, edit and delete reconciles that set against the full stored list held in unTmpledPhones,
 * and rows read the set to show the repeat marker. Focus listeners record the row being edited in
 * curItem and in that row's focus flag, and the text watchers write only when both point at their
 * own row.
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
import com.bratator.courier.ui.MyApp;
import com.bratator.courier.util.CommonUtil;

import java.util.List;
import java.util.Set;

/**
 * 扫描结果数据适配器
 */
public class ScanPhoneNumAdapter extends BaseAdapter {

	private final Context context;
	private final TextView tvCount;
	private List<PhoneInfo> mPhoneInfos;
	/**
	 * Comes from MyApp, so marks outlive this adapter; the code adds a number once two stored
	 * entries carry it and drops it when fewer than two remain.
	 */
	private Set<String> mRepeatSet;
	/**
	 * Position of the row whose field last gained or lost focus; shared by all rows, it lets a
	 * text watcher ignore changes unless its own row is the one being edited.
	 */
	private int curItem;
	/**
	 * Full list from PhoneService.getAllPhones, reloaded by getAll before each recount;
	 * addPhoneNum pushes a new entry onto its front without reloading.
	 */
	private List<PhoneInfo> unTmpledPhones;

	public ScanPhoneNumAdapter(Context context, TextView tvCount,
			List<PhoneInfo> phoneInfos) {

		this.context = context;
		this.tvCount = tvCount;
		this.mPhoneInfos = phoneInfos;

        MyApp myApp = (MyApp) context.getApplicationContext();
        mRepeatSet = myApp.getRepeatSet();
		// Loaded now because checkRepeat, reached from addPhoneNum, reads unTmpledPhones without
		// reloading it.
		getAll();
	}

    /**
     * 修改号码后更新重号记录
     */
	private void modifyCheckRepeat(String oldPhone, String modifyPhone) {

        // Reloads after the caller has already saved the new number, so the counts below see the
        // edited entry under its new value.
        getAll();

        // Counting stops at two, since two copies keep the old number marked; e.g. stored A,A,B
        // edited to C,A,B counts one A, so A is unmarked.
        int oldRepeat = 0;
        if (mRepeatSet.contains(oldPhone)) {
            for (int i = 0; i < unTmpledPhones.size(); i++) {
                if (oldPhone.equals(unTmpledPhones.get(i).getPhone())) {
                    oldRepeat++;
                }
                if (oldRepeat == 2) {
                    break;
                }
            }
            if (oldRepeat < 2) {
                mRepeatSet.remove(oldPhone);
            }
        }

        // The edited entry itself is one match, so reaching two means another stored entry already
        // had this number.
        int repeatPhone = 0;
        for (int i = 0; i < unTmpledPhones.size(); i++) {
            if (modifyPhone.equals(unTmpledPhones.get(i).getPhone())) {
                repeatPhone++;
            }
            if (repeatPhone == 2) {
                mRepeatSet.add(modifyPhone);
                break;
            }
        }
	}

    /**
     * 删除号码后更新重号记录
     */
	public void removeCheckRepeat(String oldPhone) {
        // Only marked numbers need a recount; the reload sees the store after the caller's delete,
        // so one remaining copy unmarks it.
        if (mRepeatSet.contains(oldPhone)) {
            getAll();
            int oldRepeat = 0;
            for (int i = 0; i < unTmpledPhones.size(); i++) {
                if (oldPhone.equals(unTmpledPhones.get(i).getPhone())) {
                    oldRepeat++;
                }
                if (oldRepeat == 2) {
                    break;
                }
            }
            if (oldRepeat < 2) {
                mRepeatSet.remove(oldPhone);
            }
        }
    }

    /**
     * 检测重号
     */
	public void checkRepeat() {
		// Compares the newest entry with every stored one from index 1, relying on addPhoneNum
		// having put it at index 0 of both lists; for stored A(new),B,A the match at index 2 marks
		// A.
		String newPhone = mPhoneInfos.get(0).getPhone();
		if (unTmpledPhones.size() >= 2) {//至少两条数据
			for (int i = 1; i < unTmpledPhones.size(); i++) {
				if (newPhone.equals(unTmpledPhones.get(i).getPhone())) {
					mRepeatSet.add(newPhone);
					break;
				}
			}
		}

	}

	/**
	 * 获取全部号码数据
	 */
	private void getAll() {
		PhoneService phoneService = new PhoneService(context);
		unTmpledPhones = phoneService.getAllPhones();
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PhoneInfo phoneInfo = mPhoneInfos.get(position);

		// A fresh row is inflated on every call instead of reusing convertView, so each row gets
		// new listeners bound to its own phoneInfo and position.
		convertView = View.inflate(context, R.layout.item_scan_phone, null);


		final EditText etPhone = (EditText) convertView
				.findViewById(R.id.et_phone);//手机号码
		final TextView tvArea = (TextView) convertView.findViewById(R.id.tv_num_area);//号码段
		final TextView tvNumOne = (TextView) convertView.findViewById(R.id.tv_num_one);//号的第一部分
		final TextView tvDivider = (TextView) convertView.findViewById(R.id.tv_divider);// 分隔线
		final EditText etNumTwo = (EditText) convertView
				.findViewById(R.id.et_num_two);//编号
		final ImageView ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);//删除
        final TextView tvRepeat = (TextView) convertView.findViewById(R.id.tv_repeat);//重号文本框

		// Hides the divider when area and first part join to an empty string.
		if (TextUtils.isEmpty(phoneInfo.getArea() + phoneInfo.getNoone())) {
			tvDivider.setVisibility(View.GONE);
		}

        if (mRepeatSet.contains(phoneInfo.getPhone())) {
            tvRepeat.setVisibility(View.VISIBLE);
        } else {
            tvRepeat.setVisibility(View.GONE);
        }

		etPhone.setText(phoneInfo.getPhone());// 手机号码
		tvArea.setText(phoneInfo.getArea());// 号码段
		tvNumOne.setText(phoneInfo.getNoone());// 号的第一部分
		tvDivider.setText(phoneInfo.getNodivide());// 分隔线符号
		etNumTwo.setText(phoneInfo.getNotwo());// 编号

		// 判断号码是否合理，1:白色 2:红色
		if (CommonUtil.isTel(phoneInfo.getPhone())) {
			etPhone.setTextColor(Color.WHITE);
		} else {
			etPhone.setTextColor(Color.RED);
		}

		// 第一条数据
		if (position == 0) {
			// The newest row at position 0 takes the highlight color, overriding the white or red
			// validity color set above.
			int mColor = context.getResources().getColor(R.color.scan_new);
			etPhone.setTextColor(mColor);
			tvArea.setTextColor(mColor);
			tvNumOne.setTextColor(mColor);
			etNumTwo.setTextColor(mColor);
			tvDivider.setTextColor(mColor);
		}

		// 编号的编辑监听事件
		etNumTwo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String nowTwo = s.toString().trim();// 最新的数据

				// Saves only while this row's second part is being edited; the trimmed text is
				// stored with no validation.
				if (!phoneInfo.getHasFoucus()) {// 焦点不在此
					return;
				}
				if (curItem != position) {// 焦点不在此
					return;
				}

				phoneInfo.setNotwo(nowTwo);
				PhoneService phoneService = new PhoneService(context);
				phoneService.updatePhone(phoneInfo);// 更新记录

			}
		});

		// phone的编辑监听事件
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				String nowPhone = editable.toString().trim();// 最新的数据

				if (!phoneInfo.getHasFoucus()) {// 焦点不在此
					return;
				}
				if (curItem != position) {// 焦点不在此
					return;
				}

				PhoneService phoneService = new PhoneService(context);
				String rePhone = phoneInfo.getPhone();
				// A valid number is saved and shown green, and the keyboard is closed; clearing
				// focus resets the row's focus flag, so later text changes in this row are not
				// saved.
				if (!TextUtils.isEmpty(nowPhone) && CommonUtil.isTel(nowPhone)) {// 号码合理
					phoneInfo.setPhone(nowPhone);// 保存号码
					phoneService.updatePhone(phoneInfo);// 更新记录
					etPhone.setTextColor(Color.GREEN);

					// 强制隐藏键盘
					IBinder token = etPhone.getWindowToken();
					if (token != null) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(token, 0);
					}
					etPhone.clearFocus();

                    // rePhone was read before setPhone, so the old number is recounted and may
                    // lose its mark while the new one is checked for a match.
                    modifyCheckRepeat(rePhone, nowPhone);
					notifyDataSetChanged();
				} else if (TextUtils.isEmpty(nowPhone)) {
					// Emptying the field stores an empty number and recounts the old one.
					phoneInfo.setPhone("");
					phoneService.updatePhone(phoneInfo);// 更新记录

					// 强制隐藏键盘
					IBinder token = etPhone.getWindowToken();
					if (token != null) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(token, 0);
					}
					etPhone.clearFocus();

                    removeCheckRepeat(rePhone);
					notifyDataSetChanged();

				} else {
					// An invalid non-empty number is shown in red but not saved; the focus
					// listener restores the stored number when the field is left.
					etPhone.setTextColor(Color.RED);
				}

			}
		});

		etNumTwo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// INVISIBLE rather than GONE keeps the row layout steady while the delete icon
				// shows only during editing.
				ivDelete.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				phoneInfo.setHasFoucus(hasFocus);// 记录
				curItem = position;
			}
		});

		etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ivDelete.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				phoneInfo.setHasFoucus(hasFocus);// 记录
				curItem = position;

				// Leaving the field with an invalid, non-empty number restores the stored one; the
				// text change this causes is ignored by the watcher because the focus flag was
				// just set to false.
				if (!hasFocus) {
					if (!CommonUtil.isTel(etPhone.getText().toString())
							&& !etPhone.getText().toString().equals("")) {
						Toast.makeText(context, "号码修改未完成，已撤销！", Toast.LENGTH_LONG)
								.show();
						etPhone.setText(phoneInfo.getPhone());
						etPhone.setTextColor(Color.GREEN);
					}
				}
			}
		});

		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 强制隐藏键盘
				IBinder token = etNumTwo.getWindowToken();
				if (token != null) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(token, 0);
				}
				etNumTwo.clearFocus();
				etPhone.clearFocus();

				String rePhone = phoneInfo.getPhone();
				PhoneService phoneService = new PhoneService(context);
				// The entry is removed from the shown list and from the store before the recount,
				// so removeCheckRepeat's reload no longer sees it.
				mPhoneInfos.remove(phoneInfo);
				phoneService.delPhone(phoneInfo);// 删除记录
				tvCount.setText(mPhoneInfos.size() + "");// 改数量

                removeCheckRepeat(rePhone);

				notifyDataSetChanged();
			}
		});

		return convertView;
	}

    /**
     * 添加号码到首位
     */
	public void addPhoneNum(PhoneInfo phoneInfo) {
		// checkRepeat depends on the new entry being at index 0 of both lists.
		mPhoneInfos.add(0, phoneInfo);

        unTmpledPhones.add(0, phoneInfo);

        checkRepeat();

		notifyDataSetChanged();
	}

    /**
     * 删除条码
     */
	public void delSamePhone(int position) {
		// Positions past the end are ignored.
		if (position < mPhoneInfos.size()) {
			PhoneInfo mPhoneInfo = mPhoneInfos.get(position);
			String rePhone = mPhoneInfo.getPhone();
			PhoneService phoneService = new PhoneService(context);
			mPhoneInfos.remove(mPhoneInfo);
			phoneService.delPhone(mPhoneInfo);// 删除记录
			tvCount.setText(mPhoneInfos.size() + "");// 改数量

			removeCheckRepeat(rePhone);

			// Removing index 1 leaves index 0 in place, so descBianHao still targets the newest
			// entry.
			if (position == 1) {// 删除的是第二条时，最新条码的编号减1
				descBianHao(phoneService);
			}

			notifyDataSetChanged();
		}
	}

    /**
     * 最新条码的编号自减1，最小为1
     */
	public void descBianHao(PhoneService phoneService) {
		PhoneInfo mPhoneInfo = mPhoneInfos.get(0);
		// An empty second part is left as it is; otherwise it must parse as an int (non-numeric
		// text throws NumberFormatException), e.g. 3 becomes 2, and 1 becomes 0, which is clamped
		// to 1.
		if (!mPhoneInfo.getNotwo().equals("")) {
			int i = Integer.parseInt(mPhoneInfo.getNotwo());
			i--;
			if (i <= 0) {
				i = 1;
			}
			mPhoneInfo.setNotwo(i + "");

			phoneService.updatePhone(mPhoneInfo);// 更新记录
		}
	}

	class ViewHolder {
		EditText etPhone;
		TextView tvArea;
		TextView tvNumOne;
		TextView tvDivider;
		EditText etNumTwo;
		ImageView ivDelete;
        TextView mTvRepeat;
	}

}
