/*
 * Recharge screen: the user picks an amount tier from a three-column grid and a payment method,
 * then ChargeService asks the server for an order that is handed to the Alipay or WeChat SDK. Tier
 * captions start as built-in defaults and are replaced by the server's values once getFee returns.
 * The chosen amount is kept in fee and the method in isAlipay, and both are read when the pay
 * button is tapped. Alipay's blocking call runs on a worker thread, and its result returns to the
 * main thread through mHandler, which opens the charge list on success.
 */
package com.bratator.courier.ui;

import alipay.PayResult;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.adapter.ChargeGridAdapter;
import com.bratator.courier.constants.IPConstants;
import com.bratator.courier.engine.ChargeService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.SPUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值
 */
public class ChargeActivity extends AppCompatActivity implements OnClickListener {
    private RelativeLayout mRlAlipay;
    private RelativeLayout mRlWxPay;
    /**
     * WeChat API handle, created and registered in onCreate and used here only to send the payment
     * request.
     */
    private IWXAPI api;
    /**
     * True selects Alipay and false selects WeChat; it starts true to match the Alipay icon set in
     * initViews.
     */
    boolean isAlipay = true;
    TextView mTvCharge;
    ImageView mIvAlipay;
    ImageView mIvWxpay;
    EditText mEtPhone;
    GridView mGridView;

    ChargeGridAdapter mAdapter;

    CoordinatorLayout mCoordingLayout;
    Toolbar mToolbar;
    CollapsingToolbarLayout mToolbarLayout;
    ImageView mDetailImg;
    /**
     * Tier chosen by grid position, 0 until a tile is tapped; the pay button refuses to proceed
     * while it is 0. It is multiplied by 1000 before sending, e.g. position 2 gives 300 and a
     * money value of 300000.
     */
    int fee = 0;

    /**
     * Flat list of pairs, value then caption, for the tiers 1000, 500, 300, 100 and 50 in that
     * order; it is passed to ChargeGridAdapter at creation and again through setGiftList after
     * each server reply.
     */
    List<String> giftList = new ArrayList<>();

    /**
     * The "what" value of the Alipay result message, matched in mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView. The WeChat API is
        // registered before any payment can use it, and initViews must run before getFee because
        // its callback writes into mAdapter.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.charge_info);
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        //将应用的appId注册到微信
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        initViews();
        bindEvents();
        getFee();
    }

    /**
     * Sends the token, the version name and platform "1" to ChargeService.getChargeGiftFee. On
     * success the ten captions are rebuilt from the reply map in the same order as the defaults:
     * key "1000", then "count1000", and so on down to "50" and "count50". A key missing from the
     * reply becomes a null entry. A failed request leaves the defaults in place.
     */
    private void getFee() {
        ChargeService mChargeService = new ChargeService(this);
        Map<String, String> map = new HashMap<String, String>();
        map.put("accesstoken", new UserAccountUtil(this).GetUserInfo().getToken());
        map.put("vName", ((MyApp)getApplication()).getVersionName());
        map.put("platform", "1");
        mChargeService.getChargeGiftFee(map, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> map) {
                // Cleared first so the server's entries replace the defaults instead of being
                // appended after them.
                giftList.clear();
                giftList.add(map.get("1000"));
                giftList.add(map.get("count1000"));
                giftList.add(map.get("500"));
                giftList.add(map.get("count500"));
                giftList.add(map.get("300"));
                giftList.add(map.get("count300"));
                giftList.add(map.get("100"));
                giftList.add(map.get("count100"));
                giftList.add(map.get("50"));
                giftList.add(map.get("count50"));
                mAdapter.setGiftList(giftList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public <T> void doHttpFailResult(T t) {

            }
        });
    }

