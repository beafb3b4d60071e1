/*
 * Shows a filterable, paged list of sent text-message records and lets the user resend one to an
 * edited number. onCreate builds the views and spinners, takes an initial status from the
 * launching intent and runs queryMsg, which replaces the list with page 1. The search button and
 * pull-down refresh run queryMsg again, while the RefreshLayout's bottom load calls onLoad to
 * append the page held in pageIndex. The spinner listeners only store selStatus, selDate and
 * selType, and both request builders read them when they send. A hint banner slides in at start
 * and slides out three seconds later through mHandler.
 */
package com.bratator.courier.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.MessageAdapter;
import com.bratator.courier.bean.SendMsgBean;
import com.bratator.courier.domain.MessageInfo;
import com.bratator.courier.engine.MessageService;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as the search button's click listener and as both listeners of the RefreshLayout, so
 * pull-down goes to onRefresh and bottom load goes to onLoad.
 */
public class MsgActivity extends BaseActivity implements View.OnClickListener,
        RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {

    Button mBtnSearch;
    private Spinner mSpinner;
    private Spinner mDateSpinner;
    private Spinner mTypeSpinner;
    // 状态、时间、类型数据源
    private ArrayList<String> mStatus;
    private ArrayList<String> mDate;
    private ArrayList<String> mType;
    // 状态、时间、类型适配器
    private ArrayAdapter<String> statusAdapter;
    private ArrayAdapter<String> dateAdapter;
    private ArrayAdapter<String> typeAdapter;
    /**
     * Date filter sent to the server as the spinner position plus one, so the default 1 is the
     * first entry, today.
     */
    private int selDate = 1;
    /**
     * Search type: 1 searches by phone digits and 2 by number. It also chooses the input hint and
     * the phone rules in both request builders.
     */
    private int selType = 1;
    /**
     * Status filter sent as the spinner position itself, with 0 meaning all statuses. onCreate
     * overwrites it with the intent's status extra.
     */
    private int selStatus = 0;

    EditText mEtPhone;

    ListView mLvMessage;
    TextView mTvNoResut;
    TextView mTvMessageCount;
    LinearLayout mllNoResult;

    /**
     * Rows shown in the list; it is changed in place, and each change is followed by
     * notifyDataSetChanged on the adapter it was given to.
     */
    private List<MessageInfo> data;
    MessageAdapter adapter;

    /**
     * Server-reported record count from the latest successful response; onLoad stops paging once
     * data holds this many rows. It starts at 0, so a bottom load before the first reply finds
     * nothing more to load.
     */
    private int total = 0;
    /**
     * Next page number that onLoad will request. queryMsg sets it to 2 after page 1 arrives, and
     * each successful load adds one.
     */
    private int pageIndex = 0;

    ProgressDialog pdLoading = null;

    private RefreshLayout swipeRefreshLayout;

    private LinearLayout mLayoutAlert;
    /**
     * Display density truncated to an int, so a 2.75 screen gives 2 and the banner offset density
     * * 50 becomes 100 pixels.
     */
    private int density;

    String lastId;
    String length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
        setContentView(R.layout.msg_list);

        initViews();
        // 绑定事件
        bindEvents();
        // 获取传入的状态
        selStatus = getIntent().getIntExtra("status", 0);
        // Called after bindEvents, so the spinner already has its adapter and listener; the chosen
        // position is the same status value the first query will send.
        mSpinner.setSelection(selStatus, true);

        // 查询短信发送记录
        queryMsg();
    }


    private void initViews() {
        mBtnSearch = (Button) findViewById(R.id.btn_msglist_search);
        mSpinner = (Spinner) findViewById(R.id.s_msg_status);
        mTypeSpinner = (Spinner) findViewById(R.id.s_msg_type);
        mLvMessage = (ListView) findViewById(R.id.lv_msglist_message);
        mEtPhone = (EditText) findViewById(R.id.et_msglist_phone);
        mTvMessageCount = (TextView) findViewById(R.id.tv_msglist_count);
        mllNoResult = (LinearLayout) findViewById(R.id.ll_noResult);
        mTvNoResut = (TextView) findViewById(R.id.Tv_noResult);

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_msglist);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2, R.color.swipe_color_3,
                R.color.swipe_color_4);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        // 列表首尾添加空白视图
        View tempViewFooter = new View(MsgActivity.this);
        // The empty header and footer are added before setAdapter, which older Android versions
        // require for list headers. The header also shifts list positions by one.
        mLvMessage.addFooterView(tempViewFooter);
        View tempViewHeader = new View(MsgActivity.this);
        mLvMessage.addHeaderView(tempViewHeader);

        mDateSpinner = (Spinner) findViewById(R.id.s_msg_date);
        mStatus = new ArrayList<String>();
        mStatus.add("全部");
        mStatus.add("待接收");
        mStatus.add("已接收");
        mStatus.add("失败");
        mStatus.add("异常");

        mDate = new ArrayList<String>();
        mDate.add("今天");
        mDate.add("三天内");
        mDate.add("一周内");
        mDate.add("本月");
        mDate.add("上月");

        mType = new ArrayList<String>();
        mType.add("手机");
        mType.add("编号");

        data = new ArrayList<MessageInfo>();

        adapter = new MessageAdapter(MsgActivity.this, data,
                R.layout.msg_item, MsgActivity.this);
        mLvMessage.setAdapter(adapter);

        pdLoading = new ProgressDialog(MsgActivity.this);
        pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条风格，风格为圆形，旋转的
        pdLoading.setCancelable(false);

        mLayoutAlert = (LinearLayout) findViewById(R.id.ll_msglist_alert);

        density = (int) getResources().getDisplayMetrics().density;

        // Slides the alert banner up into place over one second, starting 50 * density pixels
        // below it.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(mLayoutAlert,
                "translationY", density * 50, 0));
        animatorSet.setDuration(1000).start();

        // The listener is attached right after start(); the end callback still reaches it because
        // it arrives only when the second has passed.
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // 提示显示3秒后收起
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Sleeps on a separate thread so the UI thread is not blocked, then
                            // hands off to mHandler for the slide-out. If the thread is
                            // interrupted, no message is sent and the banner stays.
                            Thread.sleep(3000);
                            mHandler.sendEmptyMessage(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }

    /**
     * 长按重发短信
     */
    public boolean LongClick(final MessageInfo messageInfo) {
        final MessageInfo selMessageInfo = messageInfo;
        // The number field is capped at 11 characters and prefilled with the record's phone, so an
        // unchanged number resends to the same recipient.
        final EditText inputServer = new EditText(this);
        inputServer.setInputType(InputType.TYPE_CLASS_PHONE);
        inputServer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        inputServer.setText(selMessageInfo.getPhone());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改重发号码").setIcon(android.R.drawable.ic_dialog_info)
                .setView(inputServer).setNegativeButton("取消", null);
        builder.setPositiveButton("重发", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String phone = inputServer.getText().toString();

                // Only numbers accepted by CommonUtil.isTel are sent. Anything else shows a toast,
                // and the dialog closes without a request.
                if (CommonUtil.isTel(phone)) {
                    UserAccountUtil userAccountUtil = new UserAccountUtil(
                            MsgActivity.this);
                    UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();

                    // Resend parameters identify the record by its id, by its creation time as
                    // date and by its num, plus the phone, which may have been edited.
                    Map<String, String> msg = new HashMap<String, String>();
                    msg.put("accesstoken", userInfo.getToken());
                    msg.put("id", selMessageInfo.getId());
                    msg.put("date", selMessageInfo.getCreateTime());
                    msg.put("phone", phone);
                    msg.put("num", selMessageInfo.getNum());
                    pdLoading.setMessage("重发中，请稍后……");
                    pdLoading.show();
                    PhoneService msgService = new PhoneService(
                            MsgActivity.this);
                    msgService.resend(msg, new HttpUtil() {

                        @Override
                        public <T> void doHttpResult(T obj, Map<String, String> map) {
                            CommonUtil.showToast(MsgActivity.this,
                                    "重发成功！");
                            // hide() keeps the dialog for the next resend; onDestroy dismisses it.
                            pdLoading.hide();
                            // Removes the resent record from the shown list only; total and the
                            // count label keep the values from the last query until the next one.
                            data.remove(selMessageInfo);
                            adapter.notifyDataSetChanged();

                        }

                        @Override
                        public <T> void doHttpFailResult(T error) {
                            pdLoading.hide();
                            CommonUtil.showToast(MsgActivity.this,
                                    "发送失败！");
                        }
                    });
                } else {
                    CommonUtil.showToast(MsgActivity.this,
                            "手机号格式不正确！");
                }

            }
        });
        builder.show();
        // Returns true as soon as the dialog is shown; the resend result arrives later through the
        // callbacks.
        return true;
    }

    /**
     * Each listener only stores the chosen value in a field. Nothing is queried until the search
     * button, a refresh or a bottom load builds a request.
     */
    private void bindEvents() {
        mBtnSearch.setOnClickListener(this);

        statusAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mStatus);
        statusAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(statusAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Status is sent as the raw position, 0 to 4 in list order.
                selStatus = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mSpinner.setVisibility(View.VISIBLE);

        dateAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mDate);
        dateAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDateSpinner.setAdapter(dateAdapter);
        mDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Shifts by one, so positions 0 to 4 become date values 1 to 5; for example, this
                // month, at position 3, is sent as 4.
                selDate = arg2 + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mDateSpinner.setVisibility(View.VISIBLE);

        statusAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mStatus);
        statusAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(statusAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                selStatus = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mType);
        typeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(typeAdapter);
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Position 0 (phone) gives 1 and position 1 (number) gives 2. The hint tells the
                // user which input the query rules expect.
                selType = arg2 + 1;
                if (selType == 1) {
                    mEtPhone.setHint("请输入连续四位以上手机号");
                } else {
                    mEtPhone.setHint("请输入编号数字");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    @Override
    public void onClick(View arg0) {
        // Only the search button is handled; other ids fall through.
        switch (arg0.getId()) {
            case R.id.btn_msglist_search:
                queryMsg();
                break;

            default:
                break;
        }
    }


    /**
     * 查询发送记录
     */
    private void queryMsg() {
        // 发送事件通知
        EventBus.getDefault().post(new SendMsgBean());

        // Every new query requests page 1. pageIndex only changes when a response succeeds, so
        // after a failure onLoad still asks for the page after the rows shown.
        final int firstPage = 1;
        // The token is read from the stored user info for each request.
        UserAccountUtil userAccountUtil = new UserAccountUtil(this);
        UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();

        // Request parameters. The filter values are the ones the spinners last stored, and
        // platform is fixed at 1.
        Map<String, String> msg = new HashMap<String, String>();
        msg.put("accesstoken", userInfo.getToken());
        msg.put("date", "" + selDate);
        msg.put("status", "" + selStatus);
        msg.put("type", "" + selType);
        msg.put("pageindex", "" + firstPage);
        msg.put("platform", "1");

        final String phone = mEtPhone.getText().toString();
        // Phone rules for type 1 (phone): four or more digits are sent as a filter, and an empty
        // field means no phone filter. For type 2 (number), the text is always sent, even when
        // empty. One to three digits with type 1 reach the last branch, so 138 is rejected while
        // 1380 is sent.
        if (selType == 1 && phone.length() > 3) {
            msg.put("phone", phone);
        } else if (selType == 2) {
            msg.put("phone", phone);
        } else if (phone.length() <= 3 && phone.length() > 0) {
            CommonUtil.showToast(this, "请输入4位以上连续数字");
            // Turns off the indicator that a pull-down may have started, since no request follows.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Set here because the search button and onCreate do not start the refresh indicator
        // themselves.
        swipeRefreshLayout.setRefreshing(true);
        MessageService msgService = new MessageService(this);
        msgService.getPagedListByPage(msg, new HttpUtil() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> void doHttpResult(T obj, Map<String, String> map) {
                // The next bottom load asks for page 2.
                pageIndex = firstPage + 1;
                // Integer.parseInt throws NumberFormatException if the total entry is missing or
                // not numeric.
                total = Integer.parseInt(map.get("total"));
                // Cleared only on success, so a failed query leaves the previous rows on screen.
                data.clear();
                List<MessageInfo> list = (List<MessageInfo>) obj;
                if (list.size() > 0) {
                    mllNoResult.setVisibility(View.GONE);
                    mLvMessage.setVisibility(View.VISIBLE);
                    data.addAll(list);
                    // 通过适配器带入查询条件
                    adapter.setStr(phone);
                    adapter.notifyDataSetChanged();
                    CommonUtil.showToast(MsgActivity.this, "查询成功！");
                } else {
                    mllNoResult.setVisibility(View.VISIBLE);
                    mLvMessage.setVisibility(View.GONE);
                    // Names the search in the empty message: phone 1380 gives 号码1380, number 12
                    // gives 编号12, and an empty field adds no name.
                    String myPhone = "";
                    if (phone.length() != 0 && selType == 1) {
                        myPhone = "号码" + phone;
                    } else if (phone.length() != 0 && selType == 2) {
                        myPhone = "编号" + phone;
                    }
                    mTvNoResut.setText("很抱歉，没有找到" + myPhone + "相关的结果。");
                }

                // The count shows the server total, not the number of rows loaded.
                mTvMessageCount.setText("共" + total + "条");
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public <T> void doHttpFailResult(T error) {
                // A failure only stops the indicator; rows, total and pageIndex keep their values.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLoad() {
        // 底部加载数据
        if (data.size() >= total) {
            // Reached when data.size() >= total, meaning all rows are loaded. For example, with
            // total 45 and 45 rows shown, no request is made.
            CommonUtil.showToast(MsgActivity.this, "没有数据了！");
            swipeRefreshLayout.setLoading(false);
        } else {
            // Posted with zero delay, so the request is built on a later pass of the UI thread,
            // after the current load callback returns.
            swipeRefreshLayout.postDelayed(new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    UserAccountUtil userAccountUtil = new UserAccountUtil(
                            MsgActivity.this);
                    UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();

                    Map<String, String> msg = new HashMap<String, String>();
                    msg.put("accesstoken", userInfo.getToken());
                    // Filters are read again here, so spinner changes made since the last search
                    // also apply to this page, while pageIndex keeps its old value.
                    msg.put("date", "" + selDate);
                    msg.put("status", "" + selStatus);
                    msg.put("type", "" + selType);
                    msg.put("pageindex", "" + pageIndex);
                    msg.put("platform", "1");

                    final String phone = mEtPhone.getText().toString();
                    // Same phone rules as queryMsg, but a rejection ends the bottom-load indicator
                    // instead of the refresh one.
                    if (selType == 1 && phone.length() > 3) {
                        msg.put("phone", phone);
                    } else if (selType == 2) {
                        msg.put("phone", phone);
                    } else if (phone.length() <= 3 && phone.length() > 0) {
                        CommonUtil.showToast(MsgActivity.this,
                                "请输入4位以上连续数字");
                        swipeRefreshLayout.setLoading(false);
                        return;
                    }

                    MessageService msgService = new MessageService(
                            MsgActivity.this);
                    msgService.getPagedListByPage(msg, new HttpUtil() {

                        @Override
                        public <T> void doHttpResult(T obj, Map<String, String> map) {
                            // Advanced on every success, even when the page comes back empty.
                            pageIndex++;
                            List<MessageInfo> list = (List<MessageInfo>) obj;
                            total = Integer.parseInt(map.get("total"));
                            if (list.size() > 0) {
                                data.addAll(list);
                                // 通过适配器带入查询条件
                                adapter.setStr(phone);
                                adapter.notifyDataSetChanged();
                                CommonUtil.showToast(MsgActivity.this,
                                        "查询成功！");
                            } else {
                                // An empty page starts over with queryMsg, which reloads page 1
                                // and sets pageIndex back to 2.
                                queryMsg();
                                CommonUtil.showToast(MsgActivity.this,
                                        "没有数据了！");
                            }

                            mTvMessageCount.setText("共" + total + "条");
                            swipeRefreshLayout.setLoading(false);
                        }

                        @Override
                        public <T> void doHttpFailResult(T error) {
                            // Only ends the loading indicator; the rows already shown stay.
                            swipeRefreshLayout.setLoading(false);
                        }
                    });
                }
            }, 0);
        }

    }

    @Override
    public void onRefresh() {
        // Pull-down refresh reruns the full query, so paging restarts from page 1.
        queryMsg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so that the dialog, which is non-cancelable and only hidden after each resend,
        // does not outlive the activity.
        if (pdLoading != null) {
            pdLoading.dismiss();
        }
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it handles
     * messages on that thread's looper. Every message, whatever its what, slides the banner out.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Reverses the entry slide: the banner moves down 50 * density pixels from its place,
            // then becomes GONE so it no longer takes layout space.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(mLayoutAlert,
                    "translationY", 0, density * 50));
            animatorSet.setDuration(1000).start();

            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    mLayoutAlert.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
        }
    };
}
