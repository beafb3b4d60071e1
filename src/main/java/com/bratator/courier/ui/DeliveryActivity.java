/*
 * Looks up delivery records for a tracking number that the user types or scans. The scan icon
 * starts ScanPreviewActivity for a result, and onActivityResult copies its "result" string into
 * the number field. The search button checks the number, hides the keyboard, shows a progress
 * dialog and sends the access token and number (as "nu") through DeliveryService. The callbacks
 * dismiss the dialog and then either fill the shared data list and show it or show the no-result
 * text.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.adapter.DeliveryAdapter;
import com.bratator.courier.domain.DeliveryInfo;
import com.bratator.courier.engine.DeliveryService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.ProgressDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeliveryActivity extends BaseActivity implements View.OnClickListener{
	
	EditText mEtNO;
	Button mBtnSearch;
	ListView mLvDelivery;
	ImageView ivScan;
	TextView TvNoResult;
	
	// Delivery信息
	private List<DeliveryInfo> data;	
	DeliveryAdapter adapter;		
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   //隐藏标题栏 
		setContentView(R.layout.delivery_info);
		
		initViews();		
		bindEvents();	
	}

	private void initViews() {
		mEtNO = (EditText) findViewById(R.id.et_delivery_no);
		mBtnSearch = (Button) findViewById(R.id.btn_deliveryinfo_search);
		mLvDelivery = (ListView) findViewById(R.id.lv_deliverylist);
		ivScan = (ImageView) findViewById(R.id.iv_scan);
		TvNoResult = (TextView) findViewById(R.id.Tv_noResult);
		
		data = new ArrayList<DeliveryInfo>();
		adapter = new DeliveryAdapter(
			this, 
			data, 
			R.layout.delivery_info_item
		);
		
		mLvDelivery.setAdapter(adapter);
	}
	
	private void bindEvents() {
		mBtnSearch.setOnClickListener(this);
		ivScan.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_scan:
			// 跳转到扫描界面
			Intent intent = new Intent();
			intent.setClass(this, ScanPreviewActivity.class);
			// Request code 0; onActivityResult does not check it, only the result code.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_deliveryinfo_search:// 查询按钮
			// 获取输入的单号
			String no = mEtNO.getText().toString();
			// 验证单号
			if(no.length() <= 5){
				// Numbers of five characters or fewer are rejected before any request, e.g.
				// "12345" fails and "123456" is sent; the text is not trimmed, so spaces count.
				Toast.makeText(this, "单号错误", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 读取保存的用户信息
			UserAccountUtil util = new UserAccountUtil(this);
			UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
			Map<String, String> map = new HashMap<String, String>();
			map.put("accesstoken", userInfo.getToken());		
			map.put("nu", no);	
			
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow((mEtNO.getWindowToken()), 0);
        
	        // 显示进度条对话框
	        ProgressDialogUtils.showProgressDialog(this, "查询中...");
	        
			final DeliveryService service = new DeliveryService(this);
			service.getPagedListByPage(map, new HttpUtil() {
				@Override
				public <T> void doHttpResult(T s, Map<String, String> mapParam) {
					// 取消进度条对话框
		            ProgressDialogUtils.dismissProgressDialog();
		            
					// Old rows are cleared on every success, including an empty one; the adapter
					// is notified only when new rows arrive, and the empty branch hides the list
					// instead.
					data.clear();
					List<DeliveryInfo>  deliveryList = (List<DeliveryInfo>) s;
					if(deliveryList.size() > 0){
						TvNoResult.setVisibility(View.GONE);
						mLvDelivery.setVisibility(View.VISIBLE);
						data.addAll(deliveryList);
						adapter.notifyDataSetChanged();
						
						CommonUtil.showToast(DeliveryActivity.this, "查询成功！");
					}else{
						TvNoResult.setVisibility(View.VISIBLE);
						mLvDelivery.setVisibility(View.GONE);
					}
				}

				@Override
				public <T> void doHttpFailResult(T fail) {
					// 取消进度条对话框
		            ProgressDialogUtils.dismissProgressDialog();
		            
		            // A failed request is shown the same way as an empty result; data keeps its
		            // previous rows but the list is hidden.
		            TvNoResult.setVisibility(View.VISIBLE);
		            mLvDelivery.setVisibility(View.GONE);

				}
			});	
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 处理扫描结果（在界面上显示）
		if (resultCode == RESULT_OK)
		{
			Bundle bundle = null;
			try {
				// The parameter data shadows the data field here; a null returned intent or
				// missing extras throws inside the try and is ignored, which leaves the number
				// field unchanged.
				bundle = data.getExtras();
				mEtNO.setText(bundle.getString("result"));
			} catch (Exception e) {
			}
		}
	} 
}
