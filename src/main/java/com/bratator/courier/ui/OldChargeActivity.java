/*
 * Runs a top-up screen where the user picks a preset or custom amount, an optional coupon and
 * Alipay or WeChat Pay, then asks ChargeService for an order and hands it to that payment SDK.
 * Amounts live in payFee and giftFee as thousandths of a yuan; the amount cells, the custom-amount
 * watcher and the coupon result all update them, and calcFee renders them. The pay button reads
 * payFee, qID and isAlipay. An Alipay result comes back from a worker thread through mHandler,
 * which picks the next screen on the main thread.
 */
package com.bratator.courier.ui;

import alipay.PayResult;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bratator.courier.R;
import com.bratator.courier.engine.ChargeService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.SPUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the text watcher for the custom-amount field, so typing there changes payFee and
 * giftFee directly.
 */
public class OldChargeActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher {

	private RelativeLayout mRlSelCoupon;
	private TextView mTvCouponName;
	private EditText mEtFee;
	private TextView mTvPayFee;
	private TextView mTvSumFee;
	private EditText mEtPhone;
	private Button mBtnPay;
	private RelativeLayout mRlAlipay;
	private RelativeLayout mRlWxPay;
	private ImageView mIvAlipay;
	private ImageView mIvWxpay;
	/**
	 * Chooses the payment branch on the pay button; true by default, so Alipay is used until the
	 * WeChat row is clicked.
	 */
	boolean isAlipay = true;
	/**
	 * Raw tag of the last clicked amount cell, in the same "pay,gift" form that charge and
	 * chargeOther parse.
	 */
	private String money = "100000";
	/**
	 * Coupon id from CouponActivity; empty means no coupon, and then no "qid" parameter is sent.
	 */
	private String qID = "";
	/**
	 * Thousandths of a yuan: 100000 shows as 100.0元 and matches the default selection before any
	 * cell is clicked.
	 */
	float payFee = 100000;
	/**
	 * Bonus in the same units; the default 25000 is 25% of the default payFee.
	 */
	float giftFee = 25000;

