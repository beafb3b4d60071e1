/*
 * Payment screen: two option rows choose between Alipay, the default, and WeChat Pay, and the pay
 * button asks ChargeService for an order using the user's token plus fixed money and type fields.
 * For Alipay, the returned order string goes to PayTask on a background thread, and the result
 * comes back as an SDK_PAY_FLAG message to mHandler. mHandler then either reports success, opens
 * ChargeListActivity and closes, or reports failure. For WeChat, the returned fields fill a PayReq
 * sent through the IWXAPI set up in onCreate, and this screen receives no result for that path.
 */
package com.bratator.courier.ui;

import alipay.PayResult;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bratator.courier.R;
import com.bratator.courier.engine.ChargeService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class TrendsGiftActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The message what value used for Alipay results posted from the pay thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    private ImageView mIvZhiFuBao, mIvWx;
    private View rlWx, mTvPay, mIbBack;
    //默认为支付宝
    private boolean isZhiFuBaoPay = true;
    View rlZhiFuBao;
    /**
     * Created and registered in onCreate, before any click can send a request.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_trends_gift);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        initViews();
        bindEvents();
    }

    private void bindEvents() {
        rlZhiFuBao.setOnClickListener(this);
        rlWx.setOnClickListener(this);
        mTvPay.setOnClickListener(this);
        mIbBack.setOnClickListener(this);
    }

    private void initViews() {
        mIvZhiFuBao = (ImageView) findViewById(R.id.iv_zhifubao);
        mIvWx = (ImageView) findViewById(R.id.iv_wx);
        mTvPay = findViewById(R.id.tv_pay);
        mIbBack = findViewById(R.id.ib_back);
        rlZhiFuBao = findViewById(R.id.rl_zhifubao);
        rlWx = findViewById(R.id.rl_wx);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.rl_zhifubao:
                // The selection flag and the row highlight change together, so the highlighted row
                // matches the branch the pay button will use.
                isZhiFuBaoPay = true;
                rlZhiFuBao.setBackgroundColor(getResources().getColor(R.color.pay_bg));
                rlWx.setBackgroundColor(getResources().getColor(R.color.pay_bg_white));
                mIvZhiFuBao.setImageDrawable(getResources().getDrawable(R.drawable.zhifubao_yes_icon));
                mIvWx.setImageDrawable(getResources().getDrawable(R.drawable.weixin_no_icon));
                break;
            case R.id.rl_wx:
                isZhiFuBaoPay = false;
                rlZhiFuBao.setBackgroundColor(getResources().getColor(R.color.pay_bg_white));
                rlWx.setBackgroundColor(getResources().getColor(R.color.pay_bg));

                mIvZhiFuBao.setImageDrawable(getResources().getDrawable(R.drawable.weixin_no_icon));
                mIvWx.setImageDrawable(getResources().getDrawable(R.drawable.zhifubao_yes_icon));
                break;
            case R.id.tv_pay:
                ChargeService chargeService = new ChargeService(this);
                Map<String, String> map = new HashMap<>();
                // Only the token varies; money and type are the same on every press.
                map.put("accesstoken", new UserAccountUtil(this).GetUserInfo().getToken());
                map.put("money", "10000");
                map.put("type", "2");
                if (isZhiFuBaoPay) {
                    chargeService.alipay(map, new HttpUtil() {
                        @Override
                        public <T> void doHttpResult(final T t, Map<String, String> map) {
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(TrendsGiftActivity.this);
                                    // payV2 blocks until the Alipay flow ends, so it runs on its
                                    // own thread; t, the order string from the server, is turned
                                    // into text with "" + t, and the result map is sent to
                                    // mHandler so the UI work happens on the main thread.
                                    Map<String, String> result = alipay.payV2("" + t,
                                            true);

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };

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
                        public <T> void doHttpResult(T t, Map<String, String> map1) {
                            // map1 holds the signed fields from the server, which are copied key
                            // by key into the request for the WeChat app.
                            PayReq req = new PayReq();
                            req.appId = map1.get("appid");
                            req.partnerId = map1.get("partnerid");
                            req.prepayId = map1.get("prepayid");
                            req.nonceStr = map1.get("noncestr");
                            req.timeStamp = map1.get("timestamp");
                            req.packageValue = map1.get("package");
                            req.sign = map1.get("sign");
                            req.extData = "app data"; // optional
                            Toast.makeText(TrendsGiftActivity.this, "正在支付,请稍等...", Toast.LENGTH_LONG).show();
                            // The outcome of sendReq arrives through the WeChat SDK's own callback
                            // activity, not through this screen.
                            api.sendReq(req);
                        }

                        @Override
                        public <T> void doHttpFailResult(T t) {

                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created in a field initializer of the activity, so it handles messages on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by payV2, cast back for PayResult.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(TrendsGiftActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // On success the charge list opens and this screen closes; any other
                        // status leaves the screen open for another try.
                        startActivity(new Intent(TrendsGiftActivity.this, ChargeListActivity.class));
                        finish();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        Toast.makeText(TrendsGiftActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };
}
