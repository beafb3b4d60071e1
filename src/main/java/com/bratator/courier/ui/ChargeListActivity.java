/*
 * Shows the user's charge records as a paged list with pull-to-refresh and load-more, plus the
 * account balance. initViews sets up the list and triggers onRefresh, which asks ChargeService for
 * page 1. A refresh that returns records replaces the rows, saves the new balance and gift count,
 * and broadcasts the user info. onLoad then asks for the page held in pageIndex and appends it.
 * Both paths share the data list, pageIndex and total, and each clears its own indicator
 * (refreshing or loading) on success and on failure.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ChargeAdapter;
import com.bratator.courier.domain.ChargeInfo;
import com.bratator.courier.engine.ChargeService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ChargeListActivity
    extends Activity
    implements RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {
    ListView mLvCharge;
    TextView mTvBalance;
    private RefreshLayout swipeRefreshLayout;
    /**
     * Every change is made in place (clear/addAll) and followed by adapter.notifyDataSetChanged();
     * this same list is handed to the adapter in initViews.
     */
    private List<ChargeInfo> data;
    ChargeAdapter adapter;
    /**
     * Next page for onLoad: set to 2 by a successful refresh and raised by one after each
     * successful load. onLoad sends nothing while data is empty, and data is first filled only by
     * a refresh, so the initial 0 is never sent.
     */
    int pageIndex = 0;
    /**
     * Parsed from the "total" extra on every successful response, whether from a refresh or a
     * load.
     */
    int total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.charge_list);
        initViews();
        bindEvents();
    }

    private void initViews() {
        mLvCharge = (ListView) findViewById(R.id.lv_chargelist);
        mTvBalance = (TextView) findViewById(R.id.tv_chargelist_balance);

        // An empty header view is added before setAdapter. As a header it takes ListView position
        // 0, so list positions are one ahead of indexes into data.
        View view = new View(ChargeListActivity.this);
        mLvCharge.addHeaderView(view);

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_chargelist);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
            R.color.swipe_color_2, R.color.swipe_color_3,
            R.color.swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);

        data = new ArrayList<>();
        adapter = new ChargeAdapter(this, data, R.layout.charge_item);
        mLvCharge.setAdapter(adapter);

        // The spinner is turned on through post so it runs from the view's message queue.
        // onRefresh is then called directly to start the first request.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        onRefresh();
        UserAccountUtil util = new UserAccountUtil(this);
        // Balance is stored in thousandths, so "12500" shows as ￥12.5. With an empty or null value
        // the balance text is left as laid out.
        String money = util.GetUserInfo().getBalance();
        if (!TextUtils.isEmpty(money))
            mTvBalance.setText("￥" + Float.parseFloat(money) / 1000.0);
    }

    /**
     * Nothing is bound here; the refresh and load listeners are set in initViews.
     */
    private void bindEvents() {
    }

    @Override
    public void onLoad() {
        // With no rows yet there is nothing to page after, so the load indicator is just cleared.
        if (data.size() <= 0)
            swipeRefreshLayout.setLoading(false);
        else {
            // A zero delay still defers the request to a later turn of the UI thread's message
            // loop.
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChargeService chargeService = new ChargeService(ChargeListActivity.this);
                    UserAccountUtil util = new UserAccountUtil(ChargeListActivity.this);
                    UserAccountUtil.UserInfo userInfo = util.GetUserInfo();

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("accesstoken", userInfo.getToken());
                    map.put("pageindex", pageIndex + "");

                    chargeService.getPagedListByPage(map, new HttpUtil() {
                        @Override
                        public <T> void doHttpResult(T t, Map<String, String> extras) {
                            // pageIndex is raised before the rows are appended, so the next onLoad
                            // asks for the following page.
                            pageIndex++;
                            total = Integer.parseInt(extras.get("total"));
                            List<ChargeInfo> chargeInfos = (List<ChargeInfo>) t;
                            data.addAll(chargeInfos);
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setLoading(false);
                        }

                        @Override
                        public <T> void doHttpFailResult(T t) {
                            swipeRefreshLayout.setLoading(false);
                        }
                    });
                }
            }, 0);

        }
    }

    /**
     * Takes a View so it can serve as a click handler. It only finishes the screen.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A refresh always requests page 1. pageIndex only changes when it succeeds.
                final int firstPage = 1;
                ChargeService chargeService = new ChargeService(ChargeListActivity.this);
                UserAccountUtil util = new UserAccountUtil(ChargeListActivity.this);
                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();

                Map<String, String> map = new HashMap<String, String>();
                map.put("accesstoken", userInfo.getToken());
                map.put("pageindex", firstPage + "");

                chargeService.getPagedListByPage(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T t, Map<String, String> extras) {
                        List<ChargeInfo> chargeInfos = (List<ChargeInfo>) t;
                        // After page 1 succeeds the next load asks for page 2, even when page 1
                        // was empty.
                        pageIndex = firstPage + 1;
                        total = Integer.parseInt(extras.get("total"));

                        // An empty page only shows a toast, so the existing rows and stored
                        // balance stay as they were.
                        if (chargeInfos.size() <= 0) {
                            Toast.makeText(ChargeListActivity.this, "没有充值记录", Toast.LENGTH_SHORT).show();

                        } else {
                            String money = extras.get("money");
                            String giftCount = extras.get("giftcount");

                            // The fresh balance and gift count are saved to the stored user info,
                            // then the same object is posted on the default EventBus so
                            // subscribers can update.
                            userInfo.setBalance(money);
                            userInfo.setGiftCount(giftCount);
                            util.saveUserInfo(userInfo);
                            EventBus.getDefault().post(userInfo);

                            // A null or empty money value is shown as ￥0.0, and "50000" shows as
                            // ￥50.0.
                            mTvBalance.setText("￥" + Float.parseFloat(TextUtils.isEmpty(money) ? "0" : money) / 1000.0);

                            data.clear();
                            data.addAll(chargeInfos);
                            adapter.notifyDataSetChanged();
                        }
                        // The spinner is cleared on both the empty and non-empty paths;
                        // doHttpFailResult clears it on failure.
                        swipeRefreshLayout.setRefreshing(false);

                    }

                    @Override
                    public <T> void doHttpFailResult(T t) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 0);
    }
}
