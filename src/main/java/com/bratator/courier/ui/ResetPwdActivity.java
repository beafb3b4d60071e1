/*
 * Lets a user set a new password in one of two modes, chosen by the "type" intent extra. In
 * recovery mode ("find"), the phone number and verification code arrive as extras, the
 * old-password field is hidden, and the new password goes to /api/user/resetpwd. In any other
 * mode, the stored access token and the old password go to /api/user/changepwd. onClick checks the
 * new password locally and posts the form through HttpUtil, and the BaseVolley callbacks close the
 * spinner and then either leave the screen or toast the server's errmsg.
 */
package com.bratator.courier.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity implements OnClickListener {
	EditText mEtOldPwd;
	EditText mEtNewPwd;
	EditText mEtReNewPwd;
	Button mBtnOK;
	TextView mTvResetPwdTitle;
	/**
	 * Holds the mode; when the extra is missing it is null, which every "find".equals check treats
	 * as change mode.
	 */
	String type = "";
	String sessionID = "";
	String phone = "";
	String telCode = "";
	String token = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// type is read before initViews because initViews branches on it to pick the title, extras
		// and visible fields.
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.reset_pwd);
		initViews();
		bindEvents();
	}
	
	private void initViews(){
		mTvResetPwdTitle = (TextView) findViewById(R.id.tv_resetpwd_title);
		mEtNewPwd = (EditText) findViewById(R.id.et_resetpwd_newpwd);
		mEtReNewPwd = (EditText) findViewById(R.id.et_resetpwd_renewpwd);
		mEtOldPwd = (EditText) findViewById(R.id.et_resetpwd_oldpwd);
		mBtnOK = (Button) findViewById(R.id.btn_resetpwd_ok);
		if ("find".equals(type)){
			Intent intent = getIntent();
			sessionID = intent.getStringExtra("sessionid");
			telCode = intent.getStringExtra("telcode");
			phone = intent.getStringExtra("phone");
			mEtOldPwd.setVisibility(View.GONE);
			mTvResetPwdTitle.setText("找回密码");
		}else{
			mTvResetPwdTitle.setText("修改密码");
			// Change mode needs the stored login token; it is read once here and later sent as
			// accesstoken.
			token = new UserAccountUtil(this).GetUserInfo().getToken();
		}
	}
	private void bindEvents(){
		mBtnOK.setOnClickListener(this);
	}
	@Override
	public void onClick(View arg) {
			switch(arg.getId()){
			case R.id.btn_resetpwd_ok:
				String oldPwd = mEtOldPwd.getText().toString().trim();
				
				String newPwd = mEtNewPwd.getText().toString().trim();
				String reNewPwd = mEtReNewPwd.getText().toString().trim();
				// Inputs are trimmed first, so "  abc12 " counts as 5 characters and is rejected;
				// break leaves the switch without sending anything.
				if (newPwd.length() < 6){
					Toast.makeText(this, "密码最少6位字符！", Toast.LENGTH_SHORT)
					.show();
					break;
				}
				if (!newPwd.equals(reNewPwd)){
					Toast.makeText(this, "两次密码不相同！", Toast.LENGTH_SHORT)
					.show();
					break;
				}
				Map<String, String> map = new HashMap<String, String>();
				String url = "/api/user/changepwd";
				if ("find".equals(type)){
					url = "/api/user/resetpwd";
					map.put("phone", phone);
					map.put("telcode", telCode);
					map.put("newpwd", newPwd);
				}else{
					map.put("accesstoken", token);
					map.put("newpwd", newPwd);
					map.put("oldpwd", oldPwd);
				}
				final ProgressDialog pdLoading = new ProgressDialog(this);
				pdLoading.setMessage("登录中，请稍后……");
				pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdLoading.show();
				HttpUtil.doPost(this, url, "resetPwd", map, 
						new BaseVolley(this, BaseVolley.listener,
								BaseVolley.errorListener) {

							@Override
							public void onSuccess(JSONObject jsonObject) {
								pdLoading.dismiss();
								try {
									if (jsonObject.getInt("errcode") == 0) {
										// Recovery mode opens the login screen so the user can
										// sign in with the new password, while change mode just
										// returns to the previous screen.
										if ("find".equals(type)){
											Intent intent = new Intent(ResetPwdActivity.this, LoginActivity.class);
											startActivity(intent);
											finish();
										}else{
											finish();
										}
										
									} else {
										Toast.makeText(ResetPwdActivity.this, 
												jsonObject.getString("errmsg"), Toast.LENGTH_SHORT)
												.show();
									}
								} catch (JSONException e) {
									// Reached when errcode is missing from the reply, or when
									// errmsg is missing on a failure reply; the spinner has
									// already been dismissed above.
									Toast.makeText(ResetPwdActivity.this, 
											e.getMessage(), Toast.LENGTH_SHORT)
											.show();
								}
							}

							@Override
							public void onError(VolleyError volleyError) {
								pdLoading.dismiss();
								Toast.makeText(ResetPwdActivity.this, 
										volleyError.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}

						});
				break;
			default:
				break;
		}
	}

}
