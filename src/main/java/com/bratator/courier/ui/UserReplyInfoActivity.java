/*
 * Shows one reply thread with a contact and lets the user answer or phone that contact. onCreate
 * reads the phone, message id, first message and dates from the launching Intent. initViews seeds
 * the list with that first message and posts a reply-detail request whose items are appended to
 * the same list, and bindEvents then wires the clicks. Sending a reply posts it and, on success,
 * appends it locally. Calling offers the system dialer or an in-app VoIP call; the VoIP call
 * depends on a stored phone-verification flag and passes the server-provided call time to
 * VoipCallActivity.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.adapter.ReplyInfoAdapter;
import com.bratator.courier.domain.ReplyInfo;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.engine.ReplyService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PopupWindowFactory;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息 --回复详情
 */
public class UserReplyInfoActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    TextView mTvPhone;
    TextView mTvCall;
    ListView lvReplies;
    /**
     * Copied from the launching Intent in onCreate before initViews runs. id is sent as mid for
     * the detail request and as id for replies, createTime dates the detail request, and postTime
     * (the selectDate extra) dates replies.
     */
    String phone, id, type, content, createTime, postTime;
    ReplyInfoAdapter adapter;
    /**
     * Backing list shared with the adapter. initViews seeds it with the first message, and the
     * detail and reply callbacks append to it, so rows appear in the order they were received.
     */
    private List<ReplyInfo> data;
    /**
     * Popup content inflated once in initViews and reused on every tap of the call button; its two
     * TextViews are looked up inside it, not in the activity layout.
     */
    View callPop;
    TextView mTvFddPhone;
    TextView mTvSelfPhone;
    EditText mEtSendMsg;
    TextView mTvCountNum;
    TextView mTvSend;
    /**
     * Request code that ties the phone-verification screen's result back to onActivityResult.
     */
    private final int RequestCode = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the no-title feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userreply_info);
        //进来先获取数据
        phone = getIntent().getStringExtra("phone");
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        content = getIntent().getStringExtra("content");
        createTime = getIntent().getStringExtra("createTime");
        postTime = getIntent().getStringExtra("selectDate");
        //初始化view

        initViews();

        // Runs after initViews because it registers listeners on views that initViews looks up; in
        // the other order those fields would still be null.
        bindEvents();
    }

    private void bindEvents() {
        mTvCall.setOnClickListener(this);
        mEtSendMsg.addTextChangedListener(this);
        mTvSend.setOnClickListener(this);
        //弹窗内部view的点击事件
        mTvSelfPhone.setOnClickListener(this);
        mTvFddPhone.setOnClickListener(this);

    }

    private void initViews() {
        //弹窗
        callPop = View.inflate(this, R.layout.callpop, null);
        mTvFddPhone = (TextView) callPop.findViewById(R.id.tv_fddPhone);
        mTvSelfPhone = (TextView) callPop.findViewById(R.id.tv_selfPhone);

        lvReplies = (ListView) findViewById(R.id.lv_userreplyinfo);
        data = new ArrayList<>();
        adapter = new ReplyInfoAdapter(UserReplyInfoActivity.this, data, R.layout.userreply_info_from_item, R.layout.userreply_info_to_item);
        lvReplies.setAdapter(adapter);
        mTvCountNum = (TextView) findViewById(R.id.tv_countNum);
        mTvSend = (TextView) findViewById(R.id.tv_send);
        mEtSendMsg = (EditText) findViewById(R.id.et_sendMsg);
        mTvPhone = (TextView) findViewById(R.id.tv_userreplyinfo_phone);
        mTvPhone.setText(phone);
        mTvCall = (TextView) findViewById(R.id.tv_callPhone);
        //请求回复详情的参数
        UserAccountUtil u = new UserAccountUtil(this);
        UserAccountUtil.UserInfo userInfo = u.GetUserInfo();
        // Detail request parameters: the message id goes under mid and createTime under date,
        // together with the stored access token.
        Map<String, String> map = new HashMap<>();
        map.put("accesstoken", userInfo.getToken());
        map.put("mid", id);
        map.put("phone", phone);
        map.put("date", createTime);
        //先加入传进来的第一条消息
        ReplyInfo info = new ReplyInfo();
        info.setType(type);
        info.setContent(content);
        info.setCreateTime(createTime);
        // Added before the request returns, so the thread shows at least this message even if the
        // request fails.
        data.add(info);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        HttpUtil.doPost(this, "/api/message/replydetail", "replyDetail", map, new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    ReplyService replyService = new ReplyService(UserReplyInfoActivity.this);
                    // Only errcode 0 counts as success; any other code shows the server's errmsg
                    // and leaves the list holding just the seeded message.
                    if (jsonObject.getInt("errcode") == 0) {
                        //解析数据：先判断，
                        JSONArray jsonArr = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            // Each item is mapped by ReplyService and appended after the seeded
                            // message; for example, three items give four rows.
                            data.add(replyService.jsonObj2Bean(jsonArr.getJSONObject(i)));
                        }
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(UserReplyInfoActivity.this, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Any parsing failure, such as a missing errcode or items key, ends here with
                    // the exception message in a toast; items appended before the failure stay in
                    // data.
                    Toast.makeText(UserReplyInfoActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure only shows a toast, with no retry; the thread keeps the seeded
                // message.
                Toast.makeText(UserReplyInfoActivity.this, "网络错误：请重试", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void onClick(View v) {
        // One listener serves the popup's two entries and the activity's call and send buttons,
        // telling them apart by view id.
        switch (v.getId()) {
            case R.id.tv_fddPhone:
                PopupWindowFactory.dismiss();
                //进行音频电话的网络请求，进入音频页面

                call();


                break;
            case R.id.tv_selfPhone:
                PopupWindowFactory.dismiss();
                //进行系统拨打电话的跳转
                if (PermissionUtils.call(UserReplyInfoActivity.this)) {
                    // Dials directly with ACTION_CALL, which needs the call permission checked
                    // just above; for example, phone 12345678901 gives the URI tel:12345678901.
                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);
                } else {
                    // Without the permission nothing is dialed, and the user is only told to
                    // enable it.
                    CommonUtil.showToast(UserReplyInfoActivity.this, "电话权限被拒绝，请前往打开。");
                }
                break;
            case R.id.tv_callPhone:
                //弹出窗口，进行对拨打电话的选择
                PopupWindowFactory.show(UserReplyInfoActivity.this, callPop);
                break;
            case R.id.tv_send:
                // Leading and trailing whitespace is trimmed, so a message made only of spaces
                // counts as empty and is not sent.
                String msg = mEtSendMsg.getText().toString().trim();
                if (msg.length() == 0) {
                    CommonUtil.showToast(this, "内容不能为空！");
                } else {
                    //进行网络访问后，完成后面的操作
                    replay(msg);
                }
                break;
        }
    }

    //回复
    private void replay(final String msg) {
        // Reply parameters use id rather than mid, and postTime as date. The progress dialog shown
        // below stays up until one of the two callbacks dismisses it.
        UserAccountUtil u = new UserAccountUtil(this);
        UserAccountUtil.UserInfo userInfo = u.GetUserInfo();
        Map<String, String> map = new HashMap<>();
        map.put("accesstoken", userInfo.getToken());
        map.put("id", id);
        map.put("date", postTime);
        map.put("content", msg);
        ProgressDialogUtils.showProgressDialog(this, "发送中...");
        HttpUtil.doPost(this, "/api/message/reply", "userReply", map, new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Dismissed first, so every success path, including an error code or a JSON
                // failure, closes the dialog.
                ProgressDialogUtils.dismissProgressDialog();
                try {
                    if (jsonObject.getInt("errcode") == 0) {
                        ReplyInfo info = new ReplyInfo();
                        // The sent message is appended locally as type "0", with the "just now"
                        // label instead of a server time; the list is not reloaded from the
                        // server.
                        info.setType("0");
                        info.setContent(msg);
                        info.setCreateTime("刚刚");
                        data.add(info);
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();
                        // Clearing the field fires onTextChanged, which resets the counter to
                        // 0/65.
                        mEtSendMsg.setText("");
                        CommonUtil.showToast(UserReplyInfoActivity.this, "发送成功！");
                    } else {
                        CommonUtil.showToast(UserReplyInfoActivity.this, jsonObject.getString("errmsg"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; no toast is shown and the input keeps
                    // its text.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                // The dialog is dismissed on network failure as well, and the typed text stays in
                // place for another try.
                ProgressDialogUtils.dismissProgressDialog();
                Toast.makeText(UserReplyInfoActivity.this, "网络错误：请重试", Toast.LENGTH_SHORT).show();

            }
        });
    }

    //voip音频拨打电话
    private void call() {
        //判定是否已完成手机号验证，如果完成，则直接进行拨打电话并跳转，未完成验证则跳转到验证界面完成手机的验证。
        if (SPUtils.getBoolean(UserReplyInfoActivity.this, "phone_status")) {
            //展示框"请稍等"，先进行网络请求获取分钟数，再跳转到通话界面
            UserAccountUtil u = new UserAccountUtil(UserReplyInfoActivity.this);
            UserAccountUtil.UserInfo userInfo = u.GetUserInfo();
            Map<String, String> map = new HashMap<>();
            // Only the access token is sent; the success callback reads the allowed call time from
            // the result map under callTime.
            map.put("accesstoken", userInfo.getToken());
            ProgressDialogUtils.showProgressDialog(UserReplyInfoActivity.this, "请稍等...");
            CallInfoService callInfoService = new CallInfoService(UserReplyInfoActivity.this);
            callInfoService.getCallTime(map, new HttpUtil() {
                @Override
                public <T> void doHttpResult(T t, Map<String, String> map) {
                    //解析数据,获取到数据后，跳转到转呼界面显示
                    ProgressDialogUtils.dismissProgressDialog();
                    // Passed on as a string. VoipCallActivity parses it as a whole number of
                    // minutes and multiplies it by 60, so it must be numeric.
                    String callTime = map.get("callTime");
                    //必须先判断权限打电话和麦克风权限
                    if (PermissionUtils.call(UserReplyInfoActivity.this) && PermissionUtils.voice(UserReplyInfoActivity.this)) {
                        //只有权限都同意后才能进去电话
                        Intent intent = new Intent(UserReplyInfoActivity.this, VoipCallActivity.class);
                        // phoneNum is the bare number; VoipCallActivity formats it for display and
                        // adds the +86 prefix before dialing.
                        intent.putExtra("callTime", callTime);
                        intent.putExtra("phoneNum", phone);
                        startActivity(intent);
                    } else {
                        CommonUtil.showToast(UserReplyInfoActivity.this, "电话或者麦克风权限被拒绝，请前往打开。");
                    }
                }

                @Override
                public <T> void doHttpFailResult(T t) {
                    // On failure the dialog closes with no message and no call screen is opened.
                    ProgressDialogUtils.dismissProgressDialog();
                }
            });

        } else {
            //未验证去验证拨号
            //手机验证码的页面，需要传一个参数判定
            Intent intent = new Intent(UserReplyInfoActivity.this, PhoneVerifyActivity.class);
            // The result of PhoneVerifyActivity returns to onActivityResult under RequestCode.
            intent.putExtra("isGoBack", true);
            startActivityForResult(intent, RequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the verification request is handled. A successful result just shows a toast, so the
        // user has to tap the call option again to dial.
        if (requestCode == RequestCode) {
            if (resultCode == RESULT_OK) {
                //提示验证完成，音频电话可以使用
                Toast.makeText(this, "您的验证已完成，可以使用电话了哟~", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Required by TextWatcher; only onTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //输入时实时更新字数，达到65个字时进行提示
        int num = s.length();
        // The counter shows the current length over 65; for example, 12 characters show 12/65.
        mTvCountNum.setText(num + "/65");
        // The toast fires only when the length is exactly 65, not at every length above it.
        if (num == 65) {
            CommonUtil.showToast(UserReplyInfoActivity.this, "最多65个字！");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
