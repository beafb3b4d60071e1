/*
 * A home-screen fragment that shows today's message-sending counts, the account's saved balance
 * fields, an announcement and a reply badge, all fetched from "/api/message/index" by initData.
 * initData runs from onCreateView, onResume, the location listener after a usable fix, the
 * swipe-refresh handler and EventBus SendMsgBean posts, and each caller builds its own parameter
 * map. The shared location service is started in initViews and stopped after the first usable fix
 * or in onStop; onResume restarts it only when onStop set locationStopped. Tile clicks open the
 * login screen when nobody is logged in, and otherwise open the matching screen.
 */
package com.bratator.courier.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.bratator.courier.R;
import com.bratator.courier.bean.SendMsgBean;
import com.bratator.courier.customview.BadgeView;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BannerImageLoader;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.LocationService;
import com.bratator.courier.util.SPUtils;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Fragment implements View.OnClickListener {
	private Context mContext;
	/**
	 * Tiles that get click listeners in bindEvents; all of them route through onClick.
	 */
	LinearLayout llSend, llUserReply, llCheckMsg, llCheckDelivery, llCharge,
			llPhone, llConsult;
	TextView tvAd;
	/**
	 * mTvSuccessRatio is filled from the row labelled 发送异常 in initData, not from a computed ratio.
	 */
	TextView mTvSendAll, mTvSendSuccess, mTvSendFailed, mTvSuccessRatio;
	BadgeView mBadge;
	SwipeRefreshLayout srfReload;
	/**
	 * Cached access token. The location listener, refreshHandler and needRefresh re-read it from
	 * UserAccountUtil, while onResume reuses whatever value is cached.
	 */
	String token;
	LinearLayout llIntroduce;

	// 置顶广告
	private Banner mBanner;
	// 定位使用
	private LocationService locationService;
	/**
	 * Set only by mListener; point holds "longitude,latitude".
	 */
	private String point = "";
	private String prov = "";
	private String city = "";
	private String addr = "";
	/**
	 * Set by onStop so that onResume knows to re-register mListener and restart location.
	 */
	private boolean locationStopped = false;

	// 版本名
	String vName = "";
	// 版本号
	String vCode = "";
	/**
	 * Empty until initViews reads it; onCreateView calls initViews before building its map, so the
	 * first request carries the id.
	 */
	private String jpushRegID = "";
	/**
	 * The "config" preferences; templatesVersion is read from here with a default of "0".
	 */
	SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registering here lets needRefresh receive SendMsgBean posts; onDestroy unregisters it.
		super.onCreate(savedInstanceState);
		//注册eventbus
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.main_home, container, false);

		// Kept for the request callbacks and the location listener, which run after this method
		// returns.
		mContext = getActivity();

		vName = ((MyApp) getActivity().getApplication()).getVersionName();
		vCode = ((MyApp) getActivity().getApplication()).getVersionCode();

		sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		initViews(view);
		// 绑定事件
		bindEvents();

		UserAccountUtil userAccountUtil = new UserAccountUtil(getActivity());
		UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
		token = userInfo.getToken();
		// Base request map. The refresh handler and needRefresh send only accesstoken and
		// templatesVersion, and the location listener adds version and position fields.
		Map<String, String> map = new HashMap<String, String>();
		map.put("accesstoken", token);
		map.put("platform", "1");
		map.put("templatesVersion", sp.getString("templatesVersion", "0"));
		map.put("jpushregid", jpushRegID);
		initData(map, userAccountUtil);

		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		UserAccountUtil userAccountUtil = new UserAccountUtil(getActivity());
		Map<String, String> map = new HashMap<String, String>();
		map.put("accesstoken", token);
		map.put("platform", "1");
		map.put("templatesVersion", sp.getString("templatesVersion", "0"));
		map.put("jpushregid", jpushRegID);
		initData(map, userAccountUtil);
		mBanner.isAutoPlay(true);
		if (locationStopped) {
			locationService.registerListener(mListener);
			locationService.start();
			locationStopped = false;
		}
	}

	/**
	 * Posts the map and, on errcode 0, saves money, giftcount and leftAvailableMin into the stored
	 * user info, then fills the announcement, stats and badge. A non-zero errcode passes errmsg to
	 * CheckLoginStatus. Any exception, such as a missing key or a non-numeric replycount, shows a
	 * toast, and anything already updated before it stays updated.
	 */
	private void initData(Map<String, String> map,
			final UserAccountUtil userAccountUtil) {
		HttpUtil.doPost(mContext, "/api/message/index", "doInit", map,
				new BaseVolley(mContext, BaseVolley.listener, BaseVolley.errorListener) {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int errcode = result.getInt("errcode");
							if (errcode == 0) {
								String balance = result.getString("money");
								String giftCount = result.getString("giftcount");
								UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
								userInfo.setBalance(balance);
								userInfo.setGiftCount(giftCount);
								userInfo.setLeftAvailableMin(result.getString("leftAvailableMin"));
								userAccountUtil.saveUserInfo(userInfo);
								tvAd.setText(result.getString("ad"));
								// "data" is an array of [label, value] pairs. For example,
								// ["今日发送", 12] sets mTvSendAll to "12". Unknown labels are
								// ignored; the first two labels read the value as an int and the
								// last two as a string.
								JSONArray statusJson = result.getJSONArray("data");
								for (int i = 0; i < statusJson.length(); i++) {
									String type = statusJson.getJSONArray(i).getString(0);
									if ("今日发送".equals(type)) {
										int count = statusJson.getJSONArray(i).getInt(1);
										mTvSendAll.setText(count + "");
									} else if ("发送成功".equals(type)) {
										int successCount = statusJson.getJSONArray(i).getInt(1);
										mTvSendSuccess.setText(successCount + "");
									} else if ("发送失败".equals(type)) {
										mTvSendFailed.setText(statusJson.getJSONArray(i).getString(1));
									} else if ("发送异常".equals(type)) {
										mTvSuccessRatio.setText(statusJson.getJSONArray(i).getString(1));
									}
								}
								// replycount arrives as a string. "3" shows "3" on the badge,
								// which slides in 20 px from the left with a 200 ms bounce; 0 or a
								// negative value hides the badge without animation.
								int replyCount = Integer.parseInt(result.getString("replycount"));
								if (replyCount > 0) {
									mBadge.setText(replyCount + "");
									// 设置平移动画
									TranslateAnimation animation = new TranslateAnimation(
											-20f, 0, 0, 0);
									animation.setInterpolator(new BounceInterpolator());
									animation.setDuration(200);

									// 显示角标并执行动画
									mBadge.show(animation);
								} else {
									mBadge.hide(false);
								}
							} else {
								// This local variable shadows the userAccountUtil parameter inside
								// this branch.
								UserAccountUtil userAccountUtil = new UserAccountUtil(mContext);
								userAccountUtil.CheckLoginStatus(result .getString("errmsg"));

							}
						} catch (Exception e) {
							Toast.makeText(mContext,"错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(VolleyError error) {
						Toast.makeText(mContext, "网络错误：请重新刷新", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Skips null fixes, TypeServerError and a location type of 505. Any other fix records the
	 * position and, when a user is logged in, reloads with the position fields added.
	 */
	private BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (null != location
					&& location.getLocType() != BDLocation.TypeServerError
					&& 505 != location.getLocType()) {
				point = location.getLongitude() + ","
						+ location.getLatitude();// 经度，纬度
				prov = location.getProvince();
				city = location.getCity();
				addr = location.getAddrStr();

				UserAccountUtil userAccountUtil = new UserAccountUtil(mContext);
				if (userAccountUtil.hasLogin()) {
					UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
					token = userInfo.getToken();
					Map<String, String> map = new HashMap<String, String>();
					map.put("accesstoken", token);
					map.put("platform", "1");
					map.put("templatesVersion", sp.getString("templatesVersion","0"));
					map.put("vName", vName);
					map.put("vCode", vCode);
					map.put("point", point);
					// Every 省 and 市 character is removed from the province and every 市 from the
					// city. For example, "广东省" becomes "广东" and "深圳市" becomes "深圳".
					map.put("prov", prov.replace("省", "").replace("市", ""));
					map.put("city", city.replace("市", ""));
					map.put("addr", addr);
					map.put("jpushregid", jpushRegID);
					//储存地址信息
					if (TextUtils.isEmpty(SPUtils.getString(mContext, "contact_address"))) {
						SPUtils.putString(mContext, "contact_address", prov + city + addr);
					}
					initData(map, userAccountUtil);
				} else {
					Toast.makeText(mContext, "请先登录！", Toast.LENGTH_SHORT).show();
				}

				// 记得停止，降低功耗，每次使用完成后调用stop
				locationService.stop();
			}
		}

	};

	// 绑定事件
	private void bindEvents() {
		// The four send_* statistic views get their listeners in initViews instead.
		llSend.setOnClickListener(this);
		llUserReply.setOnClickListener(this);
		llCheckMsg.setOnClickListener(this);
		llCheckDelivery.setOnClickListener(this);
		llCharge.setOnClickListener(this);
		llPhone.setOnClickListener(this);
		// A new thread posts an empty Message to refreshHandler, so the reload itself runs on the
		// handler's thread.
		srfReload.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 开始刷新
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						refreshHandler.sendMessage(msg);
					}
				}).start();

			}
		});
	}

	// 初始化控件
	private void initViews(View view) {
		tvAd = (TextView) view.findViewById(R.id.tv_ad); // 公告
		llSend = (LinearLayout) view.findViewById(R.id.ll_home_sendmsg); // 发短信
		llUserReply = (LinearLayout) view.findViewById(R.id.ll_home_userreply); // 回复
		// The badge is attached to the home_menu_reply view and is shown or hidden by initData.
		mBadge = new BadgeView(view.getContext(),
				view.findViewById(R.id.home_menu_reply));
		llPhone = (LinearLayout) view.findViewById(R.id.ll_home_phone); // 网络电话
		llCheckMsg = (LinearLayout) view.findViewById(R.id.ll_home_checkmsg); // 查看短信
		llCheckDelivery = (LinearLayout) view.findViewById(R.id.ll_home_delivery); // 核对发件箱
		llCharge = (LinearLayout) view.findViewById(R.id.ll_home_charge); // 充值
		mTvSendAll = (TextView) view.findViewById(R.id.tv_home_sendall);
		mTvSendSuccess = (TextView) view.findViewById(R.id.tv_home_sendsuccess);
		mTvSendFailed = (TextView) view.findViewById(R.id.tv_home_sendfailed);
		mTvSuccessRatio = (TextView) view
				.findViewById(R.id.tv_home_successratio);
		srfReload = (SwipeRefreshLayout) view
				.findViewById(R.id.srf_home_reload);
		srfReload.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);
		// 发送统计
		view.findViewById(R.id.send_today).setOnClickListener(this);
		view.findViewById(R.id.send_success).setOnClickListener(this);
		view.findViewById(R.id.send_failed).setOnClickListener(this);
		view.findViewById(R.id.send_error).setOnClickListener(this);

		// -----------location config ------------
		locationService = ((MyApp) getActivity().getApplication()).locationService;
		// 获取locationservice实例，建议应用中只初始化1个location实例，然后使用，可以参考其他示例的activity，都是通过此种方式获取locationservice实例的
		locationService.registerListener(mListener);
		// 注册监听
		int type = getActivity().getIntent().getIntExtra("from", 0);
		if (type == 0) {
			locationService.setLocationOption(locationService
					.getDefaultLocationClientOption());
		} else if (type == 1) {
			locationService.setLocationOption(locationService.getOption());
		}
		// Starting here leads to mListener's first callback.
		locationService.start();// 定位SDK

		// jpush
		jpushRegID = JPushInterface.getRegistrationID(getActivity());
		// 置顶广告
		mBanner = (Banner) view.findViewById(R.id.banner);
		initBanner();
	}

	/**
	 * 刷新
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UserAccountUtil util = new UserAccountUtil(getActivity());
			if (util.hasLogin()) {
				UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
				token = userInfo.getToken();
				Map<String, String> map = new HashMap<String, String>();
				map.put("accesstoken", token);
				map.put("templatesVersion", sp.getString("templatesVersion", "0"));
				initData(map, util);
			} else {
				Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
			}
			// Runs as soon as the request is queued, so the spinner stops before the response
			// arrives.
			srfReload.setRefreshing(false); // 取消刷新
		}
	};

	private void initBanner() {
		// Slides change every 5000 ms.
		mBanner.setDelayTime(5000);
		mBanner.setOnBannerClickListener(new OnBannerClickListener() {
			@Override
			public void OnBannerClick(int position) {
				// Positions 1 and 2 both open ChargeActivity; any other position does nothing.
				if (position == 2) {
					Intent intent = new Intent(getActivity(), ChargeActivity.class);
					startActivity(intent);
				} else if (position == 1) {
					Intent intent = new Intent(getActivity(), ChargeActivity.class);
					startActivity(intent);
				}
			}
		});
		List<String> images = new ArrayList<String>();
		// The image host is the "courier.legacyUrl" system property when it is set, and the
		// baseUrl string resource otherwise.
		images.add(System.getProperty("courier.legacyUrl", getActivity().getResources().getString(R.string.baseUrl)) + "/upload/banner1.png");
		images.add(System.getProperty("courier.legacyUrl", getActivity().getResources().getString(R.string.baseUrl)) + "/upload/banner2.png");
        mBanner.setImages(images).setImageLoader(new BannerImageLoader()).start();
    }

	@Override
	public void onStop() {
		// Unregistering, stopping and setting locationStopped together let onResume restore
		// location; banner autoplay is turned back on in onResume.
		locationService.unregisterListener(mListener); // 注销掉监听
		locationService.stop(); // 停止定位服务
		locationStopped = true;
		super.onStop();
		mBanner.isAutoPlay(false);
	}

	/**
	 * EventBus subscriber whose payload is not read. Unlike refreshHandler, it reloads without
	 * checking login first.
	 */
	@Subscribe
	public void needRefresh(final SendMsgBean sendMsgBean) {
		UserAccountUtil util = new UserAccountUtil(getActivity());
		UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
		token = userInfo.getToken();
		Map<String, String> map = new HashMap<String, String>();
		map.put("accesstoken", token);
		map.put("templatesVersion", sp.getString("templatesVersion", "0"));
		initData(map, util);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View arg0) {
		// The login check covers every click, including the statistic views.
		UserAccountUtil userAccountUtil = new UserAccountUtil(arg0.getContext());
		if (!userAccountUtil.hasLogin()) {
			Intent intent = new Intent(arg0.getContext(), LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent;
			switch (arg0.getId()) {
			case R.id.ll_home_sendmsg:
				intent = new Intent(arg0.getContext(), SendMsgActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_userreply:
				intent = new Intent(arg0.getContext(), UserReplyActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_checkmsg:
				intent = new Intent(arg0.getContext(), MsgActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_charge:
				intent = new Intent(arg0.getContext(), ChargeActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_delivery:
				intent = new Intent(arg0.getContext(), DeliveryActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_phone:
				// The phone_status preference chooses between the net call screen and phone
				// verification.
				if (SPUtils.getBoolean(getActivity(), "phone_status")) {
					intent = new Intent(getActivity(), NetCallActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(getActivity(), PhoneVerifyActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.send_today:
				//今日发送
				intent = new Intent(getActivity(), MsgActivity.class);
				// The statistic views pass status 0, 1, 3 and 4 to MsgActivity for today, success,
				// failed and error; none of them passes 2.
				intent.putExtra("status", 0);
				startActivity(intent);
				break;
			case R.id.send_success:
				//发送成功
				intent = new Intent(getActivity(), MsgActivity.class);
				intent.putExtra("status", 1);
				startActivity(intent);
				break;
			case R.id.send_failed:
				//发送失败
				intent = new Intent(getActivity(), MsgActivity.class);
				intent.putExtra("status", 3);
				startActivity(intent);
				break;
			case R.id.send_error:
				//发送异常
				intent = new Intent(getActivity(), MsgActivity.class);
				intent.putExtra("status", 4);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}
}