	private IWXAPI api;
	private InputMethodManager mInputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.old_charge_info);
		// The WeChat API object is created and registered here, before any click can reach
		// api.sendReq in the WeChat branch.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		// initViews must come first, because bindEvents attaches listeners to the fields it
		// assigns.
		initViews();
		bindEvents();
	}

	private void bindEvents() {
		mBtnPay.setOnClickListener(this);
		mRlSelCoupon.setOnClickListener(this);
		mEtFee.addTextChangedListener(this);
		mRlAlipay.setOnClickListener(this);
		mRlWxPay.setOnClickListener(this);

	}

	private void initViews() {
		mEtFee = (EditText) findViewById(R.id.et_chargeinfo_fee);
		mTvPayFee = (TextView) findViewById(R.id.tv_chargeinfo_payfee);
		mTvSumFee = (TextView) findViewById(R.id.tv_chargeinfo_sumfee);
		mEtPhone = (EditText) findViewById(R.id.et_chargeinfo_phone);
		UserAccountUtil util = new UserAccountUtil(OldChargeActivity.this);
		// Prefills the phone field with the signed-in user's number; the user may edit it, and the
		// edited text is what gets sent.
		mEtPhone.setText(util.GetUserInfo().getPhone());
		mBtnPay = (Button) findViewById(R.id.btn_chargeinfo_pay);
		mRlSelCoupon = (RelativeLayout) findViewById(R.id.rl_chargeinfo_selcoupon);
		mTvCouponName = (TextView) findViewById(R.id.tv_chargeinfo_couponname);
		mRlAlipay = (RelativeLayout) findViewById(R.id.rl_chargeinfo_alipay);
		mRlWxPay = (RelativeLayout) findViewById(R.id.rl_chargeinfo_wxpay);

		mIvAlipay = (ImageView) findViewById(R.id.iv_chargeinfo_alipay);
		mIvWxpay = (ImageView) findViewById(R.id.iv_chargeinfo_wxpay);

		mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_chargeinfo_alipay:
			isAlipay = true;
			mIvAlipay.setBackgroundResource(R.drawable.checkbox_checked);
			mIvWxpay.setBackgroundResource(R.drawable.checkbox_normal);
			break;
		case R.id.rl_chargeinfo_wxpay:
			isAlipay = false;
			mIvWxpay.setBackgroundResource(R.drawable.checkbox_checked);
			mIvAlipay.setBackgroundResource(R.drawable.checkbox_normal);
			break;
		case R.id.rl_chargeinfo_selcoupon:
			Intent i = new Intent(this, CouponActivity.class);
			// Passes the amount in yuan as a float extra, for example 100000 becomes 100.0.
			i.putExtra("money", payFee / 1000);
			startActivityForResult(i, 0);

			break;
		case R.id.btn_chargeinfo_pay:
			Map<String, String> params = new HashMap<String, String>();
			String userPhone = mEtPhone.getText().toString();
			params.put("accesstoken", new UserAccountUtil(OldChargeActivity.this).GetUserInfo()
					.getToken());
			params.put("phone", userPhone);
			params.put("type", "1");
			// This check runs before anything is stored or requested, so a non-positive amount
			// only shows a toast.
			if(payFee<=0){
				Toast.makeText(OldChargeActivity.this, "请选择或输入支付金额", Toast.LENGTH_SHORT).show();
				return;
			}
			// The cast drops any fraction: typing "12.3456" gives payFee 12345.6, which is sent as
			// "12345".
			params.put("money", "" + (int) payFee);
			if (!TextUtils.isEmpty(qID)) {
				params.put("qid", qID);
			}
			// remember the charged amount
			SPUtils.putInt(OldChargeActivity.this, "chargeFee", (int) payFee);
			// The amount was already saved under "chargeFee" before this request is made,
			// whichever SDK is chosen.
			ChargeService chargeService = new ChargeService(
					OldChargeActivity.this);
			if(isAlipay){
				chargeService.alipay(params, new HttpUtil() {
					@Override
					public <T> void doHttpResult(final T result,
							final Map<String, String> params) {
						// PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new
						// thread, and its result map is posted to mHandler instead of touching
						// views here.
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								SPUtils.putString(OldChargeActivity.this, "orderNO", params.get("orderno"));
								PayTask alipay = new PayTask(OldChargeActivity.this);
								// The server's order string arrives as a generic result and is
								// turned into text by concatenation.
								Map<String, String> result1 = alipay.payV2(result + "", true);
								Message msg = new Message();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result1;
								mHandler.sendMessage(msg);
							}
						};
						// start for alipay
						Thread payThread = new Thread(payRunnable);
						payThread.start();

					}

					@Override
					public <T> void doHttpFailResult(T result) {

					}
				});
			}else{
				chargeService.wxpay(params, new HttpUtil() {

					@Override
					public <T> void doHttpResult(T result, Map<String, String> params) {
						// Every PayReq field comes from the params map the wxpay callback
						// supplies, with the server's keys mapped one to one.
						PayReq req = new PayReq();
						req.appId = params.get("appid");
						req.partnerId = params.get("partnerid");
						req.prepayId = params.get("prepayid");
						req.nonceStr = params.get("noncestr");
						req.timeStamp = params.get("timestamp");
						req.packageValue = params.get("package");
						req.sign = params.get("sign");
						req.extData = "app data"; // optional
						SPUtils.putString(OldChargeActivity.this, "orderNO", params.get("orderno"));
						
						Toast.makeText(OldChargeActivity.this, "正在支付,请稍等...",
						Toast.LENGTH_LONG).show();
						// Hands the request to the WeChat app; no result for it is handled in this
						// class.
						api.sendReq(req);
					}

					@Override
					public <T> void doHttpFailResult(T result) {
						
					}
				});
				
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Click handler for a preset charge amount.
	 */
	public void charge(View v) {
		// The clicked cell's grandparent holds two rows of three cells; index 2 of the second row
		// is the custom-amount cell, whose second child is an EditText.
		ViewGroup gp = (ViewGroup) v.getParent().getParent();

		ViewGroup rl0 = (ViewGroup) gp.getChildAt(0);
		ViewGroup rl1 = (ViewGroup) gp.getChildAt(1);

		// Resets every cell to the normal look, so only the clicked cell ends up highlighted.
		for (int i = 0; i < 3; i++) {
			ViewGroup rl = (ViewGroup) rl0.getChildAt(i);
			rl.setBackgroundResource(R.drawable.money_border_normal);
			((TextView) rl.getChildAt(0)).setTextColor(getResources().getColor(
					R.color.charge_normal_color));
			((TextView) rl.getChildAt(1)).setTextColor(getResources().getColor(
					R.color.charge_normal_color));
		}

		for (int i = 0; i < 3; i++) {
			ViewGroup rl = (ViewGroup) rl1.getChildAt(i);
			rl.setBackgroundResource(R.drawable.money_border_normal);
			if (i == 2) {
				((TextView) rl.getChildAt(0)).setTextColor(getResources()
						.getColor(R.color.charge_gray_color));
				((EditText) rl.getChildAt(1)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
			} else {
				((TextView) rl.getChildAt(0)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
				((TextView) rl.getChildAt(1)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
			}

		}

		// make the custom amount field non-editable
		mEtFee.setText("");
		// Clearing the text fires onTextChanged with empty text, which changes nothing. The tag
		// values parsed below then set the amounts.
		mEtFee.setFocusable(false);
		mInputMethodManager.hideSoftInputFromWindow(mEtFee.getWindowToken(),0);

		money = "" + v.getTag();

		v.setBackgroundResource(R.drawable.money_border_selected);
		((TextView) ((ViewGroup) v).getChildAt(0)).setTextColor(getResources()
				.getColor(R.color.tab_hl_color));
		((TextView) ((ViewGroup) v).getChildAt(1)).setTextColor(getResources()
				.getColor(R.color.tab_hl_color));

		// The tag reads "pay,gift" in thousandths, so "100000,25000" sets payFee 100000 and
		// giftFee 25000, shown as 100.0元 and 125.0元.
		payFee = Float.parseFloat(("" + v.getTag()).split(",")[0]);
		giftFee = Float.parseFloat(("" + v.getTag()).split(",")[1]);
		calcFee();

	}

	/**
	 * Click handler for the custom charge amount.
	 */
	public void chargeOther(View v) {
		// Same two-row reset as in charge, so the two methods must stay in step with the layout.
		ViewGroup gp = (ViewGroup) v.getParent().getParent();

		ViewGroup rl0 = (ViewGroup) gp.getChildAt(0);
		ViewGroup rl1 = (ViewGroup) gp.getChildAt(1);

		for (int i = 0; i < 3; i++) {
			ViewGroup rl = (ViewGroup) rl0.getChildAt(i);
			rl.setBackgroundResource(R.drawable.money_border_normal);
			((TextView) rl.getChildAt(0)).setTextColor(getResources().getColor(
					R.color.charge_normal_color));
			((TextView) rl.getChildAt(1)).setTextColor(getResources().getColor(
					R.color.charge_normal_color));
		}

		for (int i = 0; i < 3; i++) {
			ViewGroup rl = (ViewGroup) rl1.getChildAt(i);
			rl.setBackgroundResource(R.drawable.money_border_normal);
			if (i == 2) {
				((TextView) rl.getChildAt(0)).setTextColor(getResources()
						.getColor(R.color.charge_gray_color));
				((EditText) rl.getChildAt(1)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
			} else {
				((TextView) rl.getChildAt(0)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
				((TextView) rl.getChildAt(1)).setTextColor(getResources()
						.getColor(R.color.charge_normal_color));
			}

		}

		// make the custom amount field editable
		mEtFee.setFocusable(true);
		// The custom field is focusable only after this cell is clicked; charge turns focus off
		// again.
		mEtFee.setFocusableInTouchMode(true);
		mEtFee.requestFocus();
		mEtFee.findFocus();
		mInputMethodManager.showSoftInput(mEtFee, InputMethodManager.SHOW_FORCED);

		money = "" + v.getTag();

		v.setBackgroundResource(R.drawable.money_border_selected);

		((TextView) ((ViewGroup) v).getChildAt(0)).setTextColor(getResources()
				.getColor(R.color.tab_hl_color));
		((EditText) ((ViewGroup) v).getChildAt(1)).setTextColor(getResources()
				.getColor(R.color.tab_hl_color));

		// These values hold until the user types, when onTextChanged replaces them with amounts
		// derived from the text.
		payFee = Float.parseFloat(("" + v.getTag()).split(",")[0]);
		giftFee = Float.parseFloat(("" + v.getTag()).split(",")[1]);
		calcFee();

	}

	/**
	 * Shows the amount to pay and the total including the bonus.
	 */
	private void calcFee() {
		// Divides by 1000 to show yuan, so payFee 60000 shows "合计：60.0元".
		mTvPayFee.setText("合计：" + payFee / 1000 + "元");
		// Shows pay plus bonus; payFee 60000 with giftFee 15000 shows 75.0元.
		mTvSumFee.setText("总金额：" + (payFee / 1000 + giftFee / 1000) + "元");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CouponActivity answers with result code 0 and the chosen coupon's "id" and "money".
		if (data != null && data.hasExtra("id")) {
			qID = data.getStringExtra("id");
			mTvCouponName.setText(data.getStringExtra("money") + "元优惠券");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text leaves payFee and giftFee as they were.
		if(!TextUtils.isEmpty(s)){
			try {
				Float.parseFloat("" + s);
			} catch (NumberFormatException e) {
				// partial text such as "." keeps the previous payFee and giftFee
				return;
			}
			// amounts of 50 or more get a 25% bonus
			if (Float.parseFloat("" + s) >= 50) {
				// 250 per yuan is a quarter of the 1000 scale: typing "60" gives giftFee 15000,
				// while "40" gives 0.
				giftFee = Float.parseFloat("" + s) * 250;
			} else {
				giftFee = 0;
			}
			// Stores the typed yuan in thousandths, so "60" becomes 60000.
			payFee = Float.parseFloat("" + s) * 1000;
			calcFee();
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	/**
	 * Tags Alipay result messages posted from the pay thread.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Created on the main thread, so handleMessage runs there and may start activities and show
	 * toasts.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// Only the status "9000" counts as success; any other status, including a missing
				// one, shows the failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					// payment succeeded
					if(payFee>=50000){
						Intent intent = new Intent(OldChargeActivity.this,ChargeOkActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(OldChargeActivity.this,ChargeListActivity.class);
						startActivity(intent);
					}
					// The screen closes after success only; on failure it stays so the user can
					// try again.
					finish();
					
					Toast.makeText(OldChargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(OldChargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}

		}
	};
	


}
