/*
 * Shows a list of goods inside a layout that supports both pull-to-refresh and load-more.
 * onCreateView builds the views and then fetches goods at once, and pulling to refresh repeats the
 * same fetch. Each fetch sends the user's access token and turns the refresh indicator on. On
 * success the reply replaces the adapter's whole list, and both success and failure turn the
 * indicator off. Load-more only ends its loading state, so no extra page is fetched.
 */
package com.bratator.courier.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.GoodAdapter;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.engine.GoodService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentShop extends Fragment implements SwipeRefreshLayout.OnRefreshListener
        , RefreshLayout.OnLoadListener {
    private Context mContext;
    private RefreshLayout swipeRefreshLayout;
    private ListView mListView;
    private List<GoodBean> list;
    GoodAdapter goodAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching it; the fragment framework adds the
        // view itself.
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        initView(view);
        getGoods();
        return view;
    }

    private void initView(View view) {
        swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.RL_goodsLayout);
        // The four colors are cycled by the refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) view.findViewById(R.id.LV_goodsList);
        // An empty header and an empty footer pad the list, and with footer dividers off no
        // divider is drawn above the footer.
        mListView.setFooterDividersEnabled(false);
        mListView.addFooterView(new View(mContext));
        mListView.addHeaderView(new View(mContext));
        // Starts empty so the adapter can be attached before the first reply arrives.
        list = new ArrayList<>();
        goodAdapter = new GoodAdapter(mContext, list, R.layout.goods_item);
        mListView.setAdapter(goodAdapter);
    }

    private void getGoods() {
        UserAccountUtil user = new UserAccountUtil(mContext);
        UserAccountUtil.UserInfo userInfo = user.GetUserInfo();
        Map<String, String> params = new HashMap<>();
        params.put("accesstoken", userInfo.getToken());
        // The indicator is switched on here for both the first load and a pull to refresh.
        swipeRefreshLayout.setRefreshing(true);
        GoodService service = new GoodService(mContext);
        service.getGoodList(params, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T result, Map<String, String> params) {
                // The reply is taken as the complete goods list and replaces the previous one
                // instead of being appended to it.
                list = (List<GoodBean>) result;
                goodAdapter.setList(list);
                goodAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public <T> void doHttpFailResult(T result) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        getGoods();
    }

    @Override
    public void onLoad() {
        // Ends the load-more state at once without fetching or adding any rows.
        swipeRefreshLayout.setLoading(false);
    }
}
