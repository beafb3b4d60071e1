/*
 * Shown after a charge, this screen reads the stored order number and charge fee. It displays a
 * gift amount worked out from the fee and offers a share panel. A successful share calls
 * shareAfterCharge, which posts the order number to /api/order/doshare. When the server answers
 * errcode 0, it opens ChargeListActivity, blanks the stored order number and closes this screen.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.SPUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChargeOkActivity extends BaseActivity implements View.OnClickListener {
    Button mBtnShare;
    ImageView mIVClose;
    LinearLayout mLLBg;
    TextView mTvMoney;
    /**
     * Read once in onCreate from the "orderNO" preference; it becomes part of the share link and
     * the doshare request.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.charge_ok);
        // The order number is read before initViews, since the share link and shareAfterCharge
        // both use it.
        orderNo = SPUtils.getString(this, "orderNO");
        initViews();
        bindEvents();
    }

    private void bindEvents() {
        mBtnShare.setOnClickListener(this);
        mIVClose.setOnClickListener(this);
    }

    /**
     * 初始化视图
     *
     */
    private void initViews() {
        mBtnShare = (Button) findViewById(R.id.btn_charge_ok_share);
        mIVClose = (ImageView) findViewById(R.id.iv_charge_ok_share_close);
        mLLBg = (LinearLayout) findViewById(R.id.ll_share_ok_bg);
        mTvMoney = (TextView) findViewById(R.id.tv_share_ok_money);
        mTvMoney.setText(giftFeeByPaidShare(SPUtils.getInt(this, "chargeFee")) + "元");

    }

    /**
     * Fee is divided by 1000 in integer arithmetic first, dropping the remainder, then multiplied
     * by its tier's rate. For example, 500000 and 500999 both become 500 and give 375.00 at rate
     * 0.75. Any fee below 50000 returns "0".
     */
    public String giftFeeByPaidShare(int Fee) {
        // Always two decimal places; the integer part may be empty for values below 1.
        DecimalFormat df = new DecimalFormat("#.00");
        // 保留小数点两位
        String money = "0";
        if (Fee >= 50000 && Fee < 300000) {
            money = df.format((float) ((Fee) / 1000) * 0.1785);

        } else if (Fee >= 300000 && Fee < 500000) {
            money = df.format((float) (Fee / 1000) * 0.4166);

        } else if (Fee >= 500000 && Fee < 1000000) {
            money = df.format((float) (Fee / 1000) * 0.75);
        } else if (Fee >= 1000000) {
            money = df.format((float) (Fee / 1000) * 0.833);

        } else {
            money = "0";
        }
        return money;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_charge_ok_share_close:
                // The close icon only hides the share panel's background layout; the activity
                // stays open.
                mLLBg.setVisibility(View.GONE);
                break;
            case R.id.btn_charge_ok_share:
                try {
                    UMImage image = new UMImage(this, R.drawable.app_icon);
                    // The share link is the shareUrl string resource with the order number
                    // appended as the "share" query parameter.
                    new ShareAction(this).withMedia(image)
                            .withTitle("快送通上万快递小哥的派件利器")
                            .withText("全新扫描+语音，充多少送多少，低至1分钱一条，诚邀体验！！")
                            .withTargetUrl(getResources().getString(R.string.shareUrl) + "?share=" + orderNo)
                            .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN,
                                    SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(new UMShareListener() {
                                @Override
                                public void onResult(SHARE_MEDIA platform) {
                                    Toast.makeText(ChargeOkActivity.this, " 分享成功啦", Toast.LENGTH_SHORT).show();
                                    // Only a successful share reports to the server; errors and
                                    // cancels just show a toast.
                                    shareAfterCharge();
                                }

                                @Override
                                public void onError(SHARE_MEDIA platform, Throwable t) {
                                    Toast.makeText(ChargeOkActivity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA platform) {
                                    Toast.makeText(ChargeOkActivity.this, " 分享取消了", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .open();
                } catch (Exception e) {
                }
                // Any exception thrown while building or opening the share panel is caught and
                // dropped, so the screen stays as it was.
                break;
        }
    }

    /**
     * Needs a logged-in user and a non-empty orderNo; with an empty order number it returns
     * without a request or a message.
     */
    public void shareAfterCharge() {
        UserAccountUtil util = new UserAccountUtil(this);
        if (!util.hasLogin()) {
            Toast.makeText(ChargeOkActivity.this, "没有登录！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(orderNo)) {
            UserAccountUtil.UserInfo userInfo = util.GetUserInfo();

            Map<String, String> params = new HashMap<String, String>();
            params.put("accesstoken", userInfo.getToken());
            params.put("orderno", orderNo);
            HttpUtil.doPost(this, "/api/order/doshare", "doShare", params, new BaseVolley(this,
                    BaseVolley.listener, BaseVolley.errorListener) {
                @Override
                public void onSuccess(JSONObject obj) {
                    try {
                        // A response without errcode or errmsg throws JSONException, which the
                        // catch below shows as a toast.
                        if (obj.getInt("errcode") == 0) {
                            ChargeOkActivity.this.startActivity(new Intent(ChargeOkActivity.this, ChargeListActivity.class));
                            // Blanking the stored order number means a later opening of this
                            // screen reads an empty orderNo, so shareAfterCharge then sends
                            // nothing.
                            SPUtils.putString(ChargeOkActivity.this, "orderNO", "");
                            ChargeOkActivity.this.finish();
                        } else {
                            Toast.makeText(ChargeOkActivity.this, obj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(ChargeOkActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(ChargeOkActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
