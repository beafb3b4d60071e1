/*
 * Lists the logged-in user's orders in a pull-to-refresh ListView. onCreate tints the status bar,
 * binds the views through ButterKnife, wires the refresh and load listeners, and starts the first
 * fetch. getOrder posts the stored access token through GoodService, and its HttpUtil callback
 * either swaps the adapter's list or shows the info panel. Pull-to-refresh repeats the full fetch,
 * while load-more only ends the loading indicator.
 */
package com.bratator.courier.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ShopOrderAdapter;
import com.bratator.courier.bean.OrderBean;
import com.bratator.courier.engine.GoodService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopOrderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    private ShopOrderAdapter orderAdapter;
    private List<OrderBean> list;

    @InjectView(R.id.LV_orderList)
    ListView mLVOrderList;
    @InjectView(R.id.TV_errInfo)
    TextView mTvErrInfo;
    @InjectView(R.id.RL_orderLayout)
    RefreshLayout mRLOrderLayout;

    @InjectView(R.id.infoLayout)
    LinearLayout mInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21; the translucent flags are cleared and
        // bar-background drawing is enabled so the colour actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f89d28"));
        }

        setContentView(R.layout.activity_shop_order);
        // Injection needs the inflated layout, so it must follow setContentView and precede
        // initView, which uses the bound fields.
        ButterKnife.inject(this);
        initView();
        getOrder();
    }

    private void initView() {
        mRLOrderLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);
        mRLOrderLayout.setOnLoadListener(this);
        mRLOrderLayout.setOnRefreshListener(this);
        mLVOrderList.setHeaderDividersEnabled(false);
        mLVOrderList.setFooterDividersEnabled(false);
        // Empty header and footer views are added before setAdapter, which older platform versions
        // require, and with dividers off they add no separator lines.
        mLVOrderList.addFooterView(new View(this));
        mLVOrderList.addHeaderView(new View(this));
        list = new ArrayList<OrderBean>();
        orderAdapter = new ShopOrderAdapter(this, list, R.layout.order_item);
        mLVOrderList.setAdapter(orderAdapter);

    }

    private void getOrder() {
        UserAccountUtil userAccount = new UserAccountUtil(this);
        UserAccountUtil.UserInfo info = userAccount.GetUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        params.put("accesstoken", info.getToken());
        // The spinner is switched on here and switched off again in both callbacks.
        mRLOrderLayout.setRefreshing(true);
        GoodService gs = new GoodService(this);
        gs.getOrderInfo(params,new HttpUtil() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void doHttpResult(T result, Map<String, String> params) {
                // The unchecked cast relies on GoodService delivering a List<OrderBean>; the field
                // is replaced and handed to the adapter rather than filled in place.
                list = (List<OrderBean>) result;
                // An empty result hides the list and shows mInfoLayout, leaving mTvErrInfo's text
                // unchanged.
                if (list.size() == 0) {
                    mRLOrderLayout.setVisibility(View.GONE);
                    mInfoLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mRLOrderLayout.setVisibility(View.VISIBLE);
                    mInfoLayout.setVisibility(View.GONE);
                    orderAdapter.setList(list);
                    orderAdapter.notifyDataSetChanged();
                }
                mRLOrderLayout.setRefreshing(false);
            }

            @Override
            public <T> void doHttpFailResult(T result) {
                // Failures reuse the same info panel and set its text to an error message.
                mRLOrderLayout.setVisibility(View.GONE);
                mInfoLayout.setVisibility(View.VISIBLE);
                mTvErrInfo.setText("出错了~");
                mRLOrderLayout.setRefreshing(false);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onRefresh() {
        getOrder();
    }


    @Override
    public void onLoad() {
        // No further page is fetched; the loading indicator is simply reset.
        mRLOrderLayout.setLoading(false);
    }
}
