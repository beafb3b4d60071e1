/*
 * Shows the signed-in courier's "me" page as a fragment: phone, balance, and the SMS, voice and
 * call-minute counts the balance buys, plus a row of entries that open other screens, share the
 * app or log in. The account figures are read from UserAccountUtil on every resume and whenever
 * the fragment becomes visible again. Between refreshes, balance updates arrive on the main thread
 * through EventBus. A result returned to this fragment is treated as a scanned code and posted
 * with the user's token to the scan-login endpoint.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MeActivity extends Fragment implements View.OnClickListener{

	private ImageView ivAvatar;
	private TextView mTvPhone,mInfoCounts,mVoiceCounts, mPhoneTime;
	private TextView mTvBalance;
	private ImageButton ibScan;
	private String s;
	private LinearLayout llMyCollect, mCoupon;
	private RelativeLayout llUinfo, mCharge, mChargeList, mMeMsg, mSetting, mLlAbout, mLlShare, rlPriceIntroduce,rlMessage;
	private RelativeLayout rlSalary;
	/**
	 * Raw balance parsed from the stored user info; the counts divide this value directly, while
	 * the screen shows it divided by 1000.
	 */
	private float accounts;
	private RelativeLayout mLlQuestion;
	private TextView mTvMsgNum;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only API 21 and up can colour the status bar; this changes the host activity's window,
		// not just this fragment.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// setStatusBarColor has no effect unless the window draws the system bar backgrounds
			// and the translucent flags are cleared.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor("#f89d28"));
		}
		// Registered here and unregistered in onDestroy, so setData receives posts for the whole
		// life of the fragment; without it balance updates would be missed.
		EventBus.getDefault().register(this);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.activity_person_center, container, false);
		initViews(view);
		// Must run after initViews, since it sets listeners on the fields that initViews fills.
		bindEvents();
		return view;
	}

	private void initViews(View view) {
		llUinfo = (RelativeLayout) view.findViewById(R.id.ll_me_info);
		mCharge = (RelativeLayout) view.findViewById(R.id.rl_me_charge);
		mChargeList = (RelativeLayout) view.findViewById(R.id.rl_me_chargelist);
		mMeMsg = (RelativeLayout) view.findViewById(R.id.rl_me_zxkf);
		rlPriceIntroduce = (RelativeLayout) view.findViewById(R.id.rl_price_introduce);
		mSetting = (RelativeLayout) view.findViewById(R.id.ll_me_setting);
		mLlAbout = (RelativeLayout) view.findViewById(R.id.ll_me_about);
		mLlShare = (RelativeLayout) view.findViewById(R.id.ll_me_share);
		mLlQuestion = (RelativeLayout) view.findViewById(R.id.ll_me_gnjs);
		mTvPhone = (TextView) view.findViewById(R.id.tv_me_phone);
		mTvBalance = (TextView) view.findViewById(R.id.tv_me_balance);
		mInfoCounts = (TextView) view.findViewById(R.id.text_msgNum);
		mVoiceCounts = (TextView) view.findViewById(R.id.text_qunhuNum);
		mPhoneTime = (TextView) view.findViewById(R.id.text_phoneTime);
		rlMessage = (RelativeLayout)view.findViewById(R.id.ll_me_msg);
	}

	private void bindEvents() {
		llUinfo.setOnClickListener(this);
		mCharge.setOnClickListener(this);
		mChargeList.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		mLlAbout.setOnClickListener(this);
		mLlShare.setOnClickListener(this);
		mMeMsg.setOnClickListener(this);
		rlPriceIntroduce.setOnClickListener(this);
		mLlQuestion.setOnClickListener(this);
		rlMessage.setOnClickListener(this);
	}

	/**
	 * Runs when the fragment is shown or hidden with show/hide, where onResume does not fire, so
	 * the figures are refreshed each time it becomes visible.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			UserAccountUtil util = new UserAccountUtil(getActivity());
			if(util.hasLogin()){
				UserAccountUtil.UserInfo user = util.GetUserInfo();
				accounts= Float.parseFloat(user.getBalance());
				// Example: balance "1000" and gift count "3" give 1000/50 = 20 plus 3 = 23
				// messages, 1000/60 = 16 voice messages after truncation, 12 call minutes and a
				// shown balance of 1.0; a non-numeric balance or count makes the parse throw.
				int InfoNums = (int)(accounts / 50) + Integer.parseInt(user.getGiftCount()); // 每0.05元折合一条短信
				mInfoCounts.setText(InfoNums+"条");
				int VoiceNums = (int)(accounts/60); //每0.06元折合一条语音
				mVoiceCounts.setText(VoiceNums+"条");
				mTvPhone.setText(user.getPhone());
				mTvBalance.setText("" + Float.parseFloat(user.getBalance())/1000);
				int phoneTime = (int) (accounts/80) ; // 每0.08元折合一分钟话费转换的
				// Both ints are added before the suffix is concatenated, so the text is the
				// numeric sum, e.g. 12 + 30 gives "42分钟".
				mPhoneTime.setText(phoneTime + Integer.parseInt(user.getLeftAvailableMin()) + "分钟");
			}else{
				mTvPhone.setText("点我登录哟！亲");
				mTvBalance.setText("0.0");
				mInfoCounts.setText("0条");
				mVoiceCounts.setText("0条");
				mPhoneTime.setText("0分钟");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UserAccountUtil util = new UserAccountUtil(getActivity());
		if (util.hasLogin()) {
			UserAccountUtil.UserInfo user = util.GetUserInfo();
			accounts= Float.parseFloat(user.getBalance());
			int InfoNums = (int)(accounts / 50) + Integer.parseInt(user.getGiftCount()); // 每0.05元折合一条短信
			mInfoCounts.setText(InfoNums+"条");
			int VoiceNums = (int)(accounts/60); //每0.06元折合一条语音
			mVoiceCounts.setText(VoiceNums+"条");
			mTvPhone.setText(user.getPhone());
			mTvBalance.setText("" + Float.parseFloat(user.getBalance())/1000);
			int phoneTime = (int) (accounts/80) ; // 每0.08元折合一分钟话费转换的
			mPhoneTime.setText(phoneTime + Integer.parseInt(user.getLeftAvailableMin()) + "分钟");
		} else {
			mTvPhone.setText("点我登录哟！亲");
			mTvBalance.setText("0.0");
			mInfoCounts.setText("0条");
			mVoiceCounts.setText("0条");
			mPhoneTime.setText("0分钟");
		}
	}

	/**
	 * Delivered on the main thread for any posted UserInfo; only the balance label changes, and
	 * the counts stay as they were until the next refresh.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void setData(UserAccountUtil.UserInfo info) {
		mTvBalance.setText("" + Float.parseFloat(info.getBalance()) / 1000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Any request code with RESULT_OK is handled as a scan result; other results are ignored.
		 if (resultCode == Activity.RESULT_OK) {
			 try
	            {
					// If data or its extras are null this throws, and the outer catch shows the
					// message in a toast.
					Bundle bundle = data.getExtras();
					Map<String, String> mapData = new HashMap<>();
					UserAccountUtil util=new UserAccountUtil(getActivity());
					// The token comes from the stored user, and the scanned text under the key
					// "result" is sent as randcode.
					mapData.put("accesstoken", util.GetUserInfo().getToken());
					mapData.put("randcode", bundle.getString("result"));				
					// The request runs asynchronously; onSuccess or onError is called later, when
					// the activity may be gone.
					HttpUtil.doPost(getActivity(), "/api/user/scanlogin", "scanLogin", mapData,
				             new BaseVolley(getActivity(), BaseVolley.listener, BaseVolley.errorListener) {
				                 @Override
				                 public void onSuccess(JSONObject response) {
				                     try
				                     {
				                    	 // errcode 0 means the scan login was accepted; any other
				                    	 // code hands errmsg to CheckLoginStatus.
				                    	 if(response.getInt("errcode")==0)
				                         {
				                    		 Toast.makeText(MeActivity.this.getActivity(), "安全登录成功！", Toast.LENGTH_SHORT).show();
				                         }
				                    	 else
				                    	 {
				                    		 UserAccountUtil util=new UserAccountUtil(MeActivity.this.getActivity());
				                             util.CheckLoginStatus(response.getString("errmsg"));
				                    	 }
				                     }catch (Exception e){
				                    	 // Catches a missing errcode or errmsg in the response and
				                    	 // other errors while handling it.
				                    	 Toast.makeText(MeActivity.this.getActivity(), "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				                     }
				                 }

				                 @Override
				                 public void onError(VolleyError error) {
				                     Toast.makeText(MeActivity.this.getActivity(), "服务器错误："  , Toast.LENGTH_SHORT).show();
				                 }
				             });
	            }
	            catch (Exception e){
	            	Toast.makeText(MeActivity.this.getActivity(), "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
	            	
	            }
        } 
	}
	
	@Override
	public void onClick(View v) {
		// Each clickable row bound in bindEvents has a case here that opens its screen or acts.
		switch (v.getId()) {
			case R.id.ll_me_info:{
				UserAccountUtil util = new UserAccountUtil(getActivity());
				// Already logged in: the tap does nothing.
				if(!util.hasLogin()){
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.rl_me_chargelist:{
				Intent intent = new Intent(getActivity(), ChargeListActivity.class);
				startActivity(intent);
				break;
			}
	        case R.id.rl_me_charge:{
	            Intent intent = new Intent(getActivity(), ChargeActivity.class);
	            startActivity(intent);
	            break;
	        }
	        case R.id.rl_price_introduce:
			{
				Intent intent = new Intent(getActivity(), InfoActivity.class);
				intent.putExtra("title", "资费说明");
				// A path relative to the server, whereas the support entry passes a full URL to
				// the same InfoActivity.
				intent.putExtra("url", "/mobile/home/desc");
				startActivity(intent);
				break;
			}
			case R.id.rl_me_zxkf:{
				Intent intent = new Intent(getActivity(), InfoActivity.class);
				intent.putExtra("title", "蜂达达客服");
				intent.putExtra("url", "https://www.sobot.com/chat/h5/index.html?sysNum=YOUR_SOBOT_SYS_NUM&source=2");
				startActivity(intent);
				break;
			}
			case R.id.ll_me_about:{
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ll_me_share:{
				// Any exception while building or opening the share panel is caught, so the tap
				// then does nothing.
				try {
					UMImage image = new UMImage(getActivity(), R.drawable.app_icon);
					new ShareAction(getActivity())
							.withMedia(image)
							.withTitle("蜂达达")
							.withText("蜂达达派件神器，短信全网最低，低至1分钱一条，诚邀体验！！")
							.withTargetUrl(getActivity().getResources().getString(R.string.shareUrl))
							.setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE)
							.setCallback(new UMShareListener() {
								@Override
								public void onResult(SHARE_MEDIA platform) {
									Toast.makeText(getActivity(), " 分享成功啦", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onError(SHARE_MEDIA platform, Throwable t) {
									Toast.makeText(getActivity(), " 分享失败啦", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onCancel(SHARE_MEDIA platform) {
									Toast.makeText(getActivity(), " 分享取消了", Toast.LENGTH_SHORT).show();
								}
							}).open();
				} catch (Exception e){
					
				}
				break;
			}
			case R.id.ll_me_setting:{
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ll_me_gnjs:
			{
				Intent intent = new Intent(getActivity(), InfoActivity.class);
				intent.putExtra("title", "功能介绍");
				intent.putExtra("url", "/mobile/home/help");
				startActivity(intent);
				break;
			}
			// The position of default does not affect matching; ll_me_msg below is still reached
			// by its id.
			default:
				break;
			case R.id.ll_me_msg:{
				Intent intent = new Intent(getActivity(),MyMsgCenterActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the bus keeps no reference to a destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
	}

}
