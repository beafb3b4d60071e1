/*
 * Lists user replies fetched page by page for a chosen date, read status and optional phone
 * filter, with pull-to-refresh and load-more. Each filter change (spinner, date picker, or phone
 * text of at least 4 characters) shows the refresh spinner and calls onRefresh, which requests
 * page 1 and replaces the list. onLoad then requests pageIndex and appends the rows. Both read the
 * shared fields selDate and selStatus and the phone box, and both update total from the response
 * header, which onLoad compares with the list size to stop paging. A long-press menu deletes one
 * reply on the server and drops it from the list.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ReplyAdapter;
import com.bratator.courier.domain.ReplyInfo;
import com.bratator.courier.engine.ReplyService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 用户回复
 */
public class UserReplyActivity extends Activity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    /**
     * Spinner labels in order; an item's position (0, 1 or 2) becomes selStatus and is sent as the
     * status parameter.
     */
    private ArrayList<String> mStatus;
    private int selStatus = 0;
    private Spinner mSpinner;
    ImageButton mIbDel = null;
    ImageButton mUserreplyDate = null;
    private EditText mEtPhoneNum;// 电话号码
    ListView lvReplies;

    private RefreshLayout swipeRefreshLayout;
    ReplyAdapter adapter;
    private List<ReplyInfo> data;

    /**
     * Next page that onLoad asks for; set to 2 after each successful refresh and incremented after
     * each successful load.
     */
    int pageIndex = 0;

    /**
     * Row count reported in the total response header; with its start value 0, onLoad fetches
     * nothing until a refresh has succeeded.
     */
    int total = 0;

    private ArrayList<String> mDate;
    private ArrayAdapter<String> statusAdapter, dateAdapter;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Starts as today's date in yyyy-MM-dd form and changes only when a date is picked.
     */
    String selDate = sdf.format(new Date());

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        setContentView(R.layout.userreply_list);

        initViews();
        bindEvents();
        //开始加载数据
        onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the current list when the activity comes back to the foreground.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    // 绑定事件
    private void bindEvents() {
        mUserreplyDate.setOnClickListener(this);
        mIbDel.setOnClickListener(this);
        mEtPhoneNum.addTextChangedListener(watcher);

        statusAdapter = new ArrayAdapter<String>(UserReplyActivity.this,
                android.R.layout.simple_spinner_item, mStatus);
        // 设置下拉菜单的选择后显示的样式
        statusAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将该对象作为参数传给对象Spinner类中的setAdapter方法
        mSpinner.setAdapter(statusAdapter);
        // 添加监听器
        mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        mSpinner.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        mSpinner = (Spinner) findViewById(R.id.s_userreply_status);// 状态
        mUserreplyDate = (ImageButton) findViewById(R.id.ib_userreply_date);// 日期
        mEtPhoneNum = (EditText) findViewById(R.id.tv_userreply_phone);// 电话号码

        mStatus = new ArrayList<>();
        mStatus.add("全部");
        mStatus.add("已读");
        mStatus.add("未读");

        // dateAndTime is declared further down, but as a field initializer it is already set when
        // onCreate runs, so the picker starts at today's date.
        year = dateAndTime.get(Calendar.YEAR);
        month = dateAndTime.get(Calendar.MONTH);
        day = dateAndTime.get(Calendar.DAY_OF_MONTH);

        mIbDel = (ImageButton) findViewById(R.id.ib_userreply_del);// 删除
        lvReplies = (ListView) findViewById(R.id.lv_userreplylist);
        this.registerForContextMenu(lvReplies);//注册长按

        //添加Footer和Header
        lvReplies.addHeaderView(new View(this));
        // The empty header shifts every adapter position by one, which is why
        // onContextItemSelected reads data at position - 1; both views are added before
        // setAdapter.
        lvReplies.addFooterView(new View(this));

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_userreply_list);
        //设置刷新时动画的颜色，可以设置4个
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        //监听下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this);
        //监听上拉加载
        swipeRefreshLayout.setOnLoadListener(this);

        data = new ArrayList<>();
        // The adapter holds this same list object, so later code changes data in place (clear,
        // addAll, remove) and then calls notifyDataSetChanged rather than replacing it.
        adapter = new ReplyAdapter(this, R.layout.userreply_item, data);
        lvReplies.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_userreply_date:
                new DatePickerDialog(UserReplyActivity.this, dateSetListener,
                        year, month, day).show();
                break;
            case R.id.ib_userreply_del:
                Toast.makeText(this, "清空成功", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    // 监听spinner选择
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                   long arg3) {
            // Changing the status discards the loaded pages: onRefresh starts again from page 1
            // with the new value.
            selStatus = position;
            //使其显示刷新动画
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // This only shows the spinner; onRefresh clears it once the request completes
                    // or fails.
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            //开始加载数据
            onRefresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    // 年
    private int year;
    // 月
    private int month;
    // 日
    private int day;
    DateFormat fmtDateAndTime = DateFormat.getDateTimeInstance();
    // 设置日期
    Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);

    /**
     * The picker reopens at the year, month and day last picked, because this listener stores
     * them.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored as
            // is. sdf prints it one-based, so monthOfYear 0 becomes "01" in selDate.
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            UserReplyActivity.this.year = year;
            UserReplyActivity.this.month = monthOfYear;
            UserReplyActivity.this.day = dayOfMonth;
            selDate = sdf.format(dateAndTime.getTime());
            //使其显示刷新动画
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            //开始加载数据
            onRefresh();
        }
    };

    //文本框监听
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Shorter text triggers no refresh. Erasing back below 4 characters therefore keeps
            // the last filtered list until another refresh, which then omits the phone.
            StringBuilder phoneNum = new StringBuilder(arg0.toString().trim());
            if (phoneNum.length() >= 4) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
                //开始加载数据
                onRefresh();
            }
        }

    };

    //返回按键
    public void goBack(View view) {
        finish();
    }

    @Override
    public void onLoad() {
        // No page is requested once the list holds as many rows as the server reported. For
        // example, with 10 rows shown after a refresh and total 25, the request below asks for
        // pageIndex 2 and appends the result, leaving pageIndex at 3.
        if (data.size() >= total) {
            swipeRefreshLayout.setLoading(false);
        } else {
            // A zero delay queues the request behind the current message instead of running it
            // inside the load callback.
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReplyService replyService = new ReplyService(UserReplyActivity.this);
                    UserAccountUtil util = new UserAccountUtil(UserReplyActivity.this);
                    UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                    Map<String, String> map = new HashMap<>();
                    map.put("accesstoken", userInfo.getToken());
                    map.put("date", selDate);
                    map.put("pageindex", pageIndex + "");
                    map.put("status", selStatus + "");
                    String phone = mEtPhoneNum.getText().toString().trim();
                    // The length check uses the trimmed text, so spaces do not count toward the 4
                    // characters here.
                    if (phone.length() >= 4)
                        map.put("phone", phone);

                    replyService.getPagedListByPage(map, new HttpUtil() {
                        @Override
                        public <T> void doHttpResult(T result, Map<String, String> head) {

                            // Integer.parseInt throws NumberFormatException if the header is
                            // missing or not a number, in which case pageIndex and the list are
                            // left as they were.
                            total = Integer.parseInt(head.get("total"));
                            pageIndex++;
                            List<ReplyInfo> _data = (List<ReplyInfo>) result;
                            data.addAll(_data);
                            adapter.setSelectDate(selDate);
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setLoading(false);
                        }

                        @Override
                        public <T> void doHttpFailResult(T result) {
                            // Failure only ends the loading state; pageIndex is unchanged, so the
                            // next load requests the same page again.
                            swipeRefreshLayout.setLoading(false);
                        }
                    });
                }
            }, 0);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                // A refresh always requests the first page. pageIndex only changes when it succeeds.
                final int firstPage = 1;

                ReplyService replyService = new ReplyService(UserReplyActivity.this);
                UserAccountUtil util = new UserAccountUtil(UserReplyActivity.this);
                // The access token is read through UserAccountUtil on each request rather than
                // kept in a field.
                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                Map<String, String> map = new HashMap<>();
                map.put("accesstoken", userInfo.getToken());
                map.put("date", selDate);
                map.put("pageindex", firstPage + "");
                map.put("status", selStatus + "");
                String phone = mEtPhoneNum.getText().toString().trim();
                if (phone.length() >= 4)
                    map.put("phone", phone);

                replyService.getPagedListByPage(map, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T result, Map<String, String> head) {

                        total = Integer.parseInt(head.get("total"));
                        List<ReplyInfo> _data = (List<ReplyInfo>) result;
                        pageIndex = firstPage + 1;
                        // The list is cleared only on success, so a failed refresh keeps showing
                        // the previous rows.
                        data.clear();

                        if (_data.size() > 0) {
                            data.addAll(_data);
                        } else {
                            // An empty result still replaces the old rows, leaving the list empty
                            // with a toast.
                            Toast.makeText(UserReplyActivity.this, "没有用户回复", Toast.LENGTH_SHORT).show();
                        }

                        // The adapter receives the date the rows were fetched for.
                        adapter.setSelectDate(selDate);
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public <T> void doHttpFailResult(T result) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 0);
    }

    // 当前索引
    int selPosition;

    //加载长按更多
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu items come from a menu resource; only the delete item is handled in
        // onContextItemSelected.
        getMenuInflater().inflate(R.menu.del_menu, menu);
    }

    //菜单监听
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        selPosition = menuInfo.position;

        ReplyService replyService = new ReplyService(this);
        // position counts the empty header view, so subtracting 1 gives the index in data. The row
        // object is captured so the success callback removes that row rather than whatever sits at
        // the index by then.
        final ReplyInfo replyInfo = data.get(menuInfo.position - 1);

        if (item.getItemId() == R.id.del_menu_item) {
            UserAccountUtil util = new UserAccountUtil(UserReplyActivity.this);
            UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
            Map<String, String> map = new HashMap<>();
            map.put("accesstoken", userInfo.getToken());
            // The request carries the reply's id and the current date. The local row is removed
            // only after the server reports success, and a failure leaves the list unchanged.
            map.put("mid", replyInfo.getId());
            map.put("date", selDate);
            replyService.delReply(map, new HttpUtil() {
                @Override
                public <T> void doHttpResult(T result, Map<String, String> head) {
                    data.remove(replyInfo);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public <T> void doHttpFailResult(T result) {
                }
            });

        }
        // Returning false leaves the selection unconsumed, so normal menu handling continues.
        return false;
    }

}