    private void bindEvents() {
        mTvCharge.setOnClickListener(this);
        mRlAlipay.setOnClickListener(this);
        mRlWxPay.setOnClickListener(this);
        // Tapping a tile marks it selected and sets fee: positions 0 to 5 map to 1000, 500, 300,
        // 100, 50 and 10, and any other position leaves fee as it was.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelect(position);
                mAdapter.notifyDataSetChanged();
                if (position == 0) {
                    fee = 1000;
                } else if (position == 1) {
                    fee = 500;
                } else if (position == 2) {
                    fee = 300;
                } else if (position == 3) {
                    fee = 100;
                } else if (position == 4) {
                    fee = 50;
                } else if (position == 5) {
                    fee = 10;
                }
            }
        });
    }

    /**
     * Looks up the views, fills the phone field from the stored user info, builds the grid from
     * the default captions, and sets up the collapsing toolbar and banner.
     */
    private void initViews() {
        mEtPhone = (EditText) findViewById(R.id.et_chargeinfo_phone);
        UserAccountUtil util = new UserAccountUtil(this);
        mEtPhone.setText(util.GetUserInfo().getPhone());
        // The phone field gives up focus and the pay button takes it, so the screen does not open
        // with the phone field focused.
        mEtPhone.clearFocus();
        mGridView = (GridView) findViewById(R.id.charge_grid_layout);
        //初始化数据
        giftList.add("350");
        giftList.add("折合3.7分/条");
        giftList.add("175");
        giftList.add("折合3.7分/条");
        giftList.add("75");
        giftList.add("折合4.0分/条");
        giftList.add("25");
        giftList.add("折合4.0分/条");
        giftList.add("12.5");
        giftList.add("折合4.0分/条");
        mAdapter = new ChargeGridAdapter(this, giftList);
        mGridView.setNumColumns(3);
        mGridView.setAdapter(mAdapter);
        mTvCharge = (TextView) findViewById(R.id.tv_chargeinfo_pay);
        mTvCharge.setFocusable(true);
        mTvCharge.setFocusableInTouchMode(true);
        mTvCharge.requestFocus();
        mTvCharge.requestFocusFromTouch();
        mRlAlipay = (RelativeLayout) findViewById(R.id.rl_chargeinfo_alipay);
        mRlWxPay = (RelativeLayout) findViewById(R.id.rl_chargeinfo_wxpay);
        mIvAlipay = (ImageView) findViewById(R.id.iv_chargeinfo_alipay);
        mIvWxpay = (ImageView) findViewById(R.id.iv_chargeinfo_wxpay);
        mIvAlipay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
        mCoordingLayout = (CoordinatorLayout) findViewById(R.id.coordingLayout);
        mToolbar = (Toolbar) findViewById(R.id.mToolBar);
        mToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        mDetailImg = (ImageView) findViewById(R.id.detail_img);
        setSupportActionBar(mToolbar); // Attaching the layout to the toolbar object
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A transparent expanded title hides the title text while the toolbar is expanded over the
        // banner; the text appears once the toolbar collapses.
        mToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);
        mToolbarLayout.setTitle("充值");
        // The banner is fetched from BASE_URL, with the bundled image shown until it loads.
        Glide.with(this)
                .load(IPConstants.BASE_URL + "/upload/charge_banner.png")
                .placeholder(R.drawable.charge_banner)
                .into(mDetailImg);
    }

    @Override
    public void onClick(View v) {
        // The two method rows toggle isAlipay and swap the row backgrounds and icons; the pay
        // button calls charge with type 1 and fee times 1000 only when a tier is chosen.
        switch (v.getId()) {
            case R.id.rl_chargeinfo_alipay:
                isAlipay = true;
                mRlAlipay.setBackgroundResource(R.color.pay_bg);
                mRlWxPay.setBackgroundColor(getResources().getColor(R.color.white));
                mIvAlipay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
                mIvWxpay.setBackgroundResource(R.drawable.weixin_no_icon);
                break;
            case R.id.rl_chargeinfo_wxpay:
                isAlipay = false;
                mRlWxPay.setBackgroundResource(R.color.pay_bg);
                mRlAlipay.setBackgroundColor(getResources().getColor(R.color.white));
                mIvWxpay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
                mIvAlipay.setBackgroundResource(R.drawable.weixin_no_icon);
                break;
            case R.id.tv_chargeinfo_pay:
                if (fee != 0)
                    charge(1, fee * 1000);
                else {
                    CommonUtil.showToast(this, "请先选择充值金额！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the order request from the token, the phone field text, the type, the device id,
     * platform "1" and the version name. It then adds money, stores the amount under "chargeFee",
     * and asks ChargeService for an Alipay or WeChat order according to isAlipay. The parameter
     * fee hides the field of the same name and already holds the scaled amount. A fee of zero or
     * less shows a toast and sends nothing.
     */
    private void charge(int type, int fee) {
        String deviceid = "";
        // The device id stays empty unless PermissionUtils.phoneState returns true.
        if (PermissionUtils.phoneState(this)) {
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            deviceid = TelephonyMgr.getDeviceId(); // 获取智能设备唯一编号
        }
        Map<String, String> map = new HashMap<String, String>();
        String phone = mEtPhone.getText().toString();
        map.put("accesstoken", new UserAccountUtil(this).GetUserInfo().getToken());
        map.put("phone", phone);
        map.put("type", "" + type);
        map.put("deviceid", deviceid);
        map.put("platform", "1");
        map.put("vName", ((MyApp)getApplication()).getVersionName());
        if (fee <= 0) {
            Toast.makeText(this, "请先选择充值金额！", Toast.LENGTH_SHORT).show();
        } else {
            map.put("money", "" + fee);
            SPUtils.putInt(this, "chargeFee", fee);
            ChargeService chargeService = new ChargeService(this);
            if (isAlipay) {

                chargeService.alipay(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(final T t, final Map<String, String> map) {
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The order number is saved under "orderNO" before paying, so it
                                // is stored even if the payment is not completed.
                                SPUtils.putString(ChargeActivity.this, "orderNO", map.get("orderno"));
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(ChargeActivity.this);
                                // 调用支付接口，获取支付结果
                                String orderInfo = "" + String.valueOf(t);
                                // payV2 blocks until the payment ends, which is why it runs on its
                                // own thread; its result map is posted to mHandler.
                                Map<String, String> result = alipay.payV2(orderInfo, true);

                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }

                    @Override
                    public <T> void doHttpFailResult(T t) {

                    }
                });
            } else {
                chargeService.wxpay(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T t, Map<String, String> map) {
                        // The request is copied field by field from the server's reply, including
                        // the signature the server produced.
                        PayReq req = new PayReq();
                        req.appId = map.get("appid");
                        req.partnerId = map.get("partnerid");
                        req.prepayId = map.get("prepayid");
                        req.nonceStr = map.get("noncestr");
                        req.timeStamp = map.get("timestamp");
                        req.packageValue = map.get("package");
                        req.sign = map.get("sign");
                        req.extData = "app data"; // optional
                        // Uses the same "orderNO" key as the Alipay path, so either path leaves
                        // the latest order number stored.
                        SPUtils.putString(ChargeActivity.this, "orderNO", map.get("orderno"));
                        Toast.makeText(ChargeActivity.this, "正在支付,请稍等...", Toast.LENGTH_LONG).show();
                        api.sendReq(req);
                    }

                    @Override
                    public <T> void doHttpFailResult(T t) {

                    }
                });
            }
        }
    }

    /**
     * Built on the main thread, so the payment result is handled there after the worker thread
     * posts it. On status 9000 it opens ChargeListActivity and closes this screen; any other
     * status shows a failure toast and leaves the screen open for another try.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>)msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        startActivity(new Intent(ChargeActivity.this, ChargeListActivity.class));
                        finish();
                        Toast.makeText(ChargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(ChargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
