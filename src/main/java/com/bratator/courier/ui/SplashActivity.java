/*
 * Shows a full-screen splash with the app version and a fade-in, then picks the next screen and
 * finishes itself on every path. With no network it logs the user off and opens the login screen.
 * Otherwise, the first launch (no version stored in the "config" preferences) opens the
 * new-feature screen. Later launches open the main screen if the user is logged in, or the login
 * screen if not.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;

/**
 * 闪屏页面
 */
public class SplashActivity extends Activity {
	SharedPreferences sp;

	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TextView tvVersion=(TextView) findViewById(R.id.tv_splash_version);
		tvVersion.setText("V"+((MyApp)getApplication()).getVersionName());
		// Fades the splash layout from half to full opacity over 1.5 seconds.
		AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
		aa.setDuration(1500);
		findViewById(R.id.ll_splash_main).setAnimation(aa);
		// Must be assigned before login() runs, because isFisrtEnter reads it.
		sp = this.getSharedPreferences("config",MODE_PRIVATE);
		
		if (!((MyApp) getApplication()).checkNetWork(SplashActivity.this)) {
			UserAccountUtil util = new UserAccountUtil(SplashActivity.this);
			util.logoff();
			Intent intent = new Intent(SplashActivity.this,
					LoginActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			login();
		}

	}

	protected void onResume() {
		super.onResume();
		
	}

	private void login() {
		if (isFisrtEnter()) {
			Intent intent = new Intent(SplashActivity.this,
					NewFeatureActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			this.finish();
		} else {
			loadMainUI();
		}
	}

	private void loadMainUI() {
		UserAccountUtil util = new UserAccountUtil(SplashActivity.this);
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		if (!util.hasLogin()) {
			intent = new Intent(SplashActivity.this, LoginActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		this.finish();
	}

	/**
	 * Writes the current version name the first time it finds none, so only the very first call
	 * returns true. The stored value is never compared with the running version, so an upgrade
	 * does not count as a first entry.
	 */
	private boolean isFisrtEnter() {
		String oldVersion = sp.getString("version", null);
		boolean isFirstEnter = false;
		if (oldVersion == null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("version", ((MyApp) getApplication()).getVersionName());
			editor.commit();
			isFirstEnter = true;
		} 
		return isFirstEnter;
	}

}
