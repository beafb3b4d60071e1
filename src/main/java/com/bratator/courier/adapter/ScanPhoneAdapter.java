/*
 * Binds scanned phone entries to rows showing the phone as 3-4-4 digits with dashes and the full
 * delivery number built from area, first part, divider and second part, and tags each delete
 * button with its PhoneInfo.
 */
package com.bratator.courier.adapter;

import android.content.Context;

import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;

import java.util.List;

public class ScanPhoneAdapter extends CommonAdapter<PhoneInfo> {

	public ScanPhoneAdapter(Context context, List<PhoneInfo> datas, int resId) {
		super(context, datas, resId);
	}

	@Override
	public void convert(ViewHolder holder, PhoneInfo t) {
		holder.setText(R.id.tv_captureitem_phone, changePhone(t.getPhone()));
		holder.setText(R.id.tv_captureitem_deliveryno, t.getArea() + t.getNoone() + t.getNodivide() + t.getNotwo());
		holder.setTag(R.id.ib_captureitem_del, t);
	}   
	
	/**
	 * Example: 13812345678 becomes 138-1234-5678.
	 */
	private String changePhone(String phone) {
		char[] chars = phone.toCharArray();
		String temp = "";
		for (int i = 0; i < chars.length; i++) {
			temp += chars[i];
			if (i == 2 || i == 6) {
				temp += '-';
			}
		}
		return temp;
	}
	
}
