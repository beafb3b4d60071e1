/*
 * Shows the signed-in user's coupons as a paged, pull-to-refresh list and returns a chosen coupon
 * to the activity that started this one. onCreate reads the "money" extra. initViews then sets up
 * the list and calls onRefresh at once, which loads page 1 into the shared data list, records
 * total and sets pageIndex to 2. Each onLoad after that appends the page at pageIndex while data
 * holds fewer than total items. Clicking a coupon with status 1 whose quota fits mMoney sets a
 * result with its id and money and finishes.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.adapter.CouponAdapter;
import com.bratator.courier.domain.CouponInfo;
import com.bratator.courier.engine.CouponService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {


    /**
     * Backing list shared with the adapter; the request callbacks clear or extend it and then call
     * notifyDataSetChanged.
     */
    private List<CouponInfo> data;
    CouponAdapter adapter;
    private RefreshLayout swipeRefreshLayout;
    /**
     * Amount passed in the "money" extra, 0 when absent; it is compared against each coupon's
     * quota divided by 1000.
     */
    private float mMoney;

    /**
     * Next page number onLoad will request; a successful refresh sets it to 2, and only a
     * successful load advances it.
     */
    int pageIndex = 0;
    /**
     * Item count from the "total" entry of the last successful response; onLoad stops fetching
     * once data reaches it.
     */
    int total = 0;
    ListView lvCoupon;
    private TextView tvGetCoupon;
    LinearLayout mLlNone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏标题栏
        setContentView(R.layout.coupon_list);
        mMoney = getIntent().getFloatExtra("money", 0);

        initViews();
        bindEvents();
    }

    private void initViews() {
        lvCoupon = (ListView) findViewById(R.id.lv_couponlist);
        tvGetCoupon = (TextView) findViewById(R.id.tv_get_coupon);
        // An empty header view, added before setAdapter because older Android versions reject
        // header views added after an adapter is set. It also shifts list positions by one.
        lvCoupon.addHeaderView(new View(this));
        // 领取优惠券按钮点击事件
        findViewById(R.id.ib_get_coupon).setOnClickListener(this);

        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                Intent intent = new Intent();
                // Indexes data by the row id rather than by position, since position counts the
                // header view added above.
                CouponInfo selCouponInfo = data.get((int)id);

                // The status is compared as text, so only a status whose string form is "1" is
                // accepted; anything else shows the invalid-coupon toast and returns nothing.
                if(!"1".equals(""+selCouponInfo.getStatus()) ){
                    Toast.makeText(CouponActivity.this, "请选择有效券！",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Quota and face value are divided by 1000 before use; e.g. a quota of 50000
                // becomes 50, so a money extra of 60 passes and 40 shows the not-usable toast.
                if(mMoney >= selCouponInfo.getQuota()/1000){
                    intent.putExtra("id", selCouponInfo.getId());
                    intent.putExtra("money", ""+selCouponInfo.getMoney()/1000);
                    // Result code 0 carries the coupon id and its divided money, as a string, back
                    // to the caller's onActivityResult.
                    CouponActivity.this.setResult(0, intent);
                    CouponActivity.this.finish();
                }else{
                    Toast.makeText(CouponActivity.this, "您充值的金额不可以使用该优惠券哦",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 下拉刷新
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_couponlist);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4
        );
        swipeRefreshLayout.setOnRefreshListener(this);
        // 上拉加载
        swipeRefreshLayout.setOnLoadListener(this);

        mLlNone = (LinearLayout) findViewById(R.id.ll_coupon_none);
        data = new ArrayList<CouponInfo>();
        adapter = new CouponAdapter(
                this,
                data,
                R.layout.coupon_valid_item,
                R.layout.coupon_invalid_item,
                R.layout.coupon_used_item
        );

        lvCoupon.setAdapter(adapter);
        // Posted so the spinner turns on once the layout is attached; setRefreshing does not
        // invoke the listener, so onRefresh is called directly below to start the first load.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        onRefresh();
    }

    private void bindEvents() {
        tvGetCoupon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the image button and the text link open TrendsInfoActivity; initViews sets the
        // first listener and bindEvents the second.
        switch (v.getId()) {
            case R.id.ib_get_coupon:
                Intent intent = new Intent(this, TrendsInfoActivity.class);
                startActivity(intent);

                break;
            case R.id.tv_get_coupon:
                intent = new Intent(this, TrendsInfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoad() {
        // Another page is requested only while data holds fewer items than the last reported total.
        // Otherwise the loading indicator is just cleared.
        if (data.size() < total) {
            // A delay of 0 queues the request on the UI thread behind pending work; e.g. with
            // total 25 and 20 items loaded, page pageIndex is requested, while with 25 loaded the
            // else branch only clears the indicator.
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 读取保存的用户信息
                    UserAccountUtil util = new UserAccountUtil(CouponActivity.this);

                    UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                    Map<String, String> map = new HashMap<String, String>();

                    map.put("accesstoken", userInfo.getToken());
                    map.put("pageindex", "" + pageIndex);
                    // 获取下一页优惠券
                    CouponService service = new CouponService(CouponActivity.this);
                    service.getPagedListByPage(map, new HttpUtil() {
                        @Override
                        public <T> void doHttpResult(T listInfo, Map<String, String> mapParam) {
                            // mapParam must hold "total" as a decimal integer string, or parseInt
                            // throws NumberFormatException.
                            total = Integer.parseInt(mapParam.get("total"));
                            List<CouponInfo> couponList = (List<CouponInfo>) listInfo;
                            data.addAll(couponList);
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setLoading(false);
                            // Advanced only after the rows are appended, so a failed load leaves
                            // pageIndex unchanged and the next onLoad asks for the same page
                            // again.
                            pageIndex++;
                        }

                        @Override
                        public <T> void doHttpFailResult(T fail) {
                            // On failure the loaded rows and page counters keep their values.
                            swipeRefreshLayout.setLoading(false);
                        }
                    });
                }
            }, 0);
        } else {
            swipeRefreshLayout.setLoading(false);
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A refresh always restarts from page 1 and replaces the list, dropping any pages
                // appended by onLoad.
                final int firstPage = 1;
                // 读取保存的用户信息
                UserAccountUtil util = new UserAccountUtil(CouponActivity.this);
                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                Map<String, String> map = new HashMap<String, String>();
                map.put("accesstoken", userInfo.getToken());
                map.put("pageindex", "" + firstPage);
                // 获取第一页优惠券
                CouponService service = new CouponService(CouponActivity.this);
                service.getPagedListByPage(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T s, Map<String, String> mapParam) {
                        total = Integer.parseInt(mapParam.get("total"));
                        // Cleared inside the success callback, so the old rows stay visible while
                        // the request runs and survive a failed refresh.
                        data.clear();
                        List<CouponInfo> couponList = (List<CouponInfo>) s;
                        data.addAll(couponList);
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);

                        // An empty first page hides the whole refresh layout and the get-coupon
                        // link and shows the empty-state view instead.
                        if (couponList.size() <= 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            mLlNone.setVisibility(View.VISIBLE);
                            tvGetCoupon.setVisibility(View.GONE);
                        } else {
                            tvGetCoupon.setVisibility(View.VISIBLE);
                        }
                        // Page 1 is now loaded, so the next onLoad asks for page 2.
                        pageIndex = firstPage + 1;
                    }

                    @Override
                    public <T> void doHttpFailResult(T fail) {
                        // Only the spinner stops; data, total and pageIndex keep their previous
                        // values.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 0);
    }
}
