package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bratator.courier.common.BaseApplication;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.util.LocationService;
import com.bratator.courier.util.NetCheckUtils;
import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.sdk.DalteDexVoipSDK;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechUtility;
import com.umeng.socialize.PlatformConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * The application of the legacy screens (they cast getApplication() to it): the Volley queue,
 * the location service, push, share platforms and speech, plus what screens hand each other.
 */
public class MyApp extends BaseApplication {

	private static Context context;
	private static RequestQueue queues;

	/** The legacy main screen while it lives (SettingActivity finishes it on sign-out). */
	public Activity mainActivity;
	public LocationService locationService;

	/** The template TmplActivity hands to TmplInfoActivity for editing. */
	private TmplInfo tmplInfo;
	/** Numbers entered on the send screen, to mark repeats. */
	private final Set<String> repeatSet = new HashSet<String>();
	/** Pictures handed from a scan to CompareActivity ("bitmap"). */
	private final Map<String, Object> bitmap = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		queues = Volley.newRequestQueue(context);
		locationService = new LocationService(context);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
		PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		SpeechUtility.createUtility(context, SpeechConstant.APPID + "=YOUR_IFLYTEK_APPID");
		// the VoIP SDK's company information, with the app key and secret its recharge signs with
		DalteDexVoipSDK.setCompanyInfo(this, Constants.DEFAULT_CHANNEL_CODE, "YOUR_APP_KEY", "YOUR_APP_SECRET", "");
	}

	public static Context getContext() {
		return context;
	}

	public static RequestQueue getHttpQueues() {
		return queues;
	}

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public String getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean checkNetWork(Context context) {
		return NetCheckUtils.isNetAvailable(context);
	}

	public Map<String, Object> getBitmap() {
		return bitmap;
	}

	public void setTmplInfo(TmplInfo tmplInfo) {
		this.tmplInfo = tmplInfo;
	}

	public TmplInfo getTmplInfo() {
		return tmplInfo;
	}

	public Set<String> getRepeatSet() {
		return repeatSet;
	}
}
