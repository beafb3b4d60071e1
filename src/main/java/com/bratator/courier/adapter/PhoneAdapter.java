/*
 * Binds CommonAdapter rows in which the phone appears as 3-4-4 digits joined by dashes and the
 * second part of the delivery number can be edited. Focusing the phone field shows the raw digits
 * under an 11-character limit. Leaving it sets a 13-character limit, reformats an 11-digit value,
 * strips the dashes again, saves the plain phone through PhoneService and refreshes the list. The
 * delivery field is saved when it loses focus.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.util.CommonUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneAdapter extends CommonAdapter<PhoneInfo>{
	private Context mContext;
	public PhoneAdapter(Context context, List<PhoneInfo> datas, int resId) {
		super(context, datas, resId);
		mContext = context;
	}
	
	@Override
	public void convert(ViewHolder holder, final PhoneInfo phoneInfo) {
		final EditText etDeliveryNo = (EditText) holder.getView(R.id.et_sendmsgitem_deliveryno);
		final EditText etPhoneNum = (EditText) holder.getView(R.id.et_sendmsgitem_phone);
		
		etPhoneNum.setText(addDivider(phoneInfo.getPhone()));//设置号码
		etDeliveryNo.setText(phoneInfo.getNotwo() + "");//设置单号
		etPhoneNum.clearFocus();
		String area = phoneInfo.getArea() + phoneInfo.getNoone();
		// With an empty first part the divider is left off, so no lone dash appears.
		if(TextUtils.isEmpty(area)){//如果运单号的第一部分为空，则不显示中间的”-“
			holder.setText(R.id.tv_sendmsgitem_deliverynoone, area);
		}else{
			holder.setText(R.id.tv_sendmsgitem_deliverynoone, area + phoneInfo.getNodivide());//设置单号
		}
		
		
		//点击手机号时-“自动填充”号码，去掉“-”变成11位纯手机号
		etPhoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasfocus) {
				if(hasfocus){
					// The limit of 11 fits the plain phone; on focus loss 13 leaves room for the
					// two dashes.
					InputFilter[] filters=new InputFilter[1];
					filters[0]=new InputFilter.LengthFilter(11);
					etPhoneNum.setFilters(filters);
					etPhoneNum.setTextColor(mContext.getResources().getColorStateList(R.color.title_color));
					etPhoneNum.setText(phoneInfo.getPhone());
				}else{
					InputFilter[] filters=new InputFilter[1];
					filters[0]=new InputFilter.LengthFilter(13);
					etPhoneNum.setFilters(filters);
					etPhoneNum.setTextColor(mContext.getResources().getColorStateList(R.color.charge_normal_color));
					// The text the user left in the field, still without dashes at this point.
					String phone = ((EditText)v).getText().toString();
					changePhone(phone, etPhoneNum, phoneInfo);
				}
				
			}
		});
		
		//输入运单号
		holder.getView(R.id.et_sendmsgitem_deliveryno).setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			public void onFocusChange(View v, boolean hasfocus) {
				if(hasfocus){
					etDeliveryNo.setTextColor(mContext.getResources().getColorStateList(R.color.title_color));
					
				}else{
					etDeliveryNo.setTextColor(mContext.getResources().getColorStateList(R.color.charge_normal_color));
					etDeliveryNo.setText(((EditText)v).getText().toString());
					PhoneService phoneService = new PhoneService(mContext);
					// The delivery field's text is stored as the second part on every focus loss,
					// even when it is unchanged.
					phoneInfo.setNotwo(((EditText)v).getText().toString());
					phoneService.updatePhone(phoneInfo);
				}
				
			}
		});
	}
	
	/**
	 * 从详细单号里面分离出开头英文
	 * @param fullNO 详细单号
	 * @return
	 */
	private String getNO(String fullNO) {
		// Must match the whole string; group 1 is the part before the dash. Example: AB12-345
		// gives AB12, and a string with no dash gives an empty result.
		String reg = "(\\w+\\d+)-([0-9]+)";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(fullNO);
		if (m.matches()) {
				return m.group(1);
		}
		return "";
	}
	
	private String removePhoneDivider(String phone){
		char[] chars = phone.toCharArray();
		String temp = "";
		for(int i = 0; i < chars.length; i++){
			if(chars[i] != '-'){
				temp += chars[i];
			}
		}
		return temp;
	}
	
	private void changePhone(String phone,EditText editText,PhoneInfo phoneInfo){
		// Only an 11-character value is accepted; any other length shows a toast and leaves the
		// field and the stored phone as they are.
		if(phone.length() == 11){
			String temp = addDivider(phone);
			editText.setText(temp);
			removeDivider(temp,phoneInfo);
			editText.clearFocus();
		}else{
			Toast.makeText(mContext, phone + "不是正确的手机号", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Inserts a dash after the third and seventh characters: 13812345678 becomes 138-1234-5678, 13
	 * characters. Shorter input gets dashes only at the positions it reaches.
	 */
	private String addDivider(String phone){
		char[] chars = phone.toCharArray();
		String temp = "";
		for(int i = 0; i < chars.length; i++){
			temp += chars[i];
			if(i == 2 || i == 6){
				temp += '-';
			}
		}
		return temp;
	}
	
	private void removeDivider(String phone,PhoneInfo phoneInfo){
		// After addDivider an 11-character phone is always 13 long, so when called from
		// changePhone this branch is always taken.
		if(phone.length() == 13){
			char[] chars = phone.toCharArray();
			String temp = "";
			for(int i = 0; i < chars.length; i++){
				if(chars[i] != '-'){
					temp += chars[i];
				}
			}
			phoneInfo.setPhone(temp);
			PhoneService phoneService = new PhoneService(mContext);
			phoneService.updatePhone(phoneInfo);
			notifyDataSetChanged();
		}else{
			CommonUtil.showToast(mContext, "请输入正确的手机号");
		}
		
	}
}
