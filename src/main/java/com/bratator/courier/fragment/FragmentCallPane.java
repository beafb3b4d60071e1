/*
 * Runs a dial pad for network calls. Digits typed on the keys, read from the scan screen or heard
 * by speech recognition collect in a StringBuilder that show() mirrors into the number text.
 * onViewClicked dispatches every click by view id. startCall validates the shown number, fetches
 * the allowed call time with the stored token, and opens the call screen only if call and
 * microphone permissions are granted. Voice input loops: beginVoice starts listening, the listener
 * turns recognized words into digits and fills the number when one validates, then listens again
 * after a final result or most errors until the user, onPause or certain error codes stop it.
 */
package com.bratator.courier.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.ui.NetCallActivity;
import com.bratator.courier.ui.ScanPhoneActivity;
import com.bratator.courier.ui.VoipCallActivity;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.ProgressDialogUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCallPane extends Fragment {
    @InjectView(R.id.text_callNumber)
    TextView mTextCallNumber;
    @InjectView(R.id.image_voice)
    ImageView mImageVoice;
    @InjectView(R.id.iv_voice_listening)
    ImageView mIvVoiceListening;
    @InjectView(R.id.image_call)
    ImageView mImageCall;
    @InjectView(R.id.image_camera)
    ImageView mImageCamera;
    @InjectView(R.id.layout_pane)
    LinearLayout mLayoutPane;
    @InjectView(R.id.activity_call_pane)
    RelativeLayout mActivityCallPane;
    /**
     * Set in onAttach and used for toasts, intents and services.
     */
    private Context mContext;
    /**
     * 数字内容
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * 讯飞结果
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    /**
     *  是否开启录音
     */
    private boolean isBeginVoice;
    /**
     * 宿主拨号界面
     */
    private NetCallActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The host must be a NetCallActivity, or this cast throws ClassCastException. Permission
        // denials are reported through its showPermissionPrompt.
        mActivity = (NetCallActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_call_pane, null);
        ButterKnife.inject(this, view);
        //  恢复已输入的号码
        if (this.sb.length() != 0) {
            // sb outlives the view, so when the view is rebuilt the digits typed earlier are
            // written into the new number text.
            show();
        }
        return view;
    }

    /**
     * Caps the number at 11 digits: with 11 already typed, the 12th press only shows a toast and
     * leaves sb unchanged.
     */
    private void addTextCallNumber(int num) {
        if (sb.length() == 11) {
            Toast.makeText(mContext, "最多11位号码", Toast.LENGTH_SHORT).show();
        } else {
            sb.append(num);
            show();
        }
    }

    /**
     * Does nothing on an empty number; otherwise drops the last digit, e.g. 138 becomes 13.
     */
    private void backCallNumber() {
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
            show();
        }
    }

    private void resetCallNumber() {
        if (sb.length() != 0) {
            sb.delete(0, sb.length());
            show();
        }
    }

    /**
     * Every change to sb goes through here; startCall reads the text view, so sb and the screen
     * must stay in step.
     */
    private void show() {
        this.mTextCallNumber.setText(this.sb.toString());
    }

    @OnClick({R.id.num1, R.id.num2, R.id.num3, R.id.num_del,
            R.id.num4, R.id.num5, R.id.num6,
            R.id.num7, R.id.numReset, R.id.image_back,
            R.id.num8, R.id.num9, R.id.num0,
            R.id.image_camera, R.id.image_call, R.id.image_voice, R.id.iv_voice_listening
    })
    public void onViewClicked(View view) {
        // Digit keys append, delete and reset edit sb, and the image views start actions.
        switch (view.getId()) {
            case R.id.image_back://    返回
                getActivity().finish();
                break;
            case R.id.num1://   数字1
                addTextCallNumber(1);
                break;
            case R.id.num2://   数字2
                addTextCallNumber(2);
                break;
            case R.id.num3://   数字3
                addTextCallNumber(3);
                break;
            case R.id.num_del://    删除一位数
                backCallNumber();
                break;
            case R.id.num4://   数字4
                addTextCallNumber(4);
                break;
            case R.id.num5://   数字5
                addTextCallNumber(5);
                break;
            case R.id.num6://   数字6
                addTextCallNumber(6);
                break;
            case R.id.num7://   数字7
                addTextCallNumber(7);
                break;
            case R.id.numReset://   还原
                resetCallNumber();
                break;
            case R.id.num8://   数字8
                addTextCallNumber(8);
                break;
            case R.id.num9://   数字9
                addTextCallNumber(9);
                break;
            case R.id.num0://   数字0
                addTextCallNumber(0);
                break;
            case R.id.image_camera://    打开相机
                // The scan screen opens only with camera permission; otherwise the host activity
                // shows the denial prompt.
                if (PermissionUtils.camera(getActivity())) {
                    startScan();
                }else{
                    mActivity.showPermissionPrompt("相机权限被拒绝，请在设置中心更改！");
                }
                break;
            case R.id.image_call://  拨打电话
                startCall();
                break;
            case R.id.image_voice://    开始录音
                //  判断是否是开始录音
                if (!isBeginVoice) {
                    //   判断权限是否开启
                    if (PermissionUtils.voice(getActivity())) {
                        //  判断网络是否连接
                        if (NetCheckUtils.isNetAvailable(getActivity())) {
                            // Starting needs microphone permission and a network, since the engine
                            // type is cloud; a short vibration then marks the start.
                            notifyVoice();
                            //  录音中
                            isBeginVoice = true;
                            // The listening image replaces the voice image, so the next tap on it
                            // reaches the stop case below.
                            mIvVoiceListening.setVisibility(View.VISIBLE);
                            mImageVoice.setVisibility(View.GONE);
                            //  加载动画语音gif
                            Glide.with(getActivity()).load(R.drawable.voice_gif).into(mIvVoiceListening);
                            //   提示消息信息
                            CommonUtil.showToast(getActivity(), "请说出手机号码");
                            //   开启录音
                            beginVoice();
                        } else {
                            CommonUtil.showToast(getActivity(), "网络未连接！");
                        }
                    }else{
                        mActivity.showPermissionPrompt("麦克风权限被拒绝，请在设置中心更改！");
                    }
                }
                break;
            case R.id.iv_voice_listening://    结束录音
                //  结束录音
                isBeginVoice = false;
                // Clearing the flag lets the next tap on image_voice start a fresh session.
                CommonUtil.showToast(getActivity(), "结束录音");
                mImageVoice.setVisibility(View.VISIBLE);
                mIvVoiceListening.setVisibility(View.GONE);
                //  取消
                mIat.cancel();
                break;
        }
    }

    /**
     * 打开扫描界面
     */
    private void startScan() {
        Intent intent = new Intent(mContext, ScanPhoneActivity.class);
        // Request code 100 ties the scan result to onActivityResult below.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops an active session and restores the voice image, so returning
        // shows the idle state.
        if (mIat != null) {
            if (mIat.isListening()) {
                isBeginVoice = false;
                //   结束录音
                mImageVoice.setVisibility(View.VISIBLE);
                mIvVoiceListening.setVisibility(View.GONE);
                //  取消
                mIat.cancel();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan counts; the scanned string from the result extra replaces the
        // whole number rather than being appended.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String phone = data.getStringExtra("result");
            if (sb.length() != 0) {
                sb.delete(0, sb.length());
            }
            sb.append(phone);
            show();
        }
    }

    /**
     * 开始拨打电话
     */
    private void startCall() {
        //   判断电话号码是否符合规范
        final String phone = mTextCallNumber.getText().toString();
        // The check reads the text view rather than sb; both hold the same number as long as every
        // edit goes through show().
        if (!CommonUtil.isTel(phone)) {
            Toast.makeText(mContext, "手机号输入有误！", Toast.LENGTH_SHORT).show();
        }else{
            //   获取存储token
            UserAccountUtil util = new UserAccountUtil(mContext);
            // The call-time request authenticates with the saved token under the key accesstoken.
            UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
            Map<String, String> map = new HashMap<>();
            map.put("accesstoken", userInfo.getToken());
            //   请求通话时长接口
            ProgressDialogUtils.showProgressDialog(mContext, "请稍等...");
            new CallInfoService(mContext).getCallTime(map, new HttpUtil() {
                @Override
                public <T> void doHttpResult(T t, Map<String, String> map) {
                    // The dialog is dismissed first on both callbacks, so it closes even when the
                    // fragment is no longer added.
                    ProgressDialogUtils.dismissProgressDialog();
                    // A screen left before the reply starts no call.
                    if (!isAdded()) {
                        return;
                    }
                    // callTime from the reply goes to the call screen together with the number
                    // checked before the request.
                    String callTime = map.get("callTime");
                    // Permissions are checked only after the reply; if either is missing no call
                    // screen opens and the host shows a prompt.
                    if (PermissionUtils.call(getActivity()) && PermissionUtils.voice(getActivity())) {
                        //   权限已开启，进入通话界面
                        Intent intent = new Intent(mContext, VoipCallActivity.class);
                        intent.putExtra("callTime", callTime);
                        intent.putExtra("phoneNum", phone);
                        startActivity(intent);
                    }else{
                        mActivity.showPermissionPrompt("电话或者麦克风权限被拒绝，请前往打开。");
                    }
                }

                @Override
                public <T> void doHttpFailResult(T t) {
                    ProgressDialogUtils.dismissProgressDialog();
                }
            });
        }
    }

    /**
     *  讯飞语音转换
     */
    private SpeechRecognizer mIat;
    /**
     * Only onResult and onError act; the other callbacks are empty.
     */
    private RecognizerListener mRecoListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            try {
                // A result holds words under ws, each with candidates under cw; only the first
                // candidate's text w is kept, keyed by its index as a string.
                JSONObject json = new JSONObject(recognizerResult.getResultString());
                JSONArray arr;
                arr = json.getJSONArray("ws");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json2;
                    json2 = arr.getJSONObject(i).getJSONArray("cw").getJSONObject(0);
                    mIatResults.put(i + "", json2.getString("w"));
                }
                // Reads the words back in index order using the same keys 0, 1, 2 written above.
                for (int i = 0; i < mIatResults.size(); i++) {
                    String res = mIatResults.get(i + "");

                    String regEx = "[^0-9]";
                    Pattern p = Pattern.compile(regEx);
                    // Each non-digit becomes a space and outer spaces are trimmed, e.g. "call
                    // 13812345678" becomes 13812345678.
                    res = p.matcher(res).replaceAll(" ").trim();

                    if (!TextUtils.isEmpty(res)) {
                        // More than 11 characters keeps the last 11, e.g. 0013812345678 becomes
                        // 13812345678.
                        if (res.length() > 11) {
                            res = res.substring(res.length() - 11, res.length());
                        } else if (res.length() < 11) {
                            // Short groups are joined through tmp across words and across results.
                            if (!TextUtils.isEmpty(tmp)) {
                                // Still under 11 together, the group is added to tmp to wait for
                                // more.
                                if ((res.length() + tmp.length()) < 11) {
                                    tmp = tmp + res;
                                } else if ((res.length() + tmp.length()) == 11) {
                                    // Exactly 11 together, tmp and this group form the candidate,
                                    // e.g. 1381234 plus 5678.
                                    res = tmp + res;
                                } else {
                                    // Too long together, only the first 11 - res.length()
                                    // characters of tmp are kept, e.g. tmp 138123456 and res 7890
                                    // give 1381234 + 7890.
                                    res = tmp.substring(0, 11 - res.length()) + res;
                                }
                            } else {
                                // A first short group is kept to be joined with the next ones.
                                tmp = res;
                            }
                        }
                    }
                    // A valid number replaces sb, plays a tone, vibrates and empties tmp so the
                    // next number starts fresh.
                    if (CommonUtil.isTel(res)) {
                        if (sb.length() != 0) {
                            sb.delete(0, sb.length());
                        }
                        sb.append(res);
                        show();

                        playVoice();

                        notifyVoice();

                        tmp = "";

                    } else {
                        // Text that is not a valid number is shown as a toast, so the user sees
                        // what was heard.
                        if (!TextUtils.isEmpty(res)) {
                            CommonUtil.showToast(getActivity(), res);
                        }
                    }
                }
                // Cleared so the next result starts its indices at 0 again.
                mIatResults.clear();
                // After a session's final result listening restarts, which keeps voice input
                // running until it is stopped.
                if (isLast) {
                    beginVoice();
                }

            } catch (JSONException e) {
                CommonUtil.showToast(getActivity(), "解析错误");
                // A result that fails to parse also restarts listening.
                beginVoice();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            speechError.getPlainDescription(true);
            // Error codes 20001 and 20006 end the session and restore the voice image, each with
            // its own toast.
            if (speechError.getErrorCode() == 20001) {
                Toast.makeText(getActivity(),"网络断开连接",Toast.LENGTH_SHORT).show();
                isBeginVoice = false;
                //   结束录音
                mImageVoice.setVisibility(View.VISIBLE);
                mIvVoiceListening.setVisibility(View.GONE);
                if (mIat.isListening()) {
                    mIat.cancel();
                }
            } else if (speechError.getErrorCode() == 20006) {
                CommonUtil.showToast(getActivity(), "请在设置中检测语音权限是否开启！");
                isBeginVoice = false;
                //   结束录音
                mImageVoice.setVisibility(View.VISIBLE);
                mIvVoiceListening.setVisibility(View.GONE);
                if (mIat.isListening()) {
                    mIat.cancel();
                }
            } else {
                // Any other error restarts listening.
                beginVoice();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };
    /**
     * Passed to setParam as engine_type; cloud recognition is why a network check comes before
     * starting.
     */
    private String mEngineType = "cloud";
    /**
     * Holds short digit groups between words and results until they add up to 11 digits; emptied
     * after a valid number.
     */
    String tmp = "";
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(final int code) {

        }
    };

    /**
     * 语音转文本开始
     */
    private void beginVoice() {
        // The recognizer is created once and reused; each start clears old words and reapplies the
        // parameters.
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(getActivity(), mInitListener);
        }
        mIatResults.clear();
        //2.设置听写参数
        setParam();

        //3.开始听写
        mIat.startListening(mRecoListener);
    }

    /**
     *  设置振动提示
     */
    private void notifyVoice() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, then 100 ms of vibration; repeat index -1 plays the pattern once.
        long[] patter = {0, 100};
        vibrator.vibrate(patter, -1);
    }

    /**
     *  播放提示音
     */
    private void playVoice() {
        // Each tone uses a new player, which the completion listener releases once playback ends.
        MediaPlayer mPlayer = MediaPlayer.create(getActivity(), R.raw.voice);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * 设置听写参数
     */
    public void setParam() {
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        //   设置结果返回格式
        mIat.setParameter("result_type", "json");
        //  设置语音输入语言
        mIat.setParameter("language", "zh_cn");
        //  设置前端静音超时，单位ms
        mIat.setParameter("vad_bos", "100000");
        //  设置后端静音超时，单位ms
        mIat.setParameter("vad_eos", "2000");
        //  设置标点符号，设置为0返回结果无标点
        mIat.setParameter("asr_ptt", "0");
        //  设置音频格式和保存路径，保存到sd卡需要写外部存储权限
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()
                + "/msc/iat.wav");
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // A running session is cancelled when the view goes, since its callbacks touch the views
        // that reset just nulled.
        if(mIat!=null){
            if (mIat.isListening()) {
                mIat.cancel();
            }
        }
    }
}
