/*
 * Shows sign entries grouped by type in a pull-to-refresh list and returns the one the user picks
 * to the caller. initViews sets up the ListView, RefreshLayout and SignAdapter around the shared
 * data list, turns on the spinner and calls onRefresh. onRefresh fetches the items with the
 * account token, regroups them under the returned type names and refreshes the adapter. When the
 * adapter reports a pick through onCallBack, the sign id and name go back as the activity result
 * and the screen closes.
 */
package com.bratator.courier.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.adapter.SignAdapter;
import com.bratator.courier.domain.SignInfo;
import com.bratator.courier.engine.SignService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,SignAdapter.onItemCallBack{

    private ListView lvTmpls;

    /**
     * The adapter's backing list, so it is cleared and refilled in place rather than replaced;
     * replacing it would leave the adapter showing the old list.
     */
    private List<SignInfo> data;

    private RefreshLayout swipeRefreshLayout;

    private SignAdapter adapter;

    private SignService signService;
    /**
     * Spinner dialog that back presses cannot dismiss, configured in initViews.
     */
    ProgressDialog pdLoading = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        initViews();
        bindEvents();

    }

    private void bindEvents() {
    }

    private void initViews() {

        // 初始化列表控件
        lvTmpls = (ListView) findViewById(R.id.lv_signlist);
        // The empty header takes list position 0, so list positions are one ahead of data indexes.
        lvTmpls.addHeaderView(new View(this));// 添加空白头部视图

        registerForContextMenu(lvTmpls); // 注册上下文菜单

        // 初始化下拉刷新控件
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_signlist);

        // 设置下拉刷新的按钮的颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);

        pdLoading = new ProgressDialog(this);
        pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdLoading.setCancelable(false);

        // 创建List合集
        data = new ArrayList<SignInfo>();
        adapter = new SignAdapter(this, data, R.layout.sign_item);
        adapter.setCallBack(this);
        lvTmpls.setAdapter(adapter);

        // 显示下拉刷新状态
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // onRefresh itself never turns the spinner on, which is why the post above does it.
        onRefresh(); // 手动刷新, 只能触发下拉刷新的事件, 无法改变自身状态
    }

    @Override
    public void onClick(View v) {

    }



    @Override
    public void onRefresh() {

        // A zero delay still defers the request to a later pass of the main loop instead of
        // running it inside onCreate or the refresh callback.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserAccountUtil util = new UserAccountUtil(SignActivity.this);
                UserAccountUtil.UserInfo user = util.GetUserInfo();
                String token = user.getToken();
                Map<String, String> param = new HashMap<String, String>();
                param.put("accesstoken", token);
                SignService service = new SignService(SignActivity.this);
                service.getPagedListByPage(param, new HttpUtil() {
                    public <T> void doHttpResult(T t, Map<String, String> params) {
                        JSONObject jsonRes = (JSONObject) t;
                        List<SignInfo> dataList = new ArrayList<SignInfo>();
                        try {

                            // The response must hold both an items and a types array. If either is
                            // missing, the catch shows a toast, data keeps its old content, and
                            // the adapter is still notified and the spinner stopped.
                            JSONArray jsonArr = jsonRes.getJSONArray("items");
                            JSONArray jsonType = jsonRes.getJSONArray("types");
                            // Builds one SignInfo per entry of types, in that order, holding the
                            // items whose type equals it and whose name has fewer than 6
                            // characters. For example, types [A,B] and items {x,A}, {y,B},
                            // {longname,A} give A:[x] and B:[y]; a type with no match gets an
                            // empty list.
                            for (int i = 0; i < jsonType.length(); i++) {
                                SignInfo signInfo = new SignInfo();
                                List<SignInfo.SignBean> signList = new ArrayList<SignInfo.SignBean>();
                                String type = jsonType.getString(i);
                                JSONObject jsonHead = new JSONObject();
                                jsonHead.put("id", "0");
                                jsonHead.put("name", type);
                                jsonHead.put("type", type);
                                for (int j = 0; j < jsonArr.length(); j++) {

                                    String signName = jsonArr.getJSONObject(j).getString("name");

                                    if (signName.length() < 6 && type.equals(jsonArr.getJSONObject(j).getString("type"))) {

                                        // SignBean is an inner class, so each bean needs an
                                        // enclosing SignInfo instance to be created.
                                        SignInfo.SignBean signBean = new SignInfo().new SignBean();

                                        signBean.setId(jsonArr.getJSONObject(j).getInt("id"));
                                        signBean.setSignName(jsonArr.getJSONObject(j).getString("name"));
                                        signList.add(signBean);
                                    }

                                }
                                signInfo.setType(type);
                                signInfo.setList(signList);
                                dataList.add(signInfo);
                            }
                            // The list is swapped only after the whole parse succeeds, so a parse
                            // error partway through keeps the previous entries.
                            data.clear();
                            data.addAll(dataList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SignActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                        }

                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // On failure only the spinner is stopped; the list keeps what it showed
                    // before.
                    @Override
                    public <T> void doHttpFailResult(T t) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        }, 0);

    }

    /**
     * Returns the pick with result code 2 rather than RESULT_OK, so the caller must check for 2 to
     * read "signid" and "signname".
     */
    @Override
    public void onCallBack(String  signName, int id) {

        Intent intent = new Intent();
        intent.putExtra("signid", id);
        intent.putExtra("signname",signName);
        setResult(2,intent);

        finish();
    }
}
