/*
 * Keeps the signed-in user's details in the private SharedPreferences named "uinfo", and treats
 * the presence of that preferences file on disk as the login state. saveUserInfo writes the
 * fields, GetUserInfo reads them back only when hasLogin finds the file, and logoff deletes the
 * file. CheckLoginStatus sends a server error message either to the login screen or to a Toast.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.bratator.courier.ui.LoginActivity;

import java.io.File;

public class UserAccountUtil {

	/**
	 * Android stores preferences named "uinfo" as uinfo.xml under the app's shared_prefs
	 * directory, so this constant must stay in step with the name passed to getSharedPreferences
	 * in the constructor.
	 */
	private static final String SHARED_UINFO_XML = "uinfo.xml";

	private Context context;

	private SharedPreferences sp;

	public UserAccountUtil(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("uinfo", Context.MODE_PRIVATE);
	}

	public void saveUserInfo(UserInfo userInfo) {
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("phone", userInfo.phone);
		edit.putString("balance", userInfo.balance);
		edit.putString("token", userInfo.token);
		edit.putString("rongToken", userInfo.rongToken);
		edit.putString("giftcount", userInfo.giftCount);
		edit.putString("leftAvailableMin", userInfo.leftAvailableMin);
		// commit writes synchronously, so once it succeeds the file exists and hasLogin reports
		// true; its boolean result is ignored.
		edit.commit();
	}

	public UserInfo GetUserInfo() {
		UserInfo userInfo = null;
		// Returns null when the file is absent; missing keys fall back to "" for text fields and
		// to "0.0" or "0" for the amounts.
		if (hasLogin()) {
			String phone = sp.getString("phone", "");
			String balance = sp.getString("balance", "0.0");
			String giftcount = sp.getString("giftcount", "0");
			String leftAvailableMin = sp.getString("leftAvailableMin", "0");
			String token = sp.getString("token", "");
			String rongToken = sp.getString("rongToken", "");
			userInfo = new UserInfo();
			userInfo.setBalance(balance);
			userInfo.setPhone(phone);
			userInfo.setToken(token);
			userInfo.setLeftAvailableMin(leftAvailableMin);
			userInfo.setGiftCount(giftcount);
			userInfo.setRongToken(rongToken);
		}
		return userInfo;
	}


	public void CheckLoginStatus(String errmsg) {
		// Only this exact message, which means the login is no longer valid, opens LoginActivity;
		// any other text is shown as a Toast and logged under the tag "lxt".
		if ("无效登录状态".equals(errmsg)) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
			Log.i("lxt", errmsg);
		}
	}

	public boolean hasLogin() {
		boolean result = false;
		// The check reads the disk, not sp, so it reports whether the preferences file has been
		// written.
		File pass = new File(context.getApplicationInfo().dataDir + "/shared_prefs", SHARED_UINFO_XML);
		if (pass.exists()) {
			result = true;
		}
		return result;
	}

	/**
	 * 注销，删除登陆口令文件
	 * 
	 */
	public boolean logoff() {
		boolean result = false;
		File pass = new File(context.getApplicationInfo().dataDir + "/shared_prefs", SHARED_UINFO_XML);
		if (pass.exists()) {
			// Only the file is removed and sp's entries are not cleared here; the method returns
			// false when there was no file.
			pass.delete();
			result = true;
		}
		return result;
	}

	/**
	 * This is an inner, non-static class, so creating one needs a UserAccountUtil instance, and
	 * saveUserInfo reads its private fields directly.
	 */
	public class UserInfo {

		private String phone;
		private String balance;
		private String giftCount;
		public String getLeftAvailableMin() {
			return leftAvailableMin;
		}

		public void setLeftAvailableMin(String leftAvailableMin) {
			this.leftAvailableMin = leftAvailableMin;
		}

		private String leftAvailableMin;
		private String token;
		private String rongToken;

		public String getGiftCount() {
			return giftCount;
		}

		public void setGiftCount(String giftCount) {
			this.giftCount = giftCount;
		}

		@Override
		public String toString() {
			// giftCount and leftAvailableMin are not part of this text.
			return "UserInfo [phone=" + phone + ", balance=" + balance + ", token=" + token + ", rongToken=" + rongToken + "]";
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getBalance() {
			return balance;
		}

		public void setBalance(String balance) {
			this.balance = balance;
		}

		public String getRongToken() {
			return rongToken;
		}

		public void setRongToken(String rongToken) {
			this.rongToken = rongToken;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

	}

}
