/*
 * Runs an outgoing VoIP call screen. onCreate sets up the proximity sensor, a screen-off wake lock
 * and the VoIP SDK. callInit then prepares a CallInfo record and starts a chain: login check,
 * remaining-minutes query, a top-up when the balance is at or below 1500, and dialing with the
 * Intent's time limit. Status callbacks drive the state text, a one-second timer posting to
 * mHandler, the call duration and a server lock. Hanging up happens in onDestroy, which saves the
 * record and releases the lock; callFlag, shared by the timer thread, mHandler and both hang-up
 * paths, stops the timing.
 */
package com.bratator.courier.ui;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.daltedex.telecom.sdk.DalteDexVoipSDK;
import com.daltedex.telecom.sdk.WalkieTalkieCallback;
import com.daltedex.telecom.sdk.IWalkieTalkieNotify;
import com.daltedex.telecom.sdk.callback.TPChargeCallback;
import com.daltedex.telecom.sdk.callback.TPRemainCallback;
import com.bratator.courier.R;
import com.bratator.courier.domain.CallInfo;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyLogger;
import com.bratator.courier.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipCallActivity extends AppCompatActivity implements SensorEventListener, IWalkieTalkieNotify {

    @InjectView(R.id.call_phone)
    TextView mCallPhone;
    @InjectView(R.id.call_state)
    TextView mCallState;
    @InjectView(R.id.image_silence)
    ImageView mImageSilence;
    @InjectView(R.id.image_open_voice)
    ImageView mImageOpenVoice;
    @InjectView(R.id.image_hang_up)
    ImageView mImageHangUp;
    /**
     * Set when status 4 arrives; call durations are measured from it only after the record is
     * marked connected.
     */
    long startTime = 0;
    /**
     * Filled in callInit and sent with the dial, lock and unlock requests.
     */
    private String accesstoken = "";
    /**
     * Remaining minutes from the last successful remain query, narrowed from long to int. It stays
     * 0 if the query fails, which leads into a top-up.
     */
    int banlance;
    private CallInfo mCallInfo;
    private CallInfoService mCallInfoService;
    /**
     * Stays true until the call ends or is hung up. The timer thread loops, and mHandler updates
     * the text, only while it is true; doHungup checks it so it does not overwrite a duration
     * already set on status 5.
     */
    boolean callFlag = true;
    /**
     * Created during construction on the main thread, so timer messages are handled there and can
     * update views; what 1 carries the elapsed milliseconds as a Long.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (callFlag) {
                        mCallState.setText("通话建立 " + TimeUtils.longToString((Long) msg.obj));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared receiver for remain results; the SDK callback in doCallCheck forwards to it before
     * continuing.
     */
    TPRemainCallback mTPRemainCallback = new TPRemainCallback() {
        @Override
        public void OnRemainSuccess(long minutes) {
            banlance = (int) minutes;
        }


        @Override
        public void OnRemainFail() {
        }
    };
    /**
     * Mirror the SDK mute and speaker states; callInit turns both off in the SDK, so the flags
     * start in sync.
     */
    boolean isMute = false;
    boolean isSpeaker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_call);
        ButterKnife.inject(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Transparent status bar drawn behind the layout
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        //创建传感器管理
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //获取电源管理
        localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        /** 距离传感器靠近时（贴近耳朵）屏幕熄灭的锁
         */
        localWakeLock = localPowerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "hahaha");
        //初始化VoIP SDK
        DalteDexVoipSDK.getInstance().initialize(this, this);

        // Uses the injected views and the SDK, so it must follow ButterKnife.inject and the SDK
        // initialize call.
        callInit();


    }

    @Override
    protected void onResume() {
        // Paired with the unregister in onPause, so proximity events arrive only while the screen
        // is in the foreground.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    protected void onPause() {
        //注销传感器管理对象
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    private void callInit() {
        DalteDexVoipSDK.getInstance().speaker(false);
        DalteDexVoipSDK.getInstance().mute(false);
        UserAccountUtil u = new UserAccountUtil(VoipCallActivity.this);
        UserAccountUtil.UserInfo userInfo = u.GetUserInfo();
        accesstoken = userInfo.getToken();
        //设置展示手机号，格式如 xxx-xxxx-xxxx
        String phone = getIntent().getStringExtra("phoneNum");
        // Formats the number as 3-4-rest; for example, 12345678901 becomes 123-4567-8901. The
        // extra must be non-null and at least 7 characters long, or the constructor or the second
        // insert throws.
        StringBuilder sb = new StringBuilder(phone);
        sb.insert(3, "-");
        sb.insert(8, "-");
        mCallPhone.setText(sb.toString());
        mCallInfoService = new CallInfoService(VoipCallActivity.this);
        //创建通话记录数据，挂断时保存
        mCallInfo = new CallInfo();
        // The record keeps the unprefixed number; only the dialed string gets +86.
        mCallInfo.setPhone(phone);

        // Starts as not connected with zero duration; status 4 flips the state, and the end paths
        // fill in the duration.
        mCallInfo.setState(false);
        mCallInfo.setCallTime(0);
        //拨打电话
        phone = "+86" + phone;
        //先查询可用余额
        doCallCheck(phone);
    }

    //进行电话的余额查询
    private void doCallCheck(final String phone) {
        // When the SDK is not logged in, checkLogin shows a toast, nothing is dialed and the
        // screen stays open.
        if (checkLogin()) {
            //获取总余额：查询结果回来后再判断
            DalteDexVoipSDK.getInstance().getVoipRemainMinutes(new TPRemainCallback() {
                @Override
                public void OnRemainSuccess(long minutes) {
                    // Both outcomes continue to doChargeAndCall on the main thread; on failure the
                    // previous banlance, initially 0, decides whether to top up.
                    mTPRemainCallback.OnRemainSuccess(minutes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doChargeAndCall(phone);
                        }
                    });
                }

                @Override
                public void OnRemainFail() {
                    mTPRemainCallback.OnRemainFail();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doChargeAndCall(phone);
                        }
                    });
                }
            });
        }
    }

    private void doChargeAndCall(final String phone) {
        MyLogger.e("banlance", banlance + "");
        // At or below 1500 the account is charged (3000 - banlance) * 60; for example, banlance
        // 1000 gives 120000. Dialing waits for the charge callback and goes ahead whether or not
        // the charge succeeded.
        if (banlance <= 1500) {
            String number = DalteDexVoipSDK.getInstance().getLoginNumber();
            //充值到3000的余额
            DalteDexVoipSDK.getInstance().charge(number, (3000 - banlance) * 60, new TPChargeCallback() {
                @Override
                public void OnChargeCallback(boolean isSuccess, String reason) {
                    //进行充值完成后拨号
                    //在主线程上
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doCall(phone);
                        }
                    });
                }
            });

        } else {
            doCall(phone);
        }

    }


    /**
     * 打电话
     *
     * @param phone
     */
    private void doCall(String phone) {
        //分钟数*60转换为秒
        String callTime = getIntent().getStringExtra("callTime");
        // Converts the callTime extra from minutes to seconds; for example, 30 becomes 1800. A
        // null or non-numeric extra throws NumberFormatException.
        int seconds = Integer.parseInt(callTime) * 60;
        String time = String.valueOf(seconds);
        //先进行数据对象赋值
        mCallInfo.setStartTime(System.currentTimeMillis());
        // The start time just set is the dial time; status 4 overwrites it with the connect time.
        // The SDK receives the limit in seconds and the access token.
        DalteDexVoipSDK.getInstance().callVoipDirector(phone, time, accesstoken);
    }

    /**
     * 进行校验
     */
    private boolean checkLogin() {
        // Guards both dialing and hanging up.
        boolean statu = DalteDexVoipSDK.getInstance().isVoipLogin();
        if (!statu) {
            Toast.makeText(VoipCallActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        }
        return statu;
    }

    /**
     * 进行静音
     */
    private void doMute() {
        // Each tap flips the SDK mute state, the flag and the icon together.
        if (isMute) {
            DalteDexVoipSDK.getInstance().mute(false);
            isMute = false;
            mImageSilence.setImageResource(R.drawable.silence_unselect);
        } else {
            DalteDexVoipSDK.getInstance().mute(true);
            isMute = true;
            mImageSilence.setImageResource(R.drawable.silence_select);
        }

    }

    /**
     * 声音开启
     */
    private void doSpeaker() {
        if (isSpeaker) {
            DalteDexVoipSDK.getInstance().speaker(false);
            isSpeaker = false;
            mImageOpenVoice.setImageResource(R.drawable.open_voice_unselect);

        } else {
            DalteDexVoipSDK.getInstance().speaker(true);
            isSpeaker = true;
            mImageOpenVoice.setImageResource(R.drawable.open_voice_select);
        }

    }

    /**
     * 进行电话的挂断，
     */
    private void doHungup() {
        // Runs from onDestroy; when not logged in, nothing is hung up, saved or unlocked.
        if (checkLogin()) {
            DalteDexVoipSDK.getInstance().hungup();
            mCallState.setText("已挂断...");
            // Covers a hang-up before status 5: the call connected but no end status has set the
            // duration, so it is measured here and callFlag stops the timer. If status 5 already
            // came, callFlag is false and that duration is kept.
            if (mCallInfo.getState() && callFlag) {
                //已接通但通话时间还没有计算，在这里计算
                mCallInfo.setCallTime(System.currentTimeMillis() - startTime);
                callFlag = false;
            }
            // The record is saved even for calls that never connected, with state false and
            // duration 0.
            mCallInfoService.insert(mCallInfo);
            unLock();
        }
    }

    /**
     * Allows a single retry of the unlock request per activity instance.
     */
    private boolean repost = true;

    private void unLock() {
        Map<String, String> map = new HashMap<>();
        map.put("accesstoken", accesstoken);
        CallInfoService callInfoService = new CallInfoService(this);
        callInfoService.relaseLock(map, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> map) {

            }

            @Override
            public <T> void doHttpFailResult(T t) {
                //失败时重试一次
                if (repost) {
                    // Cleared before the retry, so a second failure ends the attempts.
                    VoipCallActivity.this.repost = false;
                    unLock();
                }
            }
        });
    }


    @OnClick({R.id.image_silence, R.id.image_open_voice, R.id.image_hang_up})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.image_silence:
                doMute();
                break;
            case R.id.image_open_voice:
                doSpeaker();
                break;
            case R.id.image_hang_up:
                //挂断在onDestroy()中进行
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //挂断电话并释放相关对象
        doHungup();
        // Stops further SDK notifications to this activity after the hang-up.
        WalkieTalkieCallback.removeNotifiee(this);
        // Unregistered before the wake lock is set to null, so onSensorChanged does not run
        // against a null lock.
        sensorManager.unregisterListener(this);
        if (localWakeLock != null) {
            if (localWakeLock.isHeld()) {
                localWakeLock.release();
            }
            localWakeLock = null;
        }
    }

    private SensorManager sensorManager;
    //电源管理
    private PowerManager localPowerManager;
    //声明锁
    private PowerManager.WakeLock localWakeLock;


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //传来的传感器事件
        float[] f = event.values;
        switch (event.sensor.getType()) {
            //当是代表距离值的改变时
            case Sensor.TYPE_PROXIMITY:
                // A reading of exactly 0 is treated as near; any other value counts as far and
                // releases the lock.
                if (f[0] == 0.0) {
                    if (!localWakeLock.isHeld()) {
                        //靠近时熄灭屏幕
                        localWakeLock.acquire();
                    }
                } else {

                    if (localWakeLock.isHeld()) {
                        //释放对象
                        localWakeLock.setReferenceCounted(false);
                        localWakeLock.release();
                    }
                }
                break;
        }
    }


    /**
     * The SDK's initialization and incoming-call notifications are not used by this screen.
     */
    @Override
    public void onSuccessfullyInitialized() {

    }


    @Override
    public void onIncomingCall(int cid, int from, String from_name, boolean is_callback, String param) {

    }

    @Override
    public void onIncomingCallInfo(String param) {

    }

    /**
     * Last status handled; it starts at 2, so a first report of 2 is ignored.
     */
    private int lastState = 2;

    @Override
    public void onCallStatusChanged(int cid, int from, int call_status, String detail) {
        // Consecutive repeats of a status are dropped, so a repeated connect report does not start
        // a second timer thread or a second lock request.
        if (lastState == call_status) {
            return;
        }
        lastState = call_status;
        // 3 shows the ringing text, 4 marks the call connected and 5 ends it; any other code only
        // reaches the detail check and the log.
        if (call_status == 3) {
            mCallState.setText("正在响铃");
        } else if (call_status == 4) {
            mCallInfo.setState(true);
            //接通
            startTime = System.currentTimeMillis();
            mCallInfo.setStartTime(startTime);
            //用callFlag控制计时线程的结束
            new Thread(new Runnable() {
                // Elapsed milliseconds sent to mHandler: the first message carries 1000, then 2000
                // a second later, and so on until callFlag turns false.
                long count = 1000;

                @Override
                public void run() {
                    while (callFlag) {
                        Message msg = Message.obtain(mHandler, 1, count);
                        mHandler.sendMessage(msg);
                        try {
                            Thread.sleep(1000);
                            count += 1000;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            //进行锁定
            lock();
        } else if (call_status == 5) {
            // Stops the timer thread and mHandler's updates; the duration is set only if status 4
            // was seen.
            callFlag = false;
            //挂断--计算通话时间
            if (mCallInfo.getState()) {
                mCallInfo.setCallTime(System.currentTimeMillis() - startTime);
            }
            mCallState.setText("通话结束...");
        }

        try {
            // detail is parsed as JSON. An error_code key shows the reason and skips the log line,
            // while a non-JSON detail only prints the exception and is still logged.
            JSONObject jsonObject = new JSONObject(detail);
            if (jsonObject.has("error_code")) {
                CommonUtil.showToast(this, "出现错误：" + jsonObject.getString("reason"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        MyLogger.i("CallStatus", "通话状态： cid->" + cid + " from->" + from + " to->" + call_status + " param->" + detail);
    }

    /**
     * 进行通话锁定
     */
    private void lock() {
        // Asks the server to set the call lock using the access token, ignoring both results;
        // unLock, called from doHungup, releases it.
        Map<String, String> map = new HashMap<>();
        map.put("accesstoken", accesstoken);
        CallInfoService callInfoService = new CallInfoService(this);
        callInfoService.setLock(map, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> map) {

            }

            @Override
            public <T> void doHttpFailResult(T t) {

            }
        });
    }
}
