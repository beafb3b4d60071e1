/*
 * Shows the login screen with phone and password fields, links to registration, password recovery
 * and a contact page, and a popup that shows server-side login errors. onCreate inflates the
 * layout and routes every clickable view to the single onClick dispatcher. A login posts the
 * credentials through HttpUtil. On success it stores the returned tokens through UserAccountUtil
 * and replaces this screen with MainActivity. On a network error it reruns the whole request until
 * loginCount reaches 3. A successful registration returns the new phone and password through
 * onActivityResult, which fills in the form.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PopupWindowFactory;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private Button btnReg;
    private Button btnFindPwd;
    private Button btnLogin;
    private EditText etPhone;
    private EditText etPwd;
    private TextView tvCallUs;
    private View popView;
    private Button mBtnSure;
    /**
     * Request code for RegActivity; onActivityResult reacts only to results that carry this code.
     */
    final int REGCODE = 100;
    private Button mBtnCancel;
    private TextView mPopText;

    private ProgressDialog pdLoading;
    /**
     * Counts login attempts for network-error retries; starting at 1, onError retries at most
     * twice (1→2, 2→3) before giving up.
     */
    private int loginCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        // 执行透明渐变动画效果
        AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setDuration(1500);// 设置动画时间

        initViews();
        bindEvents();
    }

    private void initViews() {
        btnReg = (Button) findViewById(R.id.btn_login_reg);
        btnFindPwd = (Button) findViewById(R.id.btn_login_findpwd);
        btnLogin = (Button) findViewById(R.id.btn_login_dologin);
        etPhone = (EditText) findViewById(R.id.et_login_phone);
        etPwd = (EditText) findViewById(R.id.et_login_pwd);
        tvCallUs = (TextView) findViewById(R.id.tv_call_us);
        // The confirm popup is inflated once and reused; login() writes the server's error text
        // into mPopText before each show.
        popView = View.inflate(this, R.layout.conform_pop_view, null);
        mBtnSure = (Button) popView.findViewById(R.id.pop_sure);
        mBtnCancel = (Button) popView.findViewById(R.id.pop_cancel);
        mPopText = (TextView) popView.findViewById(R.id.pop_title);
        // Both popup buttons go through onClick, where each only dismisses the popup.
        mBtnSure.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    private void bindEvents() {
        btnFindPwd.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        tvCallUs.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {//点击别的区域隐藏键盘
        // Only ACTION_DOWN is checked, so the keyboard hides once per tap; the event still goes on
        // to super so the tapped view receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * bounds. Example: an EditText at (40, 200) sized 300×60 spans x 40–340 and y 200–260, so a
     * tap at (100, 300) falls below it and hides the keyboard.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        boolean result = false;
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            // The edges are exclusive, so a touch exactly on the border counts as outside.
            if (!(event.getX() > left && (event.getX() < right)
                    && event.getY() > top && event.getY() < bottom)) {
                result = true;
            }
        }
        return result;
    }

    private void hideSoftInput(IBinder token) {
        // A null token means the view is not attached to a window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.pop_sure:
                PopupWindowFactory.dismiss();
                break;
            case R.id.pop_cancel:
                PopupWindowFactory.dismiss();
                break;
            case R.id.btn_login_dologin:
                login();
                break;
            case R.id.btn_login_findpwd:
                intent = new Intent(this, FindPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_login_reg:
                intent = new Intent(this, RegActivity.class);
                // Started for a result so that a successful registration can prefill the login
                // form.
                startActivityForResult(intent, REGCODE);
                break;
            case R.id.tv_call_us:
                Intent intent2 = new Intent(this, InfoActivity.class);
                intent2.putExtra("title", "联系我们");
                intent2.putExtra("url", "/mobile/home/contact");
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from registration fills the fields; a cancelled registration leaves the
        // user's input as it was.
        if (requestCode == REGCODE && resultCode == RESULT_OK) {
            etPhone.setText(data.getStringExtra("phone"));
            etPwd.setText(data.getStringExtra("pwd"));
        }
    }


    /**
     * 登录
     */
    private void login() {
        // The phone is trimmed but the password is taken as typed, so leading or trailing spaces
        // count as part of the password.
        final String phone = etPhone.getText().toString().trim();
        final String pwd = etPwd.getText().toString();

        // An empty phone is reported first, and no request is sent unless both fields hold text.
        if ("".equals(phone)) {
            Toast.makeText(LoginActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
        } else if ("".equals(pwd)) {
            Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialogUtils.showProgressDialog(LoginActivity.this, "登录中...");
            String tag = "doLogin";
            String url = "/api/user/login";
            Map<String, String> map = new HashMap<>();
            String deviceid = "";
            map.put("phone", phone);
            map.put("password", pwd);
            map.put("platform", "1");
            map.put("deviceid", deviceid);
            HttpUtil.doPost(this, url, tag, map, new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    ProgressDialogUtils.dismissProgressDialog();
                    try {
                        // errcode 0 means success; any other value puts the server's errmsg into
                        // the popup. A missing or mistyped field throws JSONException and ends in
                        // the generic retry toast.
                        int errcode = jsonObject.getInt("errcode");
                        if (errcode == 0) {
                            UserAccountUtil util = new UserAccountUtil(LoginActivity.this);
                            UserAccountUtil.UserInfo userInfo = util.new UserInfo();
                            userInfo.setToken(jsonObject.getString("accesstoken"));
                            userInfo.setRongToken(jsonObject.getString("rongToken"));
                            userInfo.setPhone(phone);
                            // The tokens and phone are saved before MainActivity starts.
                            util.saveUserInfo(userInfo);
                            // Overwrites any tmpl_id left from an earlier login.
                            SPUtils.putString(LoginActivity.this, "tmpl_id", "");

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            LoginActivity.this.startActivity(intent);
                            // finish() removes the login screen, so Back from MainActivity does
                            // not return here.
                            LoginActivity.this.finish();
                            Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            mPopText.setText(jsonObject.getString("errmsg"));
                            PopupWindowFactory.show(LoginActivity.this, popView);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginActivity.this, "错误：请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    // The progress dialog is dismissed before the retry because login() shows it
                    // again.
                    ProgressDialogUtils.dismissProgressDialog();
                    // Example: the first failure (count 1) retries as attempt 2, the second
                    // retries as attempt 3, and the third failure only shows the network-error
                    // toast.
                    if (loginCount < 3) {
                        loginCount++;
                        login();
                    } else {
                        Toast.makeText(LoginActivity.this, "网络错误：请重新登录", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdLoading != null) {
            pdLoading.dismiss();
        }
    }
}
