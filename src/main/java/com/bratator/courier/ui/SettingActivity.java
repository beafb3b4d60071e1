/*
 * Settings screen with four actions: change password, toggle push notifications, clear cached
 * files and sign out. The push switch mirrors the inverted "disablePush" flag in SPUtils and
 * drives JPush directly. Cache clearing runs on a worker thread and reports back through mHandler,
 * which refreshes the size label on the UI thread. Signing out asks for confirmation and posts the
 * stored token to /api/user/logout. Only after errcode 0 does it wipe the local session, template
 * data and cached flags and return to the login screen.
 */
package com.bratator.courier.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.TmplService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.DataCleanManager;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements OnClickListener {
	Button mBtnSignout;
	RelativeLayout mRlChangePwd;
	RelativeLayout mRlClear;
	TextView mTvClear;
	/**
	 * Directory whose size is shown on the clear-cache row and which the clear action empties
	 * together with logPath.
	 */
	String path = Environment.getExternalStorageDirectory() + "/com.bratator.courier/cache/record/";
	String logPath = Environment.getExternalStorageDirectory() + "/com.bratator.courier/crash/";
	SwitchButton mSBPush;//推送消息开关
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		intiViews();
		bindEvents();
	}
	
	private void bindEvents(){
		mBtnSignout.setOnClickListener(this);
		mRlChangePwd.setOnClickListener(this);
		mRlClear.setOnClickListener(this);
		mSBPush.setOnClickListener(this);
	}
	
	private void intiViews(){
		mBtnSignout = (Button) findViewById(R.id.btn_setting_signout);
		mRlChangePwd = (RelativeLayout) findViewById(R.id.rl_setting_changepwd);
		mRlClear = (RelativeLayout) findViewById(R.id.rl_setting_clear);
		mTvClear = (TextView) findViewById(R.id.tv_setting_clear);
		mSBPush = (SwitchButton) findViewById(R.id.sb_setting_push);
		boolean disable = SPUtils.getBoolean(this,"disablePush");
		// The stored flag records that push is off, so the switch is set to its negation.
		mSBPush.setChecked(!disable);
		// If the size cannot be computed, the label keeps its layout text and the screen still
		// opens.
		try {
			mTvClear.setText(DataCleanManager.getCacheSize(new File(path)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.rl_setting_changepwd:
			Intent intent;
			if (new UserAccountUtil(arg0.getContext()).hasLogin()){
				intent = new Intent(arg0.getContext(),ResetPwdActivity.class);
				// Any type other than "find" makes ResetPwdActivity run in change-password mode,
				// which needs a logged-in token, so users without a session are sent to login
				// instead.
				intent.putExtra("type", "reset");
			}else{
				intent = new Intent(arg0.getContext(),LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.sb_setting_push://推送消息开关
			// The switch's checked state at click time decides the action, and the flag is saved
			// alongside it so the next visit shows the same state.
			if(mSBPush.isChecked()){
				JPushInterface.resumePush(getApplicationContext());
				SPUtils.putBoolean(this,"disablePush",false);
			}else{
				JPushInterface.stopPush(getApplicationContext());
				SPUtils.putBoolean(this,"disablePush",true);
			}
			break;
		case R.id.rl_setting_clear:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("是否清除缓存");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
								// File deletion runs off the UI thread; the worker does not touch
								// mTvClear itself but sends message 1 to mHandler once all four
								// clears have returned.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										DataCleanManager.cleanInternalCache(SettingActivity.this);
								     	DataCleanManager.cleanExternalCache(SettingActivity.this);
								     	DataCleanManager.cleanCustomCache(path);
								     	DataCleanManager.cleanCustomCache(logPath);
								     	mHandler.sendEmptyMessage(1);
									}
								}).start();
								
								
						}
					});

			builder.setNegativeButton("否", null);
			builder.create().show();
			break;
		case R.id.btn_setting_signout:
			final UserAccountUtil util = new UserAccountUtil(arg0.getContext());
			// Signing out with no session only shows a toast; no dialog is shown and no request is
			// made.
			if (!util.hasLogin()){
				Toast.makeText(this, "没有登录！", Toast.LENGTH_SHORT)
				.show();
				break;
			}
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("提示");
			builder1.setMessage("是否注销登录");
			builder1.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							final UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
							Map<String, String> map = new HashMap<String, String>();
							map.put("accesstoken", userInfo.getToken());
							ProgressDialogUtils.showProgressDialog(SettingActivity.this, "注销中，请稍后……");
							HttpUtil.doPost(SettingActivity.this, "/api/user/logout", "logout", map, 
									new BaseVolley(SettingActivity.this, BaseVolley.listener,
											BaseVolley.errorListener) {

										@Override
										public void onSuccess(JSONObject jsonObject) {
											ProgressDialogUtils.dismissProgressDialog();
											try {
												// Local state is cleared only after the server
												// confirms, so a rejected request leaves the user
												// signed in.
												if (jsonObject.getInt("errcode") == 0) {
													util.logoff();
													//清空tmpl_id
													SPUtils.putString(SettingActivity.this,"tmpl_id","");
													//清空本地缓存的手机号
													SPUtils.putBoolean(SettingActivity.this,"phone_status",false);
													//清空本地存储的模板数据库信息
													TmplService ts = new TmplService(SettingActivity.this);
													ts.delAllTmpl();
													Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
													startActivity(intent);
													finish();
													// The main screen held by MyApp is finished too, so
													// back from the login screen does not return to a
													// signed-in page.
													if (((MyApp) getApplication()).mainActivity != null) {
														((MyApp) getApplication()).mainActivity.finish();
													}
													Toast.makeText(SettingActivity.this, "安全退出！", Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(SettingActivity.this, 
															jsonObject.getString("errmsg"), Toast.LENGTH_SHORT)
															.show();
												}
											} catch (Exception e) {
												// Catches any failure while reading the reply or
												// clearing local data, including a missing errmsg,
												// and shows its message with an error prefix.
												Toast.makeText(SettingActivity.this, 
														"错误："+e.getMessage(), Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void onError(VolleyError volleyError) {
											ProgressDialogUtils.dismissProgressDialog();
											Toast.makeText(SettingActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
										}
									});
							
					}});
			builder1.setNegativeButton("否", null);
			builder1.create().show();
			break;
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs where
	 * the label may be updated; what value 1 is the only code it handles.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				try {
					CommonUtil.showToast(SettingActivity.this, "清理完成！");
					// Recomputes the size after clearing; any exception here is ignored and the
					// old text stays.
					mTvClear.setText(DataCleanManager.getCacheSize(new File(path)));
				} catch (Exception e) {
				}
				break;
			}
		}
	};
}
