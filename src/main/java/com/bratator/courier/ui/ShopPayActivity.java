/*
 * Checkout screen for one goods item. initView reads the item, quantity, price and delivery fee
 * from the launching Intent and shows them with a total, and onResume reloads the contact name,
 * phone and address from stored preferences. onViewClicked handles address editing, the
 * payment-method choice and the pay button. Pressing pay validates the amount, quantity, remark
 * and contact fields, builds a request map and passes it to GoodService for an Alipay or WeChat
 * order, depending on isAlipay. Alipay results return to the main thread through mHandler, while
 * the WeChat branch sends a PayReq through api, which onCreate creates.
 */
package com.bratator.courier.ui;

import alipay.PayResult;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.engine.GoodService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.SPUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class ShopPayActivity extends AppCompatActivity {


    @InjectView(R.id.IV_location)
    ImageView mIVLocation;
    @InjectView(R.id.IV_goto)
    ImageView mIVGoto;
    @InjectView(R.id.TV_location)
    TextView mTVLocation;
    @InjectView(R.id.ll_editLocation)
    RelativeLayout mLlEditLocation;
    @InjectView(R.id.IV_goodIcon)
    ImageView mIVGoodIcon;
    @InjectView(R.id.TV_goodName)
    TextView mTVGoodName;
    @InjectView(R.id.TV_goodBianhao)
    TextView mTVGoodBianhao;
    @InjectView(R.id.TV_goodPayNum)
    TextView mTVGoodPayNum;
    @InjectView(R.id.TV_goodNum)
    TextView mTVGoodNum;
    @InjectView(R.id.ET_pay_text)
    EditText mETPayText;
    @InjectView(R.id.iv_chargeinfo_alipay)
    ImageView mIvChargeinfoAlipay;
    @InjectView(R.id.rl_chargeinfo_alipay)
    RelativeLayout mRlChargeinfoAlipay;
    @InjectView(R.id.iv_chargeinfo_wxpay)
    ImageView mIvChargeinfoWxpay;
    @InjectView(R.id.rl_chargeinfo_wxpay)
    RelativeLayout mRlChargeinfoWxpay;
    @InjectView(R.id.ll_pay)
    LinearLayout mLlPay;
    @InjectView(R.id.TV_totalNum)
    TextView mTVTotalNum;
    @InjectView(R.id.activity_shop_pay)
    LinearLayout mActivityShopPay;
    @InjectView(R.id.tv_sendmsg_title)
    TextView mTvSendmsgTitle;
    @InjectView(R.id.TV_pay_person)
    TextView mTVPayPerson;
    @InjectView(R.id.TV_pay_phone)
    TextView mTVPayPhone;
    @InjectView(R.id.tv_travelMoney)
    TextView mTvTravelMoney;

    /**
     * Goods price from the Intent extra "payNum", 8.5 when the extra is absent; it is added to
     * travelMoney for both the shown total and the amount sent.
     */
    float payNum = 0.00f;
    /**
     * Delivery fee from the "travelMoney" extra, 7 by default.
     */
    int travelMoney = 0;
    /**
     * A value of 1 selects the first numbering label and any other value selects the second; that
     * label is also appended to the remark.
     */
    int size = 0;
    /**
     * Quantity from the "num" extra, 1 by default; the pay button refuses values of 0 or below.
     */
    int num = 0;
    int goodsID = 0;
    /**
     * phone, address and name are refreshed on every onResume, so values stored while another
     * screen was in front show up on return; the pay button requires all three to be non-empty.
     */
    String phone;
    String address;
    String name;
    /**
     * Created in onCreate and used only by the WeChat branch of the pay button.
     */
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // the status bar is not translucent, so the flags are changed first.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f89d28"));
        }
        setContentView(R.layout.activity_shop_pay);
        // Binding must come after setContentView so the ids exist, and initView must come after
        // binding because it writes into the injected views.
        ButterKnife.inject(this);
        initView();

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID"); // 初始化微信api
        api.registerApp("YOUR_WECHAT_APP_ID"); // 注册appid


        // The screen starts with the Alipay icon marked, which matches the initial isAlipay value
        // of true.
        mIvChargeinfoAlipay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
    }

    private void initView() {
        Intent intent = getIntent();
        // Each extra has a fallback, so a bare Intent still shows quantity 1, size 1, fee 7, goods
        // id 0 and price 8.5.
        num = intent.getIntExtra("num", 1);
        size = intent.getIntExtra("size", 1);
        travelMoney = intent.getIntExtra("travelMoney", 7);
        goodsID = intent.getIntExtra("goodId", 0);
        payNum = intent.getFloatExtra("payNum", 8.5f);
        String picUrl = intent.getStringExtra("pic");

        mTVGoodName.setText(intent.getStringExtra("name"));
        mTVGoodNum.setText(num + "卷");
        if (size == 1) {
            mTVGoodBianhao.setText("编号1-1000");
        } else {
            mTVGoodBianhao.setText("编号1000-8000");
        }
        mTvTravelMoney.setText("￥" + travelMoney);
        mTVGoodPayNum.setText("￥" + payNum);
        // The total is the float sum, for example the defaults 8.5 + 7 display as ￥15.5.
        mTVTotalNum.setText("￥" + (payNum + travelMoney));
        // The placeholder drawable is shown until the image from picUrl has loaded.
        Glide.with(this).load(picUrl).placeholder(R.drawable.no_pic).into(mIVGoodIcon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        phone = SPUtils.getString(this, "contact_phone");
        name = SPUtils.getString(this, "contactor");
        address = SPUtils.getString(this, "contact_address");


        mTVPayPerson.setText("收货人：" + name);
        // When no contact phone is stored, the logged-in account's phone is used instead.
        if (TextUtils.isEmpty(phone)) {
            UserAccountUtil util = new UserAccountUtil(this);
            UserAccountUtil.UserInfo info = util.GetUserInfo();
            phone = info.getPhone();
        }
        mTVPayPhone.setText(phone);
        mTVLocation.setText(address);
    }

    /**
     * Uses the View-parameter signature that layout onClick attributes require, and only closes
     * the screen.
     */
    public void goBack(View v) {
        finish();
    }

    @OnClick({R.id.ll_editLocation, R.id.rl_chargeinfo_alipay, R.id.rl_chargeinfo_wxpay, R.id.btn_shopapy_pay})
    public void onViewClicked(View view) {
        // Dispatches on the clicked view's id; the injector wires this method to all four ids
        // handled here.
        switch (view.getId()) {
            case R.id.ll_editLocation:
                Intent intent = new Intent(this, MyLocationActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_chargeinfo_alipay://点击支付宝选择按钮
                // Highlights the Alipay row, clears the WeChat row and records the choice that the
                // pay button reads later.
                mRlChargeinfoAlipay.setBackgroundColor(getResources().getColor(R.color.pay_bg));
                mRlChargeinfoWxpay.setBackgroundColor(getResources().getColor(R.color.white));
                mIvChargeinfoAlipay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
                mIvChargeinfoWxpay.setBackgroundResource(R.drawable.weixin_no_icon);
                isAlipay = true;
                break;
            case R.id.rl_chargeinfo_wxpay://点击微信充值
                // Mirror of the Alipay case, and sets isAlipay to false so the pay button takes
                // the WeChat branch.
                mRlChargeinfoWxpay.setBackgroundColor(getResources().getColor(R.color.pay_bg));
                mRlChargeinfoAlipay.setBackgroundColor(getResources().getColor(R.color.white));
                mIvChargeinfoWxpay.setBackgroundResource(R.drawable.zhifubao_yes_icon);
                mIvChargeinfoAlipay.setBackgroundResource(R.drawable.weixin_no_icon);
                isAlipay = false;
                break;
            case R.id.btn_shopapy_pay:
                Map<String, String> param = new HashMap<>();//请求参数map集合
                UserAccountUtil accountUtil = new UserAccountUtil(this);
                UserAccountUtil.UserInfo user = accountUtil.GetUserInfo();
                // Every order request carries the account token from UserAccountUtil.
                param.put("accesstoken", user.getToken());

                // The amount is (payNum + travelMoney) * 1000, truncated to int. For example, 8.5
                // + 7 gives 15500. A result of 0 or below stops here before anything is sent.
                int roundAmount = (int) ((payNum + travelMoney) * 1000);
                if (roundAmount <= 0) {
                    Toast.makeText(ShopPayActivity.this, "金额不能为0元！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (num <= 0) {
                    Toast.makeText(ShopPayActivity.this, "数量不能为0！", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    param.put("money", roundAmount + "");
                }
                param.put("num", num + "");
                param.put("goodsID", goodsID + "");
                // The remark is the typed text followed by the numbering label in brackets, for
                // example "abc【" + label + "】".
                String remark = mETPayText.getText().toString() + "【" + mTVGoodBianhao.getText().toString() + "】";
                param.put("remark", remark);

                // The 100-character limit applies only to the typed text, not the appended label.
                // If this check or a contact check fails, the partly filled map is dropped and
                // nothing is sent.
                if (mETPayText.getText().toString().length() > 100) {
                    CommonUtil.showToast(this, "备注信息不超过100个字符");
                    return;
                } else if (TextUtils.isEmpty(phone)) {
                    CommonUtil.showToast(this, "请先设置联系方式");
                    return;
                } else if (TextUtils.isEmpty(name)) {
                    CommonUtil.showToast(this, "请先设置收货人");
                    return;
                } else if (TextUtils.isEmpty(address)) {
                    CommonUtil.showToast(this, "请先设置收货地址");
                    return;
                }
                param.put("contactPhone", phone);
                param.put("name", name);
                param.put("address", address);

                GoodService goodService = new GoodService(this);
                // Only isAlipay, as last set by the two payment rows, chooses which service call
                // makes the order.
                if (isAlipay) {
                    goodService.alipay(param, new HttpUtil() {

                        @Override
                        public <T> void doHttpResult(T t, Map<String, String> params) {

                            // payV2 waits for the payment flow to finish, so it runs on a new
                            // thread, and its result map is posted to mHandler tagged
                            // SDK_PAY_FLAG.
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ShopPayActivity.this);
                                    // The order data from the server is turned into a string with
                                    // String.valueOf; true asks the SDK to show its loading
                                    // indicator.
                                    Map<String, String> result = alipay.payV2(String.valueOf(t), true);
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
                    goodService.wxpay(param, new HttpUtil() {
                        @Override
                        public <T> void doHttpResult(T t, Map<String, String> params) {

                            // Each PayReq field is copied from the matching response key; a key
                            // absent from params leaves that field null.
                            PayReq req = new PayReq();
                            req.appId = params.get("appid");
                            req.partnerId = params.get("partnerid");
                            req.prepayId = params.get("prepayid");
                            req.nonceStr = params.get("noncestr");
                            req.timeStamp = params.get("timestamp");
                            req.packageValue = params.get("package");
                            req.sign = params.get("sign");
                            req.extData = "app data"; // optional
                            Toast.makeText(ShopPayActivity.this, "正在支付,请稍等...", Toast.LENGTH_LONG).show();
                            // The request is only sent; no WeChat payment result is handled in
                            // this class.
                            api.sendReq(req);
                        }

                        @Override
                        public <T> void doHttpFailResult(T t) {

                        }
                    });
                }

                break;
        }
    }

    /**
     * The what code for Alipay result messages; handleMessage ignores every other value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Starts as true, is toggled by the two payment rows and is read only when the pay button is
     * pressed.
     */
    private boolean isAlipay = true;

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * safely touch views and finish the activity.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // Only the exact status "9000" counts as success and closes the screen. Any
                    // other status, including null (TextUtils.equals accepts null), shows the
                    // failure toast and leaves the screen open.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        finish();
                        Toast.makeText(ShopPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(ShopPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
