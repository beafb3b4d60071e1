/*
 * Lets the user title a voice template, record it by holding a button, play it back and upload it.
 * onCreate builds the server folder URL. init reads the template id, the title and the login
 * token. voiceInit wires up the recorder and, through setTime, shows the length of any existing
 * server file. Recording state lives in mfilePath and voiceTime, which playback, saving and the
 * animation timer all read, and playback prefers a fresh recording over the server copy. Upload
 * results reach the UI as messages 1, 2 or 3 on mHandler, which also runs the playback timer.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.AudioRecoderUtils;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyLogger;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PopupWindowFactory;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
  语音模板
 */
public class TmplVoiceActivity extends BaseActivity implements
        View.OnClickListener {

    private LinearLayout layoutVoice, layoutPlay;
    private ImageView imageRecord;
    private TextView textRecord, mTextView, textView;


    /**
     * Login token read once in init and sent with every upload.
     */
    String token = "";
    /**
     * Template id from the launching intent; an empty value means no server file exists yet, so a
     * new recording is required before play or save.
     */
    String id = "";

    private EditText editModelTitle;
    private AudioRecoderUtils mAudioRecoderUtils;
    private View view;


    /**
     * startPlayTime is when playback began; voiceTime holds the running recording length in ms
     * while recording, is replaced by the clip duration when playback starts, and the timer stops
     * animating once elapsed time passes it.
     */
    private long startPlayTime, voiceTime;
    /**
     * An existing template's audio is read from this folder plus id + ".mp3".
     */
    private String VIOCEURL = "";        //语音文件路径
    /**
     * Empty until the recorder reports a stop; once set, playback and upload use this local file
     * instead of the server copy.
     */
    private String mfilePath = "";        // 语音文件保存路径

    /**
     * Shared by setTime and palyRecord; each clears it after releasing its own player, and
     * onDestroy releases whatever is left.
     */
    private MediaPlayer player = null;
    /**
     * 200 ms gives about five waveform changes per second during playback.
     */
    private int SPACE = 200;// 间隔取样时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tmpl_voice);

        // When the system property is set it replaces the baseUrl resource as the server root; the
        // audio folder path is appended to either.
        VIOCEURL = System.getProperty("courier.legacyUrl", getResources().getString(R.string.baseUrl)) + "/upload/voices/tmpl/mp3/";
        // init must run first, because setTime, called from voiceInit, reads id.
        init();
        voiceInit();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so after the permission is granted in system settings and the
        // user returns, the hold-to-record listener gets installed.
        if (PermissionUtils.voice(TmplVoiceActivity.this)) {
            StartListener();
        }

    }

    @Override
    protected void onDestroy() {
        // Drops a pending animation frame so it cannot touch views after destruction.
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void init() {
        editModelTitle = (EditText) findViewById(R.id.model_voice_title);

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        editModelTitle.setText(title);

        // The token is read once here and reused for every upload from this screen.
        UserAccountUtil util = new UserAccountUtil(TmplVoiceActivity.this);
        UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
        token = userInfo.getToken();

        // Permission prompt content: its sure and cancel buttons are handled in onClick, and
        // textView is its title.
        view = View.inflate(TmplVoiceActivity.this, R.layout.conform_pop_view, null);
        textView = (TextView) view.findViewById(R.id.pop_title);
        view.findViewById(R.id.pop_sure).setOnClickListener(this);
        view.findViewById(R.id.pop_cancel).setOnClickListener(this);
        findViewById(R.id.btn_voice_save).setOnClickListener(this);

    }


    /**
     * Shows the rounded-up length of an existing template's server file, once it has been
     * prepared in the background.
     */
    private void setTime() {
        // Runs only for an existing template. The server file is prepared asynchronously, and once
        // ready its duration is rounded up to whole seconds, e.g. 12,340 ms gives ceil(12.34) = 13
        // and shows 13,000 ms; the player is then released, since it is used only for measuring.
        if (!id.equals("")) {
            player = new MediaPlayer();
            try {
                player.setDataSource(VIOCEURL + id + ".mp3");
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        int vioceTime = mp.getDuration();
                        double times = Math.ceil(vioceTime / 1000.0);
                        long time = (int) times * 1000;
                        mTextView.setText(TimeUtils.long2String(time));
                        mp.release();
                        // palyRecord may have replaced player in the meantime; the field is
                        // cleared only if it still points at this instance, so a newer player is
                        // not lost.
                        if (player == mp) {
                            player = null;
                        }
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        if (player == mp) {
                            player = null;
                        }
                        // Returning true marks the error handled, so no completion callback
                        // follows.
                        return true;
                    }
                });
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // setDataSource failed before prepareAsync, so no callback will ever release this
                // player.
                player.release();
                player = null;
            }
        }

    }


    // 初始录音
    private void voiceInit() {
        textRecord = (TextView) findViewById(R.id.text_record);

        layoutVoice = (LinearLayout) findViewById(R.id.layout_record_voice);
        layoutVoice.setOnClickListener(this);

        imageRecord = (ImageView) findViewById(R.id.image_record);
        // Shows in turn the measured server length, the running recording time and playback
        // progress.
        mTextView = (TextView) findViewById(R.id.text_record_time);

        layoutPlay = (LinearLayout) findViewById(R.id.layout_play_record);
        layoutPlay.setOnClickListener(this);

        // Requires mTextView, found just above, since the prepared callback writes to it.
        setTime();

        // 录音
        mAudioRecoderUtils = new AudioRecoderUtils();
        // 录音回调
        mAudioRecoderUtils.setOnAudioStatusUpdateListener(new AudioRecoderUtils.OnAudioStatusUpdateListener() {

            // 录音中....db为声音分贝，time为录音时长
            @Override
            public void onUpdate(double db, long time) {
                // Maps the decibel value to a drawable level: 0 gives 4500, 50 gives 6750, 100
                // gives 9000.
                imageRecord.getDrawable().setLevel((int) (4500 * db / 100 + 4500));
                voiceTime = time;
                // Cap of 51,000 ms: a tick at 50,800 is still shown, but at or past 51,000
                // recording stops and the label keeps its previous value.
                if (voiceTime >= 51000L) {
                    CommonUtil.showToast(TmplVoiceActivity.this, "录音时间请控制在50秒以内！");
                    mAudioRecoderUtils.stopRecord();
                } else {
                    mTextView.setText(TimeUtils.long2String(time));
                }

            }

            // 录音结束，filePath为文件开始录音生成的文件路径
            @Override
            public void onStop(String filePath) {
                // From here on, save and play use this file rather than the server copy.
                mfilePath = filePath;
                // Level 1000 is the idle look, also set when the playback animation ends.
                imageRecord.getDrawable().setLevel(1000);

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_sure:
                // Opens the app's settings page; a permission granted there takes effect at the
                // next onStart.
                PermissionUtils.openAppDetailSettings(this);
                break;

            case R.id.pop_cancel:
                PopupWindowFactory.dismiss();
                break;
            // 播放录音
            case R.id.layout_play_record:
                palyRecord();
                break;

            // 开始录音
            case R.id.layout_record_voice:
                // Reached only while StartListener's touch listener is absent, because that
                // listener consumes every event; the popup then explains how to grant the
                // permission.
                if (!PermissionUtils.voice(TmplVoiceActivity.this)) {
                    textView.setText("录音权限被拒绝，请在设置中心更改！");
                    PopupWindowFactory.show(this, view);
                }
                break;

            // 添加语音
            case R.id.btn_voice_save:
                saveVoice();

                break;
            default:
                break;
        }
    }


    // 保存录音
    private void saveVoice() {

        // Checks run in order: title, then a recording or an existing server file, then network;
        // the first failure shows a toast and nothing is sent.
        if (editModelTitle.getText().toString().equals("")) {
            CommonUtil.showToast(TmplVoiceActivity.this, "未设置标题！");
        } else if (mfilePath.equals("") && id.equals("")) {
            CommonUtil.showToast(TmplVoiceActivity.this, "您还未录制语音！");
        } else if (!NetCheckUtils.isNetAvailable(TmplVoiceActivity.this)) {
            CommonUtil.showToast(TmplVoiceActivity.this, "请检测网络连接！");
        } else {
            ProgressDialogUtils.showProgressDialog(TmplVoiceActivity.this, "上传中...");
            File file = null;
            // file stays null when an existing template is edited without a new recording.
            if (!mfilePath.equals("")) {
                file = new File(mfilePath);
            }
            MyLogger.e("id", id);
            try {
                // Results go to mHandler, which belongs to the main thread, so toasts and finish
                // run there: 1 means success, 2 carries the server's errmsg, 3 means failure.
                HttpUtil.sendDataByHttpClientPost(TmplVoiceActivity.this, "/api/tmpl/edittmpl", token, "1", id, editModelTitle.getText().toString(), "", 2, 0, file, new HttpUtil.PostFileCallBack() {
                    @Override
                    public void callBack(String res) {
                        ProgressDialogUtils.dismissProgressDialog();
                        // A response of exactly "fail" is treated as a failure without parsing.
                        if (res.equals("fail")) {
                            mHandler.sendEmptyMessage(3);
                        } else {
                            JSONObject mJson;
                            try {
                                mJson = new JSONObject(res);
                                // errcode is compared as a string; only "0" counts as success.
                                if (mJson.getString("errcode").equals("0")) {
                                    MyLogger.e("errcode", "000");
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    Message msg = Message.obtain(mHandler, 2, new String(mJson.getString("errmsg")));
                                    mHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // Unparseable JSON or a missing key counts as an upload failure.
                                mHandler.sendEmptyMessage(3);
                            }

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(3);
                // The dialog is closed here as well, since no callback will arrive after a thrown
                // exception.
                ProgressDialogUtils.dismissProgressDialog();
            }

        }


    }

    // 录音
    public void StartListener() {
        // 触摸监听
        layoutVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // 按下事件
                    case MotionEvent.ACTION_DOWN:
                        layoutVoice.setBackgroundResource(R.drawable.record_back2);
                        textRecord.setText("松开保存");
                        // 开始录音
                        mAudioRecoderUtils.startRecord();
                        break;
                    // 抬起事件
                    case MotionEvent.ACTION_UP:
                    // CANCEL is handled like UP, so recording also stops when the gesture is taken
                    // away, e.g. by a parent view.
                    case MotionEvent.ACTION_CANCEL:
                        // 结束录音
                        mAudioRecoderUtils.stopRecord();
                        layoutVoice.setBackgroundResource(R.drawable.record_back1);
                        textRecord.setText("按住录音");
                        break;
                    default:
                        break;
                }
                // Consuming every event means a plain click on this layout no longer reaches
                // onClick.
                return true;
            }
        });

    }

    // 播放录音
    private void palyRecord() {
        // Needs either a local recording or a server file; when both exist the local recording
        // wins.
        if (mfilePath.equals("") && id.equals("")) {
            Toast.makeText(TmplVoiceActivity.this, "您还未录制语音！", Toast.LENGTH_SHORT).show();
        } else {
            //开始播放
            player = new MediaPlayer();
            try {
                if (!mfilePath.equals("")) {
                    player.setDataSource(mfilePath);
                } else {
                    player.setDataSource(VIOCEURL + id + ".mp3");
                }

                player.setLooping(false);
                // prepare() is synchronous, so the duration read next is already valid; it becomes
                // voiceTime for the animation timer.
                player.prepare();
                voiceTime = player.getDuration();
                player.start();
                startPlayTime = System.currentTimeMillis();
                playAnima();
                // Both buttons stay disabled until completion, so neither a recording nor a second
                // playback can start on top of this one.
                layoutVoice.setEnabled(false);
                layoutPlay.setEnabled(false);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.release();
                        player = null;
                        layoutVoice.setEnabled(true);
                        layoutPlay.setEnabled(true);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        CommonUtil.showToast(TmplVoiceActivity.this, "出现异常，无法播放！");
                        // Returning false makes MediaPlayer call the completion listener, which
                        // releases the player and re-enables both buttons.
                        return false;
                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
                // The failure came before the buttons were disabled, so they stay enabled; only
                // the player needs releasing.
                player.release();
                player = null;
                CommonUtil.showToast(TmplVoiceActivity.this, "出现异常，无法播放！");
            }
        }

    }


    // 播放动画
    private void playAnima() {
        // Schedules a single frame; the timer calls back here to reschedule until elapsed time
        // passes voiceTime.
        mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);

    }

    /**
     * Created with the no-argument constructor during field setup, so it is bound to the main
     * thread's looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtil.showToast(TmplVoiceActivity.this, "上传成功");
                    finish();
                    break;
                case 3:
                    CommonUtil.showToast(TmplVoiceActivity.this, "上传失败，请重试");
                    break;
                case 2:
                    CommonUtil.showToast(TmplVoiceActivity.this, msg.obj.toString());
                    break;
            }
        }
    };
    // Runnable(Timer)
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            // num is 1 to 100, which gives a level from 5040 to 9000 for a random waveform effect.
            int num = (int) (Math.random() * 100 + 1);
            // Elapsed ms since playback began; e.g. with a 3,000 ms clip the label counts up in
            // 200 ms steps, and after about 15 frames t passes voiceTime, the level resets to 1000
            // and rescheduling stops.
            long t = (System.currentTimeMillis() - startPlayTime);
            mTextView.setText(TimeUtils.long2String(t));
            if (t > voiceTime) {
                imageRecord.getDrawable().setLevel(1000);
            } else {
                imageRecord.getDrawable().setLevel(num * 4000 / 100 + 5000);
                playAnima();
            }

        }
    };


}
