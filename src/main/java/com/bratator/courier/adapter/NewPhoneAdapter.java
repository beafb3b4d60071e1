/*
 * Lists phone entries in editable rows, lets the user correct each phone and the second part of
 * its delivery number, and writes each accepted change through PhoneService. A set of phones that
 * occur more than once drives a repeat label on the rows. setData starts a scan that fills this
 * set on a worker thread and sets isEnd when it is done. Later edits keep the set current through
 * modifyCheckRepeat and removeCheckRepeat. Both are called after the edited PhoneInfo already
 * holds its new value, so their counts see the list as it now is.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.ui.MyApp;
import com.bratator.courier.ui.SendMsgActivity;
import com.bratator.courier.util.CommonUtil;

import java.util.List;
import java.util.Set;

public class NewPhoneAdapter extends BaseAdapter{
	private Context context;
	private PhoneService phoneService;
	private List<PhoneInfo> unTmpledPhones;//所有未模版化的号码
	private EditText etPhone;
	private ListView listView;
	/**
	 * Position of the row whose phone field last gained or lost focus; the text watcher acts only
	 * for this row.
	 */
	private int curItem;//当前被点击的item
	/**
	 * Set by scanRepeats directly or by its worker thread; true once the repeat set is complete or
	 * no scan is needed.
	 */
	public boolean isEnd = false;//true 已经筛选完畢
	
	private SendMsgActivity mActivity;
	/**
	 * Phones found at least twice, taken from MyApp; scanRepeats treats a non-empty set as an
	 * already finished scan.
	 */
	private Set<String> mRepeatSet;
	private TextView mTvCount;
	
	public NewPhoneAdapter(Context context,EditText etPhone,ListView listView, TextView mTvCount){
		// The context must be a SendMsgActivity; its mTvCount view receives focus after each phone
		// edit.
		this.mActivity = (SendMsgActivity) context;
		this.context = context;
		this.etPhone = etPhone;
		this.listView = listView;
		this.phoneService = new PhoneService(context);
		this.mTvCount = mTvCount;
		
		MyApp app = (MyApp) context.getApplicationContext();
		mRepeatSet = app.getRepeatSet();
	}
	

	private void scanRepeats(){
		//已经筛选完既返回
		if(mRepeatSet.size() != 0){
			isEnd = true;
			return;
		}
		
		//筛选未完成
		new Thread(new Runnable() {
			public void run() {
				// With fewer than two entries no phone can repeat.
				if(unTmpledPhones.size() < 2){
					isEnd = true;
					return;
				}
				// Example: phones A, B, A give i = 0 a match at j = 2, so A joins the set; B finds
				// no later copy, and the last A has nothing after it. Null and empty phones never
				// join, and the inner break on a set member skips phones already known to repeat.
				for(int i = 0; i < unTmpledPhones.size(); i++){
					String temp = unTmpledPhones.get(i).getPhone();
					if(temp == null){
						continue;
					}
					for(int j = i + 1; j < unTmpledPhones.size(); j++){
						if(mRepeatSet.contains(temp)){//说明该号码已经重复，不用再判断
							break;
						}
						String tempj = unTmpledPhones.get(j).getPhone();
						if(temp.equals(tempj) && !temp.equals("")){//出现重复
							mRepeatSet.add(temp);
							break;
						}
					}
				}
				isEnd = true;
			}
		}).start();

	}
	
	//修改checkRepeat
	private void modifyCheckRepeat(String oldPhone, String modifyPhone){
		// Counts the entries that still hold the old phone, stopping at two; below two it no
		// longer repeats. Example: in A, A, B the first A becomes C, one A is left, so A leaves
		// the set.
		if(mRepeatSet.contains(oldPhone)){
			int count = 0;
			for(int i = 0; i < unTmpledPhones.size(); i++){
				if(oldPhone.equals(unTmpledPhones.get(i).getPhone())){
					if(++count == 2){
						break;
					}
				}
			}
			if(count < 2){
				mRepeatSet.remove(oldPhone);
			}
		}
		
		// Adds the new phone once a second entry holding it is found, so an edit that creates a
		// duplicate marks both rows.
		int count = 0;
		for(int i = 0; i < unTmpledPhones.size(); i++){
			if(modifyPhone.equals(unTmpledPhones.get(i).getPhone())){
				if(++count == 2){
					mRepeatSet.add(modifyPhone);
					break;
				}
			}
		}
	}
	
	/**
	 * Same count as for the old phone in modifyCheckRepeat; the caller updates the entry first,
	 * otherwise the entry being changed still counts as a copy.
	 */
	public void removeCheckRepeat(String delPhone){
		if(mRepeatSet.contains(delPhone)){
			int count = 0;
			for(int i = 0; i < unTmpledPhones.size(); i++){
				if(delPhone.equals(unTmpledPhones.get(i).getPhone())){
					if(++count == 2){
						break;
					}
				}
			}
			if(count < 2){
				mRepeatSet.remove(delPhone);
			}
		}
	}
	
	/**
	 * Compares only the first entry's phone with each later one and adds it on the first match; a
	 * null first phone adds nothing.
	 */
	public void checkRepeat(){
		if(unTmpledPhones.size() < 2){
			return;
		}else{
			String s1 = unTmpledPhones.get(0).getPhone();
			for(int i = 1; i < unTmpledPhones.size(); i++){
				if(s1 != null && s1.equals(unTmpledPhones.get(i).getPhone())){
					mRepeatSet.add(s1);
					break;
				}
			}
		}
	}
	
	/**
	 * Empties the set, so the next setData scans again because scanRepeats sees it empty.
	 */
	public void clearRepeat(){
		mRepeatSet.clear();
	}
	
	@Override
	public int getCount() {
		return unTmpledPhones == null ? 0:unTmpledPhones.size();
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
		final PhoneInfo phoneInfo = unTmpledPhones.get(position);

		// A new row is inflated on every call and convertView is not used, so the listeners below
		// are attached to this row only.
		View view = View.inflate(context, R.layout.sendmsg_item, null);
		final EditText etPhoneNum = (EditText) view.findViewById(R.id.et_sendmsgitem_phone);
		TextView tvNumOne = (TextView) view.findViewById(R.id.tv_sendmsgitem_deliverynoone);
		TextView tvDivider = (TextView) view.findViewById(R.id.tv_divider);
		final EditText etNumTwo = (EditText) view.findViewById(R.id.et_sendmsgitem_deliveryno);
		
		TextView mTvRepeat = (TextView) view.findViewById(R.id.tv_repeat);
		mTvRepeat.setVisibility(View.GONE);

		String phoneNum = phoneInfo.getPhone();
		etPhoneNum.setText(phoneNum);

		// Area and first part are joined; when both are empty the divider is hidden below.
		String area = phoneInfo.getArea() + phoneInfo.getNoone();
		tvNumOne.setText(area);
		
		tvDivider.setText(phoneInfo.getNodivide());
		
		String numTwo = phoneInfo.getNotwo();
		etNumTwo.setText(numTwo);
		
		if(mRepeatSet.contains(phoneNum)){
			mTvRepeat.setVisibility(View.VISIBLE);
		}
		
		//运单号开头为空，则取消中间的“-”
		if(TextUtils.isEmpty(area)){
			tvDivider.setVisibility(View.GONE);
		}
		
		//如果手机号为空，或不是手机号，则显示红色	
		if(TextUtils.isEmpty(phoneNum) || !CommonUtil.isTel(phoneNum)){
			etPhoneNum.setTextColor(Color.RED);
		}else{
			etPhoneNum.setTextColor(Color.BLACK);
		}
		
		etPhoneNum.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				String phoneNum = s.toString().trim();
				
				// Ignores changes unless this row holds focus, which filters out setText calls
				// such as the restore in onFocusChange, made after focus is already marked lost.
				if(!phoneInfo.getHasFoucus() || curItem != position){//当前item没有获得焦点
					return;
				}
				
				// Read before the update, because addPhoneToDb overwrites the phone in phoneInfo.
				final String oldPhone = phoneInfo.getPhone();
				if(!TextUtils.isEmpty(phoneNum) && CommonUtil.isTel(phoneNum)){
					addPhoneToDb(phoneNum, phoneInfo);
					etPhoneNum.setTextColor(Color.BLACK);
					
					IBinder iBinder = etPhoneNum.getWindowToken();
					if(iBinder != null){
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(iBinder, 0);
					}
					etPhoneNum.clearFocus();
					// Moving focus to the activity's count view fires this row's focus listener
					// with hasFocus false.
					mActivity.mTvCount.requestFocus();
					mActivity.mTvCount.requestFocusFromTouch();
					
					modifyCheckRepeat(oldPhone,phoneNum);//校验重复
					notifyDataSetChanged();
				}else if(TextUtils.isEmpty(phoneNum)){//电话为空，则取消修改该单号
					// An emptied field stores an empty phone rather than keeping the old one.
					phoneInfo.setPhone("");
					phoneService.updatePhone(phoneInfo);
					
					IBinder iBinder = etPhoneNum.getWindowToken();
					if(iBinder != null){
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(iBinder, 0);
					}
					etPhoneNum.clearFocus();
					mActivity.mTvCount.requestFocus();
					mActivity.mTvCount.requestFocusFromTouch();
					
					removeCheckRepeat(oldPhone);//校验重复
					notifyDataSetChanged();
				}else{
					// Partial or invalid input is only coloured red; nothing is stored until it
					// becomes a valid phone or empty.
					etPhoneNum.setTextColor(Color.RED);
				}			
			}
		});
		
		etPhoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				phoneInfo.setHasFoucus(hasFocus);
				curItem = position;
				//当手机号失去焦点时，若手机号还未修改完全
				if(!hasFocus && !CommonUtil.isTel(etPhoneNum.getText().toString()) && !etPhoneNum.getText().toString().equals("")){
					Toast.makeText(context, "号码修改未完成，已撤销！", Toast.LENGTH_LONG).show();
					etPhoneNum.setText(phoneInfo.getPhone());
					etPhoneNum.setTextColor(Color.BLACK);
				}
			}
		});
		
		etNumTwo.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void afterTextChanged(Editable s) {
				// Each change in the second delivery field is saved at once, trimmed, with no
				// validation.
				String phoneNoTwo = s.toString().trim();
				PhoneService phoneService = new PhoneService(context);
				phoneInfo.setNotwo(phoneNoTwo);
				phoneService.updatePhone(phoneInfo);
			}
		});

		return view;
	}
	
	/**
	 * 将电话与单号添加到数据库中
	 * @param phoneNum
	 * @param phoneInfo
	 */
	private void addPhoneToDb(String phoneNum,PhoneInfo phoneInfo) {
		phoneInfo.setPhone(phoneNum);
		PhoneService phoneService = new PhoneService(context);
		phoneService.updatePhone(phoneInfo);
	}

	/**
	 * Replaces the list and starts the repeat scan; rows bound before the scan ends show no repeat
	 * label until they are drawn again.
	 */
	public void setData(List<PhoneInfo> unTmpledPhones) {
		this.unTmpledPhones = unTmpledPhones;
		scanRepeats();
	}
}
