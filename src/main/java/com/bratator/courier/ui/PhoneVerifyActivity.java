/*
 * Signs a phone number in to the DalteDex VoIP SDK with an SMS code. onCreate initializes the SDK,
 * fills in the number from the telephony service and logs out any existing VoIP session. The send
 * control then requests a code and starts a 60-second resend countdown, and the commit button logs
 * in or logs out depending on the SDK's login state. checkPhone writes the normalised number into
 * phoneNum, which doSend and doLogin then pass to the SDK, so it must run before either call.
 * Results arrive through the shared loginCallback, which finishes the screen when login succeeds.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.daltedex.telecom.sdk.DalteDexVoipSDK;
import com.daltedex.telecom.sdk.WalkieTalkieCallback;
import com.daltedex.telecom.sdk.IWalkieTalkieNotify;
import com.daltedex.telecom.sdk.callback.TPLoginCallback;
import com.bratator.courier.R;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.SPUtils;

/**
 * Phone sign-in screen for the DalteDex VoIP SDK. It implements IWalkieTalkieNotify only so it can
 * register itself when the SDK is initialized.
 */
public class PhoneVerifyActivity extends AppCompatActivity implements IWalkieTalkieNotify{


    @InjectView(R.id.phoneEdit)
    EditText mPhoneEdit;
    @InjectView(R.id.verifyCodeEdit)
    EditText mVerifyCodeEdit;
    @InjectView(R.id.commit)
    Button mCommit;
    @InjectView(R.id.send)
    TextView mSend;
    private boolean isGoBack = false;   // 登录成功后是否返回上一页面
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify);
        ButterKnife.inject(this);

        // The layout draws behind the status and navigation bars with a transparent status bar,
        // and setStatusBarColor needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        isGoBack = getIntent().getBooleanExtra("isGoBack",false);
        // 初始化开启SDK
        DalteDexVoipSDK.getInstance().initialize(this, this);
        setPhone();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops later ticks from writing to mSend after the screen is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Undoes the notifiee registration that initialize made in onCreate.
        WalkieTalkieCallback.removeNotifiee(this);
        super.onDestroy();
    }


    /**
     * 添加手机号
     */
    private void setPhone(){

        // getLine1Number can throw SecurityException when the phone-state permission is missing.
        // In that case the field is left empty and the user types the number.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            mPhoneEdit.setText(telephonyManager.getLine1Number());
        }catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // Ending an existing session here leaves the commit button in its login role on this
        // screen.
        if (DalteDexVoipSDK.getInstance().isVoipLogin()) {
            doLogout();
        }
    }
    /**
     * 判断提交的号码是否正确
     */
    private String phoneNum = "";
    /**
     * Accepts two lengths. With 11 characters the number must pass CommonUtil.isTel and is stored
     * with a +86 prefix, so an 11-digit entry becomes a 14-character phoneNum. With 14 characters
     * only the last 11 (indexes 3 to 13) are checked, and the whole entry is kept as typed.
     */
    private boolean checkPhone(){
        phoneNum = mPhoneEdit.getText().toString();
        if(phoneNum.length()==14){
            if(!CommonUtil.isTel(phoneNum.substring(3, 14))){
                CommonUtil.showToast(this, "手机号输入错误");
                return false;
            }
        } else if(phoneNum.length()==11){
            String realPhone = phoneNum;
            if(!CommonUtil.isTel(realPhone)){
                CommonUtil.showToast(this, "手机号输入错误");
                return false;
            } else {
                phoneNum = "+86" + realPhone;
            }
        } else {
            // Any other length, including empty, is refused.
            CommonUtil.showToast(this, "手机号输入错误");
            return false;
        }
        return true;
    }
    /**
     * 发送验证码
     */
    private void doSend(){
        if(!checkPhone()){
            return;
        }
        if(NetCheckUtils.isNetAvailable(this)){
            // The countdown starts as soon as the request is made, without waiting for sendCode or
            // getErrorInfo.
            DalteDexVoipSDK.getInstance().getVerifyCode(phoneNum, loginCallback);
            timer = new CountDownTimer(1000 * 60
                    , 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mSend.setTextColor(Color.GRAY);
                    mSend.setEnabled(false);
                    // Integer division: 59,800 ms left shows 59. The control is disabled on every
                    // tick, so it stays disabled from the first tick until onFinish.
                    mSend.setText(millisUntilFinished / 1000 + "秒后可重发");
                }

                @Override
                public void onFinish() {
                    mSend.setText("获取验证码");
                    mSend.setTextColor(Color.parseColor("#FFF89D28"));
                    mSend.setEnabled(true);
                }
            };
            timer.start();
        }else {
            CommonUtil.showToast(this, "网络未连接");
        }
    }
    /**
     * Passed to both getVerifyCode and login, so the same getErrorInfo handler and its code-error
     * toast serve errors reported for either call.
     */
    private TPLoginCallback loginCallback = new TPLoginCallback() {

        @Override
        public void login(String phone, String accessToken) {
            ProgressDialogUtils.dismissProgressDialog();
            mCommit.setText("退出登录");
            // Records the logged-in state under phone_status. With isGoBack set, the caller gets
            // RESULT_OK; otherwise NetCallActivity opens. Either way this screen finishes.
            SPUtils.putBoolean(PhoneVerifyActivity.this,"phone_status",true);
            Toast.makeText(PhoneVerifyActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
            if(isGoBack){
                Intent resultIntent = new Intent();
                setResult(RESULT_OK,resultIntent);
                finish();
            }else {
                Intent intent =new Intent(PhoneVerifyActivity.this,NetCallActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void remainSms(int s) {

        }

        @Override
        public void sendCode(String s) {
            Toast.makeText(PhoneVerifyActivity.this,"获取验证码成功",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void getErrorInfo(int i, String s) {
            Toast.makeText(PhoneVerifyActivity.this,"验证码错误！",Toast.LENGTH_SHORT).show();
            ProgressDialogUtils.dismissProgressDialog();
        }
    };



    /**
     * The notify callbacks are empty, so this screen ignores SDK call events.
     */
    @Override
    public void onSuccessfullyInitialized() {

    }

    @Override
    public void onIncomingCall(int i, int i1, String s, boolean b, String s1) {

    }

    @Override
    public void onCallStatusChanged(int i, int i1, int i2, String s) {

    }

    @Override
    public void onIncomingCallInfo(String s) {

    }
    /**
     * 登录
     */
    private void doLogin(){
        if(!checkPhone()){
            return;
        }
        if(NetCheckUtils.isNetAvailable(this)){
            String verifyCodeStr = mVerifyCodeEdit.getText().toString();
            // Once checkPhone has passed, phoneNum is non-empty, so this test turns on whether a
            // code was entered. The progress dialog is dismissed by login or getErrorInfo in
            // loginCallback.
            if(!TextUtils.isEmpty(phoneNum)&&!TextUtils.isEmpty(verifyCodeStr)){
                ProgressDialogUtils.showProgressDialog(this,"验证中...");
                DalteDexVoipSDK.getInstance().login(phoneNum, verifyCodeStr, loginCallback);

            }else{
                CommonUtil.showToast(this,"手机号或验证码未填写");
            }

        }else {
            CommonUtil.showToast(this,"网络未连接");
        }
    }
    /**
     * 退出
     */
    public void doLogout(){
        // When offline, the session and the button label stay unchanged and only a toast is shown.
        if(NetCheckUtils.isNetAvailable(this)){
            DalteDexVoipSDK.getInstance().logoutAccount();
            mCommit.setText("立即验证");
        }else {
            CommonUtil.showToast(this,"网络未连接");
        }
    }


    @OnClick({R.id.send, R.id.commit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.send:
                doSend();
                break;
            case R.id.commit:
                // The commit button toggles: while the SDK reports a session it logs out,
                // otherwise it logs in.
                if (DalteDexVoipSDK.getInstance().isVoipLogin()) {
                    doLogout();
                } else {
                    doLogin();
                }

                break;
        }
    }


}
