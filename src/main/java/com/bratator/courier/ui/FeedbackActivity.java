/*
 * Sends the user's feedback text to the server. Clicking submit rejects text shorter than 10
 * characters. Otherwise it appends the device brand, model, Android version and app version, shows
 * a spinner dialog and posts the access token and text to "/api/common/postfeedback". On errcode 0
 * the screen is replaced by the success layout; any other errcode passes errmsg to
 * CheckLoginStatus.
 */
package com.bratator.courier.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	
	EditText mEtContent;
	Button mBtnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		
		initViews();
		bindEvents();
	}
	
	private void bindEvents() {
		// 绑定事件
		mBtnSubmit.setOnClickListener(this);
	}

	private void initViews() {
		mEtContent = (EditText) findViewById(R.id.et_feedback_content);
		mBtnSubmit = (Button) findViewById(R.id.btn_feedback_submit);
	}
	
	// 实现按钮点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback_submit:
			// 获得内容
			String content = mEtContent.getText().toString();
			// Length counts characters, not bytes, so ten Chinese characters pass while "too
			// short" (9 characters) is rejected.
			if (content.length() < 10) {
				// 验证内容长度
				Toast.makeText(FeedbackActivity.this, "请输入您的宝贵建议或意见！最少10个字符", Toast.LENGTH_SHORT).show();
			} else {
				// The device details are added only after the length check, so they never help
				// short input pass.
				content += "(手机厂商:" + SystemUtil.getDeviceBrand() + "  手机型号："
						+ SystemUtil.getSystemModel() + "  Android版本："
						+ SystemUtil.getSystemVersion() + " 蜂达达版本："
						+ "V" + ((MyApp) getApplication()).getVersionName() + ")";
				
				// 创建进度条对话框
				final ProgressDialog pdLoading = new ProgressDialog(this);
				pdLoading.setMessage("提交中，请稍后……");
				pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdLoading.show(); 
				
				// 调用WebService提交意见
				UserAccountUtil util = new UserAccountUtil(this);

				UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
				Map<String, String> map = new HashMap<String, String>();

				map.put("accesstoken", userInfo.getToken());
				map.put("content", content);
				HttpUtil.doPost(this, "/api/common/postfeedback", "doFeedback", map, new BaseVolley(
						this, BaseVolley.listener, BaseVolley.errorListener) {
					@Override
					public void onSuccess(JSONObject responseText) {
						// 取消进度条对话框(即隐藏进度条窗口)
						if (!FeedbackActivity.this.isDestroyed()) pdLoading.dismiss();
						try {
							int errcode = responseText.getInt("errcode");
							if (errcode == 0) {
		                        // 提交成功，转到成功界面
								setContentView(R.layout.feedback_success);
							} else {
								String errmsg = responseText.getString("errmsg");

								// 检查登录状态
								UserAccountUtil util = new UserAccountUtil(FeedbackActivity.this);
								util.CheckLoginStatus(errmsg);
							} 
						} catch (JSONException e) {
							// A response without "errcode", or a non-zero one without "errmsg",
							// ends here with a toast.
							Toast.makeText(FeedbackActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}

					// Network or server failures leave the typed text in place, so the user can
					// submit again.
					@Override
					public void onError(VolleyError error) {
						// 取消进度条对话框(即隐藏进度条窗口)
						if (!FeedbackActivity.this.isDestroyed()) pdLoading.dismiss();
						// 调用WebService失败
						Toast.makeText(FeedbackActivity.this, "服务器错误：请重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;

		default:
			break;
		}
	}
}
