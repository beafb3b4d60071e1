/*
 * First step of password recovery: requests an SMS code for a phone number, then hands the number
 * and the typed code to ResetPwdActivity. The get-code button validates the number and disables
 * itself. It then posts the phone and a check code built from it to "/api/user/getfindpwdtelcode"
 * and starts a 60-second countdown that re-enables the button when it ends. onDestroy cancels that
 * timer. The next button checks only the code's length, passes type "find", sessionID, phone and
 * code to ResetPwdActivity, and finishes this screen.
 */
package com.bratator.courier.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
	Button mBtnNext;
	Button mBtnTelCode;
	EditText mEtPhone;
	EditText mEtTelCode;	
	
	/**
	 * Set from the trimmed input on each click of either button.
	 */
	String phone;
	String sessionID;
	CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_pwd);
		
		initViews();
		bindEvents();
	}

	@Override
	protected void onDestroy() {
		// Cancelled so that no tick or finish callback updates the button after the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private void bindEvents() {
		// 绑定事件
		mBtnNext.setOnClickListener(this);
		mBtnTelCode.setOnClickListener(this);
	}

	private void initViews() {
		mBtnNext = (Button) findViewById(R.id.btn_findpwd_next);
		mBtnTelCode = (Button) findViewById(R.id.btn_findpwd_gettelcode);
		mEtPhone = (EditText) findViewById(R.id.et_findpwd_phone);
		mEtTelCode = (EditText) findViewById(R.id.et_findpwd_telcode);	
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_findpwd_gettelcode:// 获得验证码
			// 得到输入的手机号，去掉前后的空格,依然存在内部空格，需要验证
			phone = mEtPhone.getText().toString().trim();
			// Accepts exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more; e.g.
			// "13812345678" passes, "12812345678" fails on the second digit, and an inner space
			// also fails.
			if (!phone.matches("^[1][34578][0-9]{9}$")) {
				Toast.makeText(FindPwdActivity.this, "手机号格式错误",
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			// 设置按钮的背景色  
	        mBtnTelCode.setClickable(false);  
	        // The button stays disabled until the countdown's onFinish, so no second request or
	        // second timer can start during the 60 seconds.
	        mBtnTelCode.setBackgroundColor(Color.GRAY);  
			
			// 获取验证码
			// 调用WebService获取验证码
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			map.put("checkcode", CommonUtil.getEncodeCheckCode(phone));

			HttpUtil.doPost(this, "/api/user/getfindpwdtelcode",
					"getFindTelCode", map, new BaseVolley(this,
							BaseVolley.listener, BaseVolley.errorListener) {
						@Override
						public void onSuccess(JSONObject responseText) {
							Log.i("lxt", responseText.toString());
							try {
								int errcode = responseText.getInt("errcode");
								if (errcode == 0) {
									// 验证码获取成功
									Toast.makeText(FindPwdActivity.this,
											"验证码获取成功", Toast.LENGTH_SHORT).show();
								} else {
									String errmsg = responseText
											.getString("errmsg");
									// 获取验证码请求失败，检查登录状态
									UserAccountUtil util = new UserAccountUtil(FindPwdActivity.this);
									// A failure response sends errmsg to CheckLoginStatus and
									// still shows the failure toast; the countdown keeps running
									// either way.
									util.CheckLoginStatus(errmsg);
									// 获取验证码失败
									Toast.makeText(FindPwdActivity.this,
											"验证码获取失败", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// 验证码获取失败
								Toast.makeText(FindPwdActivity.this,
										e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onError(VolleyError error) {

							Toast.makeText(FindPwdActivity.this,
									"服务器错误！请重试", Toast.LENGTH_SHORT).show();
						}
					});
			
			// 验证码倒计时
			timer = new CountDownTimer(60*1000,1000) {
                @Override  
                public void onTick(long millisUntilFinished) {  
                    // Integer division drops the fraction, e.g. 42,300 ms left shows 42.
                    mBtnTelCode.setText(millisUntilFinished / 1000 + "秒后重新发送");  
                }  

                @Override
                @SuppressLint("ResourceAsColor")
				public void onFinish() {  
                    //还原初始值  
                	mBtnTelCode.setText("发送验证码");  
                	mBtnTelCode.setBackgroundResource(R.color.tab_hl_color);  
                	mBtnTelCode.setClickable(true);  
                } 
            };  
            // Started right after the request is queued, however that request ends.
            timer.start();  		
			break;
		case R.id.btn_findpwd_next:
			// 得到输入的手机号，去掉前后的空格,依然存在内部空格，需要验证
			phone = mEtPhone.getText().toString().trim();
			// 得到输入的验证码，去掉前后的空格
			String telCode = mEtTelCode.getText().toString().trim();
			// 验证验证码
			if (telCode.length() != 6) {
				// Only the code's length is checked, which must be exactly 6 after trimming, e.g.
				// "12345" is rejected; the phone is read again here without the format check.
				Toast.makeText(FindPwdActivity.this, "验证码错误",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Disabled before leaving, so a second tap cannot start ResetPwdActivity twice.
			mBtnNext.setClickable(false);
			
			Intent intent = new Intent(this, ResetPwdActivity.class);
			intent.putExtra("type", "find");
			intent.putExtra("sessionid", sessionID);
			intent.putExtra("phone", phone);
			intent.putExtra("telcode", telCode);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so going back from
			// ResetPwdActivity does not return here.
			finish();
			
			break;
		default:
			break;
		}
	}
}
