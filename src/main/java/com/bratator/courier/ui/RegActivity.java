/*
 * Registers a new account by phone number, SMS code and password through HTTP posts. onStart
 * borrows the app-wide LocationService, and its listener fills point, prov, city and addr, which
 * onClick later adds to the register request. onStop detaches the listener again. The code button
 * validates the number, posts to getregtelcode and runs a 60-second countdown before it can be
 * pressed again. The register button checks the form in order and posts to register, and on
 * success the entered phone and password go back to the caller as the activity result.
 */
package com.bratator.courier.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.bratator.courier.R;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.LocationService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends BaseActivity implements View.OnClickListener {
	EditText mPhone, mTelCode, mPwd, mRePwd;
	TextView mTvErrTip;
	TextView tvProtocol;
	Button mBtnReg, mBtnTelCode;
	private String phone, pwd, telCode, rePwd, sessionID;
	private LocationService locationService;
	private String point = "", prov = "", city = "", addr = "";
	CountDownTimer timer;
	/**
	 * Ignores null fixes and server errors. The first usable fix fills the location fields and
	 * stops the service, so no later fix is taken until onStart starts it again. point is written
	 * as longitude, then latitude.
	 */
	private BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null
					&& location.getLocType() != BDLocation.TypeServerError) {
				point = location.getLongitude() + "," + location.getLatitude();
				prov = location.getProvince();
				city = location.getCity();
				addr = location.getAddrStr();
				locationService.stop();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);
		initViews();
		bindEvents();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private void initViews() {
		mBtnReg = (Button) findViewById(R.id.btn_reg);
		mBtnTelCode = (Button) findViewById(R.id.btn_reg_telcode);
		mPhone = (EditText) findViewById(R.id.et_reg_phone);
		mTelCode = (EditText) findViewById(R.id.et_reg_telcode);
		mPwd = (EditText) findViewById(R.id.et_reg_pwd);
		mRePwd = (EditText) findViewById(R.id.et_reg_repwd);
		tvProtocol = (TextView) findViewById(R.id.tv_reg_protocol); // 协议
		mTvErrTip = (TextView) findViewById(R.id.tv_reg_errtip);
	}

	private void bindEvents() {
		mBtnReg.setOnClickListener(this);
		mBtnTelCode.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		// Gives live feedback while typing: empty text hides the tip, a length outside 6 to 16
		// shows the length message, and otherwise checkPwd decides. Length is measured before
		// trimming, and the content check runs after trimming.
		mPwd.addTextChangedListener(new TextWatcher() {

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
				if (s.length() == 0) {
					mTvErrTip.setVisibility(View.INVISIBLE);
				} else {
					if (s.length() < 6 || s.length() > 16) {
						mTvErrTip.setText("密码在6-16个字符！");
						mTvErrTip.setVisibility(View.VISIBLE);
					} else {
						boolean pwdFlag = checkPwd(s.toString().trim());
						if (!pwdFlag) {
							mTvErrTip.setText("密码由英文字母和数字组成！");
							mTvErrTip.setVisibility(View.VISIBLE);
						} else {
							mTvErrTip.setVisibility(View.INVISIBLE);
						}
					}
				}

			}

		});
	}

	// 密码中至少含有一个数字和一个英文字母时返回true
	private boolean checkPwd(String pwd) {
		// Characters other than ASCII digits and letters are neither counted nor rejected, so
		// "abc12!" passes and "123456" fails.
		int num = 0, mChar = 0; // 0-9有几个，a-z,A-Z有几个
		char ch;
		for (int i = 0; i < pwd.length(); i++) {
			ch = pwd.charAt(i);
			if ((ch >= '0' && ch <= '9')) {
				num++;
			} else if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
				mChar++;
			}
		}
		boolean pwdFlag = false;
		if (num > 0 && mChar > 0) {
			pwdFlag = true;
		}
		return pwdFlag;
	}

	@Override
	protected void onStop() {
		// Unregistering before stopping keeps the shared service from calling this screen while it
		// is hidden. onStart registers the listener again and restarts the service.
		locationService.unregisterListener(mListener); // 注销掉监听
		locationService.stop(); // 停止定位服务
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// -----------location config ------------
		locationService = ((MyApp) getApplication()).locationService;
		locationService.registerListener(mListener);
		// The from extra picks the location option: 0 or absent uses the default client option, 1
		// uses getOption, and any other value keeps whatever option the service already has.
		int type = getIntent().getIntExtra("from", 0);
		if (type == 0) {
			locationService.setLocationOption(locationService
					.getDefaultLocationClientOption());
		} else if (type == 1) {
			locationService.setLocationOption(locationService.getOption());
		}
		locationService.start();// 定位SDK
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reg_telcode: // 发送验证码
			// The button is made unclickable before any check, so repeated taps cannot send a
			// second request. Each failure path below, and the countdown's onFinish, makes it
			// clickable again.
			mBtnTelCode.setClickable(false);
			phone = mPhone.getText().toString().trim();
			// Eleven digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits.
			if (!phone.matches("^[1][34578][0-9]{9}$")) {
				mTvErrTip.setText("手机号格式错误");
				mTvErrTip.setVisibility(View.VISIBLE);
				mBtnTelCode.setClickable(true);
				break;
			}
			mTvErrTip.setVisibility(View.INVISIBLE);
			sendCode();
			break;
		case R.id.btn_reg: // 立即注册
			phone = mPhone.getText().toString().trim();
			telCode = mTelCode.getText().toString().trim();
			pwd = mPwd.getText().toString().trim();
			rePwd = mRePwd.getText().toString().trim();
			// Checks run in a fixed order and stop at the first failure, each showing its own
			// message in mTvErrTip: length, letters and digits, match with the repeat, code
			// present, phone present.
			if (pwd.length() < 6 || pwd.length() > 16) {
				mTvErrTip.setText("密码在6-16个字符！");
				mTvErrTip.setVisibility(View.VISIBLE);
				break;
			}
			// 密码不能只有数字
			boolean pwdFlag = checkPwd(pwd);
			if (!pwdFlag) {
				mTvErrTip.setText("密码由英文字母和数字组成！");
				mTvErrTip.setVisibility(View.VISIBLE);
				break;
			}
			if (!pwd.equals(rePwd)) {
				mTvErrTip.setText("两次密码不一样！");
				mTvErrTip.setVisibility(View.VISIBLE);
				break;
			}
			if (TextUtils.isEmpty(telCode)) {
				mTvErrTip.setText("验证码不能为空！");
				mTvErrTip.setVisibility(View.VISIBLE);
				break;
			}
			if (TextUtils.isEmpty(phone)) {
				mTvErrTip.setText("手机号不能为空");
				mTvErrTip.setVisibility(View.VISIBLE);
				break;
			}
			// Blocks a second submit while the request is pending; the error branches re-enable
			// the button.
			mBtnReg.setClickable(false);
			final ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage("注册中，请稍后……");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			map.put("password", pwd);
			map.put("telcode", telCode);
			map.put("platform", 1 + "");
			map.put("vName", ((MyApp) getApplication()).getVersionName());
			map.put("vCode", ((MyApp) getApplication()).getVersionCode());
			map.put("point", point);
			// Administrative suffixes are removed: a province of 广东省 is sent as 广东, and a city
			// ending in 市 loses that character. addr is sent only when city is non-empty.
			map.put("prov", TextUtils.isEmpty(prov) ? "" : prov.replace("省",
					"").replace("市", ""));
			map.put("city", TextUtils.isEmpty(city) ? "" : city.replace("市", ""));
			map.put("addr", TextUtils.isEmpty(city) ? "" : addr);
			HttpUtil.doPost(this, "/api/user/register", "doReg", map, new BaseVolley(
					this, BaseVolley.listener, BaseVolley.errorListener) {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						int errcode = jsonObject.getInt("errcode");
						if (errcode == 0) {
							// Dismissal is skipped once the activity is destroyed, when the dialog
							// no longer has a live activity window.
							if (!RegActivity.this.isDestroyed()) pDialog.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									RegActivity.this);
							// The dialog is not cancelable, so the only way out is the 去登录 button,
							// which returns phone and pwd with RESULT_OK for the caller to sign
							// in.
							builder.setCancelable(false);
							builder.setTitle("提示");
							builder.setMessage(jsonObject.getString("msg"));
							builder.setPositiveButton("去登录",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.putExtra("phone", phone);
											intent.putExtra("pwd", pwd);
											setResult(RESULT_OK,
													intent);
											finish();
										}
									});
							builder.create().show();
						} else {
							if (!RegActivity.this.isDestroyed()) pDialog.dismiss();
							mBtnReg.setClickable(true);
							mTvErrTip.setText("注册错误:"
									+ jsonObject.getString("errmsg"));
							mTvErrTip.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						if (!RegActivity.this.isDestroyed()) pDialog.dismiss();
						mBtnReg.setClickable(true);
						mTvErrTip.setText("解析错误:" + e.getMessage());
						mTvErrTip.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onError(VolleyError error) {
					if (!RegActivity.this.isDestroyed()) pDialog.dismiss();
					mBtnReg.setClickable(true);
					mTvErrTip.setText("网络异常！请联系客服");
					mTvErrTip.setVisibility(View.VISIBLE);
				}
			});
			break;
		case R.id.tv_reg_protocol: // 用户协议
			Intent intent = new Intent(this, InfoActivity.class);
			intent.putExtra("title", "用户协议");
			intent.putExtra("url", "/mobile/home/tip");
			startActivity(intent);
			break;
		}
	}

	/**
	 * Counts attempts across the retry chain in onError. It starts at 1 and retries while below 3,
	 * which gives three attempts in all before the error tip appears.
	 */
	private int sendCount = 1; // 验证码发送次数
	private void sendCode() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("checkcode", CommonUtil.getEncodeCheckCode(phone));
		HttpUtil.doPost(this, "/api/user/getregtelcode", "getRegTelCode", map,
				new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject.getInt("errcode") == 0) {
								// The button stays unclickable during the countdown, whose label
								// counts down once per second. After 60 seconds onFinish restores
								// its text, colour and clickability.
								mBtnTelCode.setBackgroundColor(Color.GRAY);
								Toast.makeText(RegActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
								timer = new CountDownTimer(1000 * 60, 1000) {
			
									@Override
									public void onTick(long millisUntilFinished) {
										mBtnTelCode.setText(millisUntilFinished / 1000 + "秒后重新发送");
									}
			
									@Override
									public void onFinish() {
										mBtnTelCode.setText("发送验证码");
										mBtnTelCode.setBackgroundColor(getResources().getColor(R.color.tab_hl_color));
										mBtnTelCode.setClickable(true);
									}
								};
								timer.start();
							} else {
								mTvErrTip.setText("错误:" + jsonObject.getString("errmsg"));
								mTvErrTip.setVisibility(View.VISIBLE);
								mBtnTelCode.setClickable(true);
							}
						} catch (JSONException e) {
							mTvErrTip.setText("错误:" + e.getMessage());
							mTvErrTip.setVisibility(View.VISIBLE);
							mBtnTelCode.setClickable(true);
						}
					}
			
					@Override
					public void onError(VolleyError error) {
						if(sendCount<3){
							sendCount++;
							sendCode();
						}else{
							mTvErrTip.setText("网络异常！请联系客服");
							mTvErrTip.setVisibility(View.VISIBLE);
							mBtnTelCode.setClickable(true);
						}
					}
				});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) { // 实现点击EditText以外地方隐藏软键盘
		// Only the ACTION_DOWN of a gesture is examined, and the event is always passed on to
		// super, so the touched view still receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	// 焦点在EditText上且点击位置在其范围之外时返回true
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Compares the touch point with the focused EditText's rectangle in window coordinates.
		// Because the comparisons are strict, a touch on the edge counts as outside: for left 40
		// and width 200, x = 240 hides the keyboard.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	// 关闭软键盘
	private void hideSoftInput(IBinder token) {
		// A view with no attached window has a null token, and then nothing is done.
		if (token != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
