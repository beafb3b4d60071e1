/*
 * Shows the signed-in user's messages as a paged list with pull-to-refresh and load-more. initView
 * wires the refresh layout and adapter, then calls onRefresh, which runs queryInfo to fetch page 1
 * and replace the rows. Pulling up calls onLoad, which runs loadInfo to fetch page pageIndex and
 * append it. The adapter reads data, while pageIndex and total are updated only in the success
 * callbacks and drive when paging stops.
 */
package com.bratator.courier.ui;

import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.MyInfoAdapter;
import com.bratator.courier.domain.MyInfoBean;
import com.bratator.courier.engine.MyInfoService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心列表
 * */
public class MyMsgCenterActivity extends AppCompatActivity implements RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {

    ListView mLvMessage;
    LinearLayout mllNoResult;
    private RefreshLayout swipeRefreshLayout;

    MyInfoAdapter adapter;
    /**
     * The adapter shows this list, so it is only changed in place (clear, addAll) and then
     * notifyDataSetChanged is called; assigning a new list here would leave the adapter showing
     * the old one.
     */
    List<MyInfoBean> data = new ArrayList<>();
    /**
     * Row count from the last successful response; onLoad stops paging once data holds this many
     * rows, and while it is 0 a load only shows the no-more toast.
     */
    private int total = 0;
    /**
     * Next 1-based page for loadInfo: after a refresh it is 2, and each successful append adds
     * one.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg_center);
        initView();
    }
    private void initView() {
        mLvMessage = (ListView) findViewById(R.id.lv_msglist);
        mllNoResult = (LinearLayout) findViewById(R.id.ll_noResult);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_msglist_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        mLvMessage.addFooterView(new View(this));
        mLvMessage.addHeaderView(new View(this));
        adapter = new MyInfoAdapter(this, data, R.layout.my_info_item);
        mLvMessage.setAdapter(adapter);
        // The first load goes through the same path as a pull-to-refresh, so the spinner shows
        // while page 1 is fetched.
        onRefresh();
    }
    public void goBack(View v) {
        finish();
    }
    @Override
    public void onRefresh() {
        queryInfo();
    }
    @Override
    public void onLoad() {
        // Example: total 25 with 20 rows shown fetches the next page; with 25 shown no request is
        // made, so the loading indicator is turned off here.
        if (data.size() >= total) {
            CommonUtil.showToast(this, "没有数据了！");
            swipeRefreshLayout.setLoading(false);
        } else {
            loadInfo();
        }
    }

    /**
     * 消息列表查询
     * */
    public void queryInfo() {
        UserAccountUtil util = new UserAccountUtil(MyMsgCenterActivity.this);
        UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
        Map<String, String> map = new HashMap<String, String>();
        map.put("accesstoken", userInfo.getToken());
        final int firstPage = 1;
        map.put("pageindex", firstPage + "");
        // The spinner is turned on before the request, and both callbacks turn it off again.
        swipeRefreshLayout.setRefreshing(true);
        new MyInfoService(MyMsgCenterActivity.this).getMyInfoListByPage(map, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> resultMap) {
                // Changed only on success, so after a failure onLoad still asks for the page after the rows shown.
                pageIndex = firstPage + 1;
                total = Integer.parseInt(resultMap.get("total"));
                // A refresh replaces the old rows with page 1 rather than adding to them.
                data.clear();
                List<MyInfoBean> list = (List<MyInfoBean>) t;
                if (list.size() > 0) {
                    mllNoResult.setVisibility(View.GONE);
                    mLvMessage.setVisibility(View.VISIBLE);
                    data.addAll(list);
                    adapter.notifyDataSetChanged();
                    CommonUtil.showToast(MyMsgCenterActivity.this, "查询成功！");
                } else {
                    // An empty first page hides the list and shows the no-result layout instead.
                    mllNoResult.setVisibility(View.VISIBLE);
                    mLvMessage.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public <T> void doHttpFailResult(T t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadInfo() {
        // A zero delay still runs the request later on the main thread, after the onLoad callback
        // returns.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserAccountUtil util = new UserAccountUtil(MyMsgCenterActivity.this);
                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                Map<String, String> map = new HashMap<String, String>();
                map.put("accesstoken", userInfo.getToken());
                map.put("pageindex", pageIndex + "");
                new MyInfoService(MyMsgCenterActivity.this).getMyInfoListByPage(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T t, Map<String, String> resultMap) {
                        // Advanced on every successful response, even an empty page.
                        pageIndex++;
                        total = Integer.parseInt(resultMap.get("total"));

                        List<MyInfoBean> list = (List<MyInfoBean>) t;
                        if (list.size() > 0) {
                            data.addAll(list);
                            adapter.notifyDataSetChanged();
                            CommonUtil.showToast(MyMsgCenterActivity.this, "查询成功！");
                        } else {
                            CommonUtil.showToast(MyMsgCenterActivity.this, "没有数据了！");
                        }
                        swipeRefreshLayout.setLoading(false);
                    }
                    @Override
                    public <T> void doHttpFailResult(T t) {
                        // Only the indicator is reset on failure, so pageIndex and total keep
                        // their old values.
                        swipeRefreshLayout.setLoading(false);
                    }
                });
            }
        }, 0);
    }
}
