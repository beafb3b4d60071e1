/*
 * Fragment showing a pull-to-refresh list of activity items from the server, where tapping an item
 * opens InfoActivity with its title and url. onCreateView builds the views, turns on the spinner
 * and calls onRefresh once for the first load, and each later pull calls onRefresh through the
 * listener. Every refresh posts the request with the stored token. A successful reply replaces the
 * contents of data, the list the adapter shares, and then notifies the list view.
 */
package com.bratator.courier.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.adapter.TrendAdapter;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  简介：包含动态列表的主界面fragment
 */
public class TrendsActivity extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    private Context mContext;
    private ListView lvTrends;
    /**
     * Backing list shared with TrendAdapter; it is cleared and refilled in place, never
     * reassigned, so the adapter keeps seeing the current items.
     */
    private List<JSONObject> data;
    private TrendAdapter adapter;
    private RefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_trends, container, false);
        // 初始化控件
        mContext = getActivity();
        initViews(view);

        bindEvents();

        return view;
    }

    private void initViews(View view) {
        // 动态列表初始化
        lvTrends = (ListView) view.findViewById(R.id.lv_trendlist);
        // This empty header view shifts list positions one past the matching data indexes; the
        // click handler depends on this.
        lvTrends.addHeaderView(new View(getActivity()));
        // 动态列表刷新控件
        swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.srl_trendlist);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        data = new ArrayList<>();
        adapter = new TrendAdapter(mContext, data, R.layout.trends_item);
        lvTrends.setAdapter(adapter);

        // Runs once the view is attached and turns on the spinner for the first load, which
        // onRefresh starts just below.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // Called directly for the initial load; pull gestures reach it through the listener set
        // above.
        onRefresh();

    }

    private void bindEvents() {
        // 为ListView设置监听器
        lvTrends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 counts the header view, so the data index is taken from arg3, the row id,
                // which relies on TrendAdapter reporting ids equal to data positions.
                JSONObject selTrend = data.get((int) arg3);
                Intent intent = new Intent(mContext, InfoActivity.class);
                try {
                    intent.putExtra("title", selTrend.getString("title"));
                    intent.putExtra("url", selTrend.getString("url"));
                } catch (JSONException e) {
                    // An item without a title or url opens nothing.
                    return;
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRefresh() {
        //刷新
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is read fresh on every refresh.
                UserAccountUtil util = new UserAccountUtil(mContext);
                UserAccountUtil.UserInfo userInfo;
                userInfo = util.GetUserInfo();
                String token = userInfo.getToken();
                Map<String, String> map = new HashMap<>();
                map.put("accesstoken", token);
                HttpUtil.doPost(mContext, "/api/common/activitylist",
                        "trendslist", map, new BaseVolley(getActivity(),
                                BaseVolley.listener,
                                BaseVolley.errorListener) {

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    if (jsonObject.getInt("errcode") == 0) {
                                        JSONArray arr = jsonObject.getJSONArray("items");
                                        // Items are collected into a separate list first, so a
                                        // JSONException partway through the array leaves the old
                                        // list on screen.
                                        List<JSONObject> items = new ArrayList<>();
                                        for (int i = 0; i < arr.length(); i++) {
                                            items.add(arr.getJSONObject(i));
                                        }
                                        // clear then addAll keeps the same list instance the
                                        // adapter holds.
                                        data.clear();
                                        data.addAll(items);
                                        adapter.notifyDataSetChanged();
                                        swipeRefreshLayout.setRefreshing(false);
                                    } else {
                                        // getActivity() is null once the fragment is detached, so
                                        // the toast is skipped if the reply arrives after that.
                                        if (getActivity() != null) {
                                            CommonUtil.showToast(getActivity(), jsonObject.getString("errmsg"));
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                } catch (JSONException e) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    if (getActivity() != null) {
                                        Toast.makeText(
                                                getActivity(),
                                                "错误：" + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onError(VolleyError volleyError) {
                                // Network errors only stop the spinner; the old list stays as it
                                // was.
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        });
            }
        }, 0);
    }

}
