/*
 * Collects phone numbers that are typed, scanned or dictated. Each number is stamped with the
 * current area letter, prefix text, divider and a wrapping sequence number, then stored through
 * PhoneService. The pending batch can then be saved under the chosen template or sent through the
 * server. The list field data is filled from PhoneService.getAllPhones and handed to
 * NewPhoneAdapter, so every change to it is followed by notifyDataSetChanged. Numbering settings
 * and the selected template live in SPUtils keys so the next entry restores them. onCreate
 * registers on EventBus and takes a screen wake lock; onDestroy releases both and tears down the
 * speech recognizer.
 */
package com.bratator.courier.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.adapter.NewPhoneAdapter;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.TmplService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BanlanceUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.DelPhoneFailUpload;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PopupWindowFactory;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.SPUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.sunflower.FlowerCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and for the two popup buttons. It is also the
 * TextWatcher of mEtPhone, so typing a complete number triggers onTextChanged near the end of the
 * class.
 */
public class SendMsgActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher {
    static Context context;
    public EditText mEtPhone;
    public TextView mTvCount;
    public EditText mEtNOOne;
    public EditText mEtNOTwo;
    TextView mTvContent;
    TextView mTvName;
    TextView mTvSend;
    TextView mTvSendAll;
    TextView mTvSave;
    TextView mTvCurrNum;
    TextView mTvAllNum;
    ListView lvPhones;
    ImageView mIvScan;
    ImageView mIvVoice;
    ImageView mImageType;
    ImageView mVoiceShow;
    TextView mTvTitle;
    private ImageView mIvGifVoice;
    /**
     * Pending phones, newest first, because addPhone inserts at index 0. The adapter holds this
     * same list through setData, so it is always cleared and refilled in place rather than
     * replaced.
     */
    private List<PhoneInfo> data;
    private NewPhoneAdapter newAdapter;
    private Spinner spinner;
    private ArrayAdapter<String> arrAdapter;
    private ArrayList<String> mArea;
    private List<TmplInfo> tmplList;
    private TmplInfo tmplInfo;
    /**
     * Id of the selected template. Empty or null means none is chosen, and save and send refuse to
     * run. It is read from SPUtils on start and replaced by the template picker's result in
     * onActivityResult.
     */
    private String tmplID = "";
    private LinearLayout mGotoTmpl;
    /**
     * A single confirmation popup reused for the camera, microphone and low-balance messages.
     * onClick decides what pop_sure does by comparing the popup's title text, so the balance
     * message string must match exactly in both places.
     */
    private View popView;
    private TextView mTvPopTitle;
    private Spinner spinnerDivider;
    private ArrayAdapter<String> dividerAdapter;
    private ArrayList<String> mDivider;
    /**
     * Each of these three flags swallows the first callback of its control: the divider spinner,
     * the prefix field and the area spinner. That first callback comes from setup and from
     * restoring saved values; without the skip it would rewrite every pending phone in storage.
     */
    boolean isFirstTime = true;
    boolean isFirstTime2 = true;
    boolean isFirstTimeArea = true;
    private RecognizerDialog mIatDialog;
    /**
     * Word results of one recognition callback, keyed "0", "1", … by their position. The linked
     * map keeps that order, and it is cleared after each callback and on each restart.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private String mEngineType = "cloud";
    private SpeechRecognizer mIat;
    /**
     * Acquired without a timeout in keepScreen and released only in onDestroy, so the screen stays
     * bright for as long as this activity exists.
     */
    PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first: bindEvents attaches adapters to the spinners and lists it
        // creates, and loadDataFirst selects spinner positions and fills data, which needs those
        // adapters and watchers in place. EventBus registration follows once the list exists,
        // since the scan subscriber refills it.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sendmsg_list);
        initViews();
        bindEvents();
        initTmpl();
        loadDataFirst();
        EventBus.getDefault().register(this);
        keepScreen();

    }

    /**
     * Rebuilds the pending list from storage and restores the numbering controls from SPUtils. The
     * count label shows "共N条", with N the list size.
     */
    private void loadDataFirst() {
        data.clear();
        PhoneService phoneService = new PhoneService(this);
        List<PhoneInfo> unTmpledPhones = phoneService.getAllPhones();
        data.addAll(unTmpledPhones);
        newAdapter.setData(data);
        newAdapter.notifyDataSetChanged();
        mTvCount.setText("共" + data.size() + "条");
        String area = SPUtils.getString(this, "spinner_area");
        String noone = SPUtils.getString(this, "et_no_one");
        // The flag is true once the screen has been entered before; on the very first entry the
        // sequence field is seeded with 1. Setting that field fires its watcher, which stores the
        // same value again.
        boolean notFirst = SPUtils.getBoolean(this, "msg_first_enter");
        if (notFirst) {
            String noTwo = SPUtils.getString(this, "et_no_two");
            mEtNOTwo.setText(noTwo);
        } else {
            SPUtils.putBoolean(this, "msg_first_enter", true);
            mEtNOTwo.setText("1");
            SPUtils.putString(this, "et_no_two", "1");
        }
        String divider = SPUtils.getString(this, "spinner_divider");
        // Spinner choices are persisted as position strings; for example, "3" selects the fourth
        // entry of mDivider. The order of the option lists built in initViews therefore must not
        // change.
        if (!TextUtils.isEmpty(divider)) {
            spinnerDivider.setSelection(Integer.parseInt(divider), true);
        }
        if (!TextUtils.isEmpty(area)) {
            spinner.setSelection(Integer.parseInt(area), true);
        }
        // This is the first text change on the prefix field, so its watcher skips it through
        // isFirstTime2 instead of rewriting the prefix of every stored phone.
        mEtNOOne.setText(noone);
    }

    /**
     * SCREEN_BRIGHT_WAKE_LOCK keeps the display on at full brightness while it is held; the tag
     * string only labels the lock.
     */
    private void keepScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "XYTEST");
        mWakeLock.acquire();
    }

    /**
     * Restores the selected template's header from SPUtils: the number of phones already saved
     * under it, its title, an icon chosen by type, and its content text. Type "1" or an empty type
     * shows the message icon. Type "2" shows the voice-call icon and leaves mVoiceShow as laid
     * out. Any other type shows the combined icon. Nothing changes when no template id is stored.
     */
    private void initTmpl() {
        tmplID = SPUtils.getString(this, "tmpl_id");
        if (!TextUtils.isEmpty(tmplID)) {
            PhoneService phoneService = new PhoneService(this);
            mTvCurrNum.setText(phoneService.getAllPhonesByTmplID(tmplID).size()
                    + "");
            mTvName.setText(SPUtils.getString(this, "tmpl_title"));
            String content = SPUtils.getString(this, "tmpl_content");
            String type = SPUtils.getString(this, "tmpl_type");
            if (type != null && !type.equals("")) {
                if (type.equals("1")) {
                    mImageType.setImageResource(R.drawable.msg);
                    mVoiceShow.setVisibility(View.GONE);
                } else if (type.equals("2")) {
                    mImageType.setImageResource(R.drawable.voice_call);
                } else {
                    mImageType.setImageResource(R.drawable.msgvoice);
                    mVoiceShow.setVisibility(View.GONE);
                }
            } else {
                mImageType.setImageResource(R.drawable.msg);
                mVoiceShow.setVisibility(View.GONE);
            }
            // Only the first "@1@" is drawn as the bianhao image, covering its three characters;
            // for "Hi @1@!" the span runs over indices 3 to 6. Empty content marks a voice-only
            // template, shown with a fixed label and the voice marker.
            if (content != null && !content.equals("")) {
                if (content.contains("@1@")) {
                    ImageSpan imgSpan = new ImageSpan(this, R.drawable.bianhao);
                    SpannableString spannableString = new SpannableString(content);
                    spannableString.setSpan(imgSpan, content.indexOf("@1@"),
                            content.indexOf("@1@") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTvContent.setText(spannableString);
                } else {
                    mTvContent.setText(content);
                }
            } else {
                mTvContent.setText("语音模板");
                mVoiceShow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a fresh MediaPlayer on each call and lets the completion listener release it, so each
     * player is freed when its sound ends. A newly created player is not playing yet, so start
     * always runs.
     */
    private void playVoice() {
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.voice);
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
     * The pattern {0, 100} waits 0 ms and then vibrates for 100 ms; a repeat index of -1 plays it
     * once.
     */
    private void notifyVoice() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{0, 100}, -1);
    }

    /**
     * Wires both spinners to their option lists and listeners, hooks every button to onClick, and
     * adds the three text watchers. It relies on initViews having created the views and lists.
     */
    private void bindEvents() {
        // 将可选内容与ArrayAdapter连接起来
        arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mArea);
        // 设置下拉列表的风格
        arrAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        spinner.setAdapter(arrAdapter);
        // 添加事件Spinner事件监听
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);


        // 将可选内容与ArrayAdapter连接起来
        dividerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDivider);
        // 设置下拉列表的风格
        dividerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        spinnerDivider.setAdapter(dividerAdapter);
        spinnerDivider.setVisibility(View.VISIBLE);
        // 添加事件Spinner事件监听
        spinnerDivider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // After the skipped first callback, the new divider is saved by position and
                // written into every pending phone read from storage. Each phone is updated in the
                // database and added to the rebuilt data list.
                if (isFirstTime) {
                    isFirstTime = false;
                } else {
                    mEtPhone.requestFocus();
                    String divider = mDivider.get(arg2);
                    SPUtils.putString(
                            SendMsgActivity.this,
                            "spinner_divider", spinnerDivider.getSelectedItemPosition() + "");
                    PhoneService phoneService = new PhoneService(
                            SendMsgActivity.this);
                    List<PhoneInfo> unTmpledPhones = phoneService
                            .getAllPhones();
                    data.clear();
                    for (int i = 0; i < unTmpledPhones.size(); i++) {
                        PhoneInfo phoneInfo = unTmpledPhones.get(i);
                        phoneInfo.setNodivide(divider);
                        phoneService.updatePhone(phoneInfo);
                        data.add(phoneInfo);
                    }
                    newAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        mGotoTmpl.setOnClickListener(this);
        mIvScan.setOnClickListener(this);
        mIvVoice.setOnClickListener(this);
        mIvGifVoice.setOnClickListener(this);
        mTvSend.setOnClickListener(this);
        mTvSendAll.setOnClickListener(this);
        mTvSave.setOnClickListener(this);
        mEtPhone.addTextChangedListener(this);
        mEtNOTwo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Keeps the stored next sequence number within 1..9999. Empty text stores an empty
                // value, which addPhone treats as no sequence. An out-of-range value such as 0
                // resets the field to 1 and shows a warning. That setText re-enters this watcher
                // with "1", which stores 1, and the outer call then stores 1 as well.
                String str = arg0.toString();
                int mNumTwo = 1;
                if (str.length() == 0) {
                    SPUtils.putString(SendMsgActivity.this, "et_no_two", "");
                } else {
                    mNumTwo = Integer.parseInt(str);
                    if (mNumTwo > 9999 || mNumTwo <= 0) {
                        mNumTwo = 1;
                        mEtNOTwo.setText(mNumTwo + "");
                        CommonUtil.showToast(SendMsgActivity.this,
                                "请输入1-9999之间的编号");
                    }
                    SPUtils.putString(SendMsgActivity.this, "et_no_two",
                            mNumTwo + "");
                }

            }
        });

        mEtNOOne.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // onTextChanged is used, so arg0 is the whole new text. After the skipped first
                // call, every edit becomes the prefix of all pending phones. Only phones whose
                // stored prefix differs are written back, and the value is persisted for the next
                // entry.
                if (isFirstTime2) {
                    isFirstTime2 = false;
                } else {
                    data.clear();
                    PhoneService phoneService = new PhoneService(SendMsgActivity.this);
                    List<PhoneInfo> unTmpledPhones = phoneService.getAllPhones();
                    for (int i = 0; i < unTmpledPhones.size(); i++) {
                        PhoneInfo phoneInfo = unTmpledPhones.get(i);
                        if (!phoneInfo.getNoone().equals("" + arg0)) {
                            phoneInfo.setNoone(arg0 + "");
                            phoneService.updatePhone(phoneInfo);
                        }
                        data.add(phoneInfo);
                    }
                    SPUtils.putString(SendMsgActivity.this, "et_no_one", arg0 + "");
                    newAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * The area list is a blank entry followed by A to Z without I, J and O: 24 letters and 25
     * entries in all. The divider list is a blank entry plus seven separators. Position 0 in both
     * lists means none, and saved spinner positions index these lists.
     */
    private void initViews() {
        mArea = new ArrayList<String>();
        mArea.add("");
        for (char item = 'A'; item <= 'Z'; item++) {
            if (item != 'I' && item != 'J' && item != 'O') {
                mArea.add(item + "");
            }
        }
        mDivider = new ArrayList<String>();
        mDivider.add("");
        mDivider.add("-");
        mDivider.add("格");
        mDivider.add("层");
        mDivider.add("日");
        mDivider.add("区");
        mDivider.add("号");
        mDivider.add("排");
        spinnerDivider = (Spinner) findViewById(R.id.s_sendmsg_divider);
        spinner = (Spinner) findViewById(R.id.s_sendmsg_no);
        mGotoTmpl = (LinearLayout) findViewById(R.id.ll_sendmsg_tmpl);
        mIvScan = (ImageView) findViewById(R.id.iv_sendmsg_scan);
        mIvVoice = (ImageView) findViewById(R.id.iv_sendmsg_voice);
        mIvGifVoice = (ImageView) findViewById(R.id.iv_gif_voice);
        mImageType = (ImageView) findViewById(R.id.image_type);
        mVoiceShow = (ImageView) findViewById(R.id.image_voice_show);
        mTvContent = (TextView) findViewById(R.id.tv_sendmsglist_content);
        mTvName = (TextView) findViewById(R.id.tv_sendmsglist_name);
        mTvCount = (TextView) findViewById(R.id.tv_sendmsglist_count);
        mEtPhone = (EditText) findViewById(R.id.et_sendmsglist_phone);
        mEtNOOne = (EditText) findViewById(R.id.et_sendmsglist_noone);
        mEtNOTwo = (EditText) findViewById(R.id.et_sendmsglist_notwo);
        mTvSend = (TextView) findViewById(R.id.tv_sendmsg_send);
        mTvSendAll = (TextView) findViewById(R.id.tv_sendmsg_sendall);
        mTvSave = (TextView) findViewById(R.id.tv_sendmsg_save);
        mTvCurrNum = (TextView) findViewById(R.id.tv_sendmsg_curnum);
        mTvAllNum = (TextView) findViewById(R.id.tv_sendmsg_allnum);
        lvPhones = (ListView) findViewById(R.id.lv_sendmsglist_phone);
        mTvTitle = (TextView) findViewById(R.id.tv_sendmsg_title);
        // Long-pressing a row opens phone_menu, which is handled in onContextItemSelected.
        this.registerForContextMenu(lvPhones);
        data = new ArrayList<PhoneInfo>();
        // Initial focus goes to the title, not the phone field. Later handlers call
        // mEtPhone.requestFocus before returning to entry.
        mTvTitle.setFocusable(true);
        mTvTitle.setFocusableInTouchMode(true);
        mTvTitle.requestFocus();
        mTvTitle.requestFocusFromTouch();
        mEtPhone.setFocusable(true);
        mEtPhone.setFocusableInTouchMode(true);
        // The adapter receives the phone field, the list view and the count label. Its data list
        // is attached later through setData in loadDataFirst.
        newAdapter = new NewPhoneAdapter(this, mEtPhone, lvPhones, mTvCount);
        lvPhones.setAdapter(newAdapter);
        // Inflated once and reused for every popup; both buttons route to onClick.
        popView = View.inflate(this, R.layout.conform_pop_view, null);
        mTvPopTitle = (TextView) popView.findViewById(R.id.pop_title);
        popView.findViewById(R.id.pop_sure).setOnClickListener(this);
        popView.findViewById(R.id.pop_cancel).setOnClickListener(this);
    }

    /**
     * Stamps the phone with the current area, prefix, divider and sequence number, stores it, puts
     * it at the top of the list and advances the sequence field. The sequence wraps from 9999 to
     * 1. For example, a field of 41 gives the phone 41 and leaves 42 in the field and in SPUtils.
     * Spinner positions and the prefix are saved as well so the next entry restores them.
     */
    private void addPhone(PhoneInfo phoneInfo) {
        String noTwo = null;
        String no = spinner.getSelectedItem() + "";
        String noone = mEtNOOne.getText().toString();
        String etNoTwo = mEtNOTwo.getText().toString();
        String divider = spinnerDivider.getSelectedItem() + "";
        if (!TextUtils.isEmpty(etNoTwo)) {
            int notwo = Integer.parseInt(etNoTwo);
            noTwo = notwo + "";
            // Each setText in this branch also fires the sequence watcher, which stores the new
            // value before the explicit put below.
            if (noTwo.equals("9999")) {
                mEtNOTwo.setText("1");
            } else {
                mEtNOTwo.setText((notwo + 1) + "");
            }
            phoneInfo.setNotwo(notwo + "");
            SPUtils.putString(
                    SendMsgActivity.this,
                    "et_no_two",
                    ("9999".equals(etNoTwo) ? "1" : (Integer.parseInt(etNoTwo) + 1) + ""));
        } else {
            // Without a sequence number the phone gets an empty one. The divider is set again
            // further down in either case.
            phoneInfo.setNotwo("");
            phoneInfo.setNodivide(divider);
        }
        if (TextUtils.isEmpty(no)) {
            no = "";
        }
        phoneInfo.setArea(no);
        if (TextUtils.isEmpty(divider)) {
            divider = "";
        }
        phoneInfo.setNodivide(divider);
        phoneInfo.setNoone(TextUtils.isEmpty(noone) ? "" : noone);
        SPUtils.putString(SendMsgActivity.this, "spinner_area",
                spinner.getSelectedItemPosition() + "");
        SPUtils.putString(SendMsgActivity.this, "spinner_divider",
                spinnerDivider.getSelectedItemPosition() + "");
        SPUtils.putString(SendMsgActivity.this, "et_no_one", noone);
        PhoneService phoneService = new PhoneService(this);
        phoneService.addPhone(phoneInfo);
        data.add(0, phoneInfo);
        // The adapter rechecks the list for repeated numbers after each insert; save and send wait
        // for its isEnd flag before running.
        newAdapter.checkRepeat();
        newAdapter.notifyDataSetChanged();
        // Clearing the field fires onTextChanged with empty text, which adds nothing, so the
        // insert does not loop.
        mEtPhone.setText("");
        mTvCount.setText("共" + data.size() + "条");

    }

    /**
     * EventBus subscriber for a posted List. The scanned items are used only for the first item's
     * sequence number, and the list is reloaded from storage instead. Because generic types are
     * erased, EventBus routes every posted List to both this method and setAllNum. The try block
     * absorbs the exception raised when the elements are not PhoneInfo or the sequence is not
     * numeric.
     */
    @Subscribe
    public void addPhoneFromScan(List<PhoneInfo> phoneInfos) {
        try {
            PhoneService phoneService = new PhoneService(this);
            List<PhoneInfo> unTmpledPhones = phoneService.getAllPhones();
            int size = phoneInfos.size();
            if (size > 0) {
                // For example, a first scanned item numbered 17 makes 18 the next sequence, both
                // in SPUtils and in the field.
                int noTwo = Integer.parseInt(phoneInfos.get(0).getNotwo()) + 1;
                SPUtils.putString(this, "et_no_two", noTwo + "");
                mEtNOTwo.setText(noTwo + "");
                data.clear();
                data.addAll(unTmpledPhones);
                newAdapter.setData(data);
                newAdapter.notifyDataSetChanged();
                mTvCount.setText("共" + data.size() + "条");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Until SPUtils holds frist_scan as true, the scan button opens ScanDemoActivity with request
     * 2, and that result calls scanClick again. After that, a missing camera permission shows the
     * settings popup. Otherwise PreviewActivity opens with request 1 and receives the current
     * area, divider, prefix and next sequence as extras.
     */
    private void scanClick() {
        if (!SPUtils.getBoolean(this, "frist_scan")) {
            Intent intent = new Intent(this, ScanDemoActivity.class);
            startActivityForResult(intent, 2);
        } else {
            if (!PermissionUtils.camera(this)) {
                mTvPopTitle.setText("相机权限被拒绝，请在设置中心更改！");
                PopupWindowFactory.show(this, popView);
            } else {
                mEtPhone.requestFocus();
                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra("numArea", (String) spinner.getSelectedItem());
                intent.putExtra("numDivider", (String) spinnerDivider.getSelectedItem());
                intent.putExtra("numOne", mEtNOOne.getText().toString());
                intent.putExtra("numTwo", mEtNOTwo.getText().toString());
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Dispatches every button by view id. Save and send open a confirm dialog and do their work
     * inside its positive handler, while the progress dialog covers the server round trip.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.pop_sure:
                // The popup serves both permission denials and low balance, and its title text
                // picks the action: recharge for the balance message, the app settings page
                // otherwise. ChargeActivity uses request 0, the same code the template picker
                // uses.
                if (mTvPopTitle.getText().toString().equals("余额不足，请充值！")) {
                    Intent intent = new Intent(this, ChargeActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    PermissionUtils.openAppDetailSettings(this);
                }
                break;
            case R.id.pop_cancel:
                PopupWindowFactory.dismiss();
                break;
            case R.id.ll_sendmsg_tmpl:
                Intent intent = new Intent(this, TmplActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_sendmsg_scan:
                scanClick();
                break;
            // Dictation starts only with the record permission and a network connection. The mic
            // icon is swapped for the animated one, which then works as the stop button.
            case R.id.iv_sendmsg_voice:
                if (!PermissionUtils.voice(this)) {
                    mTvPopTitle.setText("录音权限被拒绝，请在设置中心更改！");
                    PopupWindowFactory.show(this, popView);
                } else {
                    if (((MyApp) getApplication()).checkNetWork(SendMsgActivity.this)) {
                        notifyVoice();
                        Toast.makeText(SendMsgActivity.this, "请说出手机号码", Toast.LENGTH_SHORT).show();
                        mEtPhone.requestFocus();
                        mIvVoice.setVisibility(View.GONE);
                        mIvGifVoice.setVisibility(View.VISIBLE);
                        Glide.with(this).load(R.drawable.voice_gif).into(mIvGifVoice);
                        beginVoice();
                    }
                }
                break;
            case R.id.iv_gif_voice:
                Toast.makeText(SendMsgActivity.this, "结束录音", Toast.LENGTH_SHORT).show();
                mIvVoice.setVisibility(View.VISIBLE);
                mIvGifVoice.setVisibility(View.GONE);
                // mIat exists here because the animated icon only becomes visible in the branch
                // that calls beginVoice.
                if (mIat.isListening()) {
                    mIat.cancel();
                }
                break;
            case R.id.tv_sendmsg_save:
                // Save is blocked while the adapter's repeat check is running, when no template is
                // chosen, when the list is empty, or when tmpl_status is "1" or "3". The toasts
                // call those last two states pending review and unavailable.
                if (!newAdapter.isEnd) {
                    CommonUtil.showToast(SendMsgActivity.this, "号码查重操作还未完成，请稍后再尝试！");
                    break;
                }
                if (TextUtils.isEmpty(tmplID)) {
                    Toast.makeText(SendMsgActivity.this, "请选择模板！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (data.size() <= 0) {
                    Toast.makeText(SendMsgActivity.this, "没有录入手机号！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if ("1".equals(SPUtils.getString(SendMsgActivity.this, "tmpl_status"))) {
                    Toast.makeText(SendMsgActivity.this, "当前模板待审核中！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if ("3".equals(SPUtils.getString(SendMsgActivity.this, "tmpl_status"))) {
                    Toast.makeText(SendMsgActivity.this, "当前模板待不可用！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Empty numbers are skipped here and deleted on save. The first malformed number
                // scrolls the list to its row, and return ends onClick there.
                int size = data.size();
                for (int i = 0; i < size; i++) {
                    PhoneInfo phoneInfo = data.get(i);
                    String phoneNum = phoneInfo.getPhone();
                    if (!TextUtils.isEmpty(phoneNum)) {
                        if (!CommonUtil.isTel(phoneNum)) {
                            CommonUtil.showToast(SendMsgActivity.this, phoneNum
                                    + "该号码有误");
                            lvPhones.setSelection(i);
                            return;
                        }
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否以当前模板保存号码");
                builder.setPositiveButton("是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                UserAccountUtil util = new UserAccountUtil(SendMsgActivity.this);
                                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                                ProgressDialogUtils.showProgressDialog(
                                        SendMsgActivity.this, "保存中，请稍后……");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("accesstoken", userInfo.getToken());
                                map.put("id", tmplID);
                                PhoneService phoneService = new PhoneService(SendMsgActivity.this);
                                // The request carries only the token and the template id. On
                                // success the phones are tagged with tmplID locally, and blank
                                // rows are deleted.
                                phoneService.canSaveTmpl(map, new HttpUtil() {
                                    PhoneInfo phoneInfo = null;

                                    @Override
                                    public <T> void doHttpResult(T t,
                                                                 Map<String, String> map) {
                                        for (int i = 0; i < data.size(); i++) {
                                            phoneInfo = data.get(i);
                                            if (TextUtils.isEmpty(phoneInfo.getPhone())) {
                                                phoneService.delPhone(phoneInfo);
                                            } else {
                                                phoneInfo.setTmplid(tmplID);
                                                phoneService.updatePhone(phoneInfo);
                                            }
                                        }
                                        // Both counters grow by the pending list size; for
                                        // example, 5 saved plus 3 pending shows 8. The list and
                                        // the adapter's repeat record are then cleared.
                                        mTvCurrNum.setText((data.size() + Integer.parseInt(mTvCurrNum.getText().toString())) + "");
                                        mTvAllNum.setText((data.size() + Integer.parseInt(mTvAllNum.getText().toString())) + "");
                                        mTvCount.setText("共0条");
                                        data.clear();
                                        newAdapter.clearRepeat();
                                        newAdapter.notifyDataSetChanged();
                                        Toast.makeText(SendMsgActivity.this,
                                                "保存成功！", Toast.LENGTH_SHORT)
                                                .show();
                                        ProgressDialogUtils.dismissProgressDialog();
                                    }

                                    @Override
                                    public <T> void doHttpFailResult(T t) {
                                        ProgressDialogUtils.dismissProgressDialog();
                                        CommonUtil.showToast(
                                                SendMsgActivity.this, "保存失败！");
                                    }
                                });
                            }
                        });
                builder.setNegativeButton("否", null);
                builder.create().show();

                break;
            // Send needs a finished repeat check, a chosen template, and either pending phones or
            // phones already saved under the template. tmpl_status must also be "2".
            case R.id.tv_sendmsg_send:
                if (!newAdapter.isEnd) {
                    CommonUtil.showToast(SendMsgActivity.this, "号码查重操作还未完成，请稍后再尝试！");
                    break;
                }
                if (TextUtils.isEmpty(tmplID)) {
                    Toast.makeText(SendMsgActivity.this, "请选择模板！", Toast.LENGTH_SHORT).show();
                    break;
                }
                final PhoneService phoneService = new PhoneService(this);
                // Phones already saved under the template are sent along with the pending ones, so
                // a send with an empty pending list still goes ahead when saved phones exist.
                final List<PhoneInfo> currTmplData = phoneService.getAllPhonesByTmplID(tmplID);
                int savedCount = currTmplData.size();
                if (data.size() <= 0 && savedCount <= 0) {
                    Toast.makeText(SendMsgActivity.this, "没有录入手机号！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!"2".equals(SPUtils.getString(SendMsgActivity.this, "tmpl_status"))) {
                    Toast.makeText(SendMsgActivity.this, "当前模板未通过审核！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if ("1".equals(SPUtils.getString(SendMsgActivity.this, "tmpl_status"))) {
                    Toast.makeText(SendMsgActivity.this, "当前模板待审核中！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if ("3".equals(SPUtils.getString(SendMsgActivity.this, "tmpl_status"))) {
                    Toast.makeText(SendMsgActivity.this, "当前模板待不可用！", Toast.LENGTH_SHORT).show();
                    break;
                }
                int listSize = data.size();
                for (int i = 0; i < listSize; i++) {
                    PhoneInfo phoneInfo = data.get(i);
                    String phoneNum = phoneInfo.getPhone();
                    if (!TextUtils.isEmpty(phoneNum) && !CommonUtil.isTel(phoneNum)) {
                        CommonUtil.showToast(SendMsgActivity.this, phoneNum + "该号码有误");
                        lvPhones.setSelection(i);
                        return;
                    }
                }
                // tmpData copies the pending list so the confirm handler can append the saved
                // phones without changing data. finalTmpData ends up holding the pending phones
                // first, then the saved ones.
                List<PhoneInfo> tmpData = new ArrayList<>();
                tmpData.addAll(data);
                final List<PhoneInfo> finalTmpData = tmpData;
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("提示");
                builder2.setMessage("是否以当前模板发送号码");
                builder2.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finalTmpData.addAll(currTmplData);
                        UserAccountUtil util = new UserAccountUtil(SendMsgActivity.this);
                        UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                        String mType = SPUtils.getString(SendMsgActivity.this, "tmpl_type");
                        // The balance check uses the template type and the total phone count. On
                        // failure the combined list is cleared and the recharge popup shows,
                        // without contacting the server.
                        if (!BanlanceUtil.checkAccount(userInfo, mType, finalTmpData.size())) {
                            finalTmpData.clear();
                            mTvPopTitle.setText("余额不足，请充值！");
                            PopupWindowFactory.show(SendMsgActivity.this, popView);
                            return;
                        }
                        ProgressDialogUtils.showProgressDialog(SendMsgActivity.this, "发送中，请稍后……");
                        // The payload wraps getSendMsgStr in braces. phoneMsg reports the total,
                        // pending and saved counts; for example, 3 pending and 5 saved give a
                        // total of 8.
                        String mes = "{" + CommonUtil.getSendMsgStr(tmplID, finalTmpData) + "}";
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("accesstoken", userInfo.getToken());
                        map.put("mes", mes);
                        map.put("phoneMsg", "号码总数：" + finalTmpData.size() + ";游离号码数量：" + data.size()
                                + ";保存号码数量：" + currTmplData.size());
                        phoneService.sendPhoneByTmplID(map, new HttpUtil() {
                            @Override
                            public <T> void doHttpResult(T t, Map<String, String> map) {
                                ProgressDialogUtils.dismissProgressDialog();
                                // The result is a list of "id,status" strings for templates the
                                // response flags; "12,3" gives id 12 and status 3. If the current
                                // template is among them, its status is applied through
                                // doByTmplIDAndStatus and the local phones are kept.
                                List<String> lists = (List<String>) t;
                                boolean hasErr = false;
                                for (int i = 0; i < lists.size(); i++) {
                                    if (tmplID.equals(lists.get(i).split(",")[0])) {
                                        hasErr = true;
                                        phoneService.doByTmplIDAndStatus(lists.get(i).split(",")[0], lists.get(i).split(",")[1]);
                                        break;
                                    }
                                }
                                if (hasErr) {
                                    finalTmpData.clear();
                                } else {
                                    // On success the pending phones and the template's phones are
                                    // deleted. If either query still returns rows, a failure
                                    // report is sent and the deletes run once more. Balance and
                                    // gift count then come from the response map keys money and
                                    // giftcount.
                                    data.clear();
                                    newAdapter.clearRepeat();
                                    finalTmpData.clear();
                                    PhoneService mPh = new PhoneService(SendMsgActivity.this);
                                    mPh.delNoTmplPhones();
                                    mPh.delPhonesByTmplID(tmplID);
                                    newAdapter.notifyDataSetChanged();
                                    int noTmplSize = mPh.getAllPhones().size();
                                    int idTmplSize = mPh.getAllPhonesByTmplID(tmplID).size();
                                    if (noTmplSize > 0 || idTmplSize > 0) {
                                        DelPhoneFailUpload delPhoneFailUpload = new DelPhoneFailUpload(SendMsgActivity.this);
                                        delPhoneFailUpload.sendFailReport();
                                        mPh.delNoTmplPhones();
                                        mPh.delPhonesByTmplID(tmplID);
                                    }
                                    userInfo.setBalance(map.get("money") + "");
                                    userInfo.setGiftCount(map.get("giftcount"));
                                    util.saveUserInfo(userInfo);
                                    mTvCurrNum.setText("0");
                                    mTvCount.setText("共" + data.size() + "条");
                                    mTvAllNum.setText(phoneService.getAllTmplPhones().size() + "");
                                    Toast.makeText(SendMsgActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public <T> void doHttpFailResult(T t) {
                                // On failure nothing local is deleted, so the phones remain for
                                // another attempt.
                                finalTmpData.clear();
                                ProgressDialogUtils.dismissProgressDialog();
                            }
                        });
                    }
                });
                builder2.setNegativeButton("否", null);
                builder2.create().show();
                break;
            // Sends the stored phones of every server template with status "2" that has at least
            // one phone. The template list is fetched first, using templatesVersion from the
            // config preferences, with "0" when it is absent.
            case R.id.tv_sendmsg_sendall:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("提示");
                builder1.setMessage("是否发送所有模板下的号码");
                builder1.setPositiveButton("是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                UserAccountUtil util = new UserAccountUtil(SendMsgActivity.this);
                                UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                                final String token = userInfo.getToken();
                                SharedPreferences sp = getSharedPreferences(
                                        "config", MODE_PRIVATE);
                                final Map<String, String> tmplMap = new HashMap<String, String>();
                                tmplMap.put("accesstoken", token);
                                tmplMap.put("templatesVersion",
                                        sp.getString("templatesVersion", "0"));
                                TmplService tmplService = new TmplService(SendMsgActivity.this);
                                tmplService.getPagedListByPage(tmplMap, new HttpUtil() {
                                    @Override
                                    public <T> void doHttpResult(T t,
                                                                 Map<String, String> resultMap) {
                                        List<TmplInfo> list = (List<TmplInfo>) t;
                                        PhoneService phoneService = new PhoneService(
                                                SendMsgActivity.this);
                                        String str = "";
                                        List<String> tmpIDs = new ArrayList<String>();
                                        List<PhoneInfo> allPhones = new ArrayList<PhoneInfo>();
                                        HashMap<String, Integer> accountmap = new HashMap<String, Integer>();

                                        // Phone counts are summed per template type "1", "2" and
                                        // "3" and passed to checkAllSend as the per-type totals.
                                        int type1size = 0;
                                        int type2size = 0;
                                        int type3size = 0;
                                        for (int i = 0; i < list.size(); i++) {
                                            if (list.get(i).getStatus().equals("2")) {
                                                String id = list.get(i).getId();
                                                String type = list.get(i).getType();
                                                List<PhoneInfo> listPhoneInfo = phoneService.getAllPhonesByTmplID(id);
                                                if (type.equals("1")) {
                                                    type1size += listPhoneInfo.size();
                                                } else if (type.equals("2")) {
                                                    type2size += listPhoneInfo.size();
                                                } else if (type.equals("3")) {
                                                    type3size += listPhoneInfo.size();
                                                }

                                                allPhones.addAll(listPhoneInfo);
                                                // Only templates with at least one phone add a
                                                // segment and an id. Each segment ends with a comma,
                                                // and the last comma is cut before bracing, so
                                                // "a,b," becomes "{a,b}".
                                                if (listPhoneInfo.size() > 0) {
                                                    str = str
                                                            + CommonUtil.getSendMsgStr(id, listPhoneInfo) + ",";
                                                    tmpIDs.add(id);
                                                }
                                            }
                                        }
                                        accountmap.put("1", type1size);
                                        accountmap.put("2", type2size);
                                        accountmap.put("3", type3size);
                                        // An empty str means no qualifying phones, which is
                                        // reported without any server call.
                                        if (!TextUtils.isEmpty(str)) {
                                            if (!BanlanceUtil.checkAllSend(userInfo, accountmap)) {
                                                mTvPopTitle.setText("余额不足，请充值！");
                                                PopupWindowFactory.show(SendMsgActivity.this, popView);
                                                ProgressDialogUtils.dismissProgressDialog();
                                                return;
                                            } else {
                                                ProgressDialogUtils.showProgressDialog(SendMsgActivity.this, "发送中，请稍后……");
                                                Map<String, String> map = new HashMap<String, String>();
                                                map.put("accesstoken", userInfo.getToken());
                                                map.put("mes", "{"
                                                        + str.subSequence(0, str.length() - 1)
                                                        + "}");
                                                phoneService.sendPhoneByTmplID(map,
                                                        new HttpUtil() {
                                                            @Override
                                                            public <T> void doHttpResult(T t,
                                                                                         Map<String, String> map) {
                                                                // The balance is stored before errors are handled.
                                                                // Ids listed in the response keep their phones and
                                                                // get their status applied; every other sent
                                                                // template has its phones deleted.
                                                                ProgressDialogUtils.dismissProgressDialog();
                                                                boolean hasErr = false;
                                                                List<String> lists = (List<String>) t;
                                                                userInfo.setBalance(map.get("money") + "");
                                                                util.saveUserInfo(userInfo);
                                                                PhoneService mPh = new PhoneService(SendMsgActivity.this);
                                                                List<String> errTmpIDs = new ArrayList<String>();
                                                                for (int i = 0; i < lists.size(); i++) {
                                                                    errTmpIDs.add(lists.get(i).split(",")[0]);
                                                                }
                                                                // removeAll drops every flagged id, leaving tmpIDs
                                                                // as the templates that went through, and their
                                                                // phones are deleted at once.
                                                                tmpIDs.removeAll(errTmpIDs);
                                                                for (int j = 0; j < tmpIDs.size(); j++) {
                                                                    mPh.delPhonesByTmplID(tmpIDs.get(j));
                                                                }
                                                                for (int i = 0; i < lists.size(); i++) {
                                                                    hasErr = true;
                                                                    mPh.doByTmplIDAndStatus(lists.get(i).split(",")[0], lists.get(i).split(",")[1]);
                                                                }
                                                                // Any flagged template turns the outcome into a
                                                                // partial-failure toast and leaves the counters
                                                                // unchanged.
                                                                if (hasErr) {
                                                                    Toast.makeText(SendMsgActivity.this, "部分模板不可用！", Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    for (int i = 0; i < tmpIDs.size(); i++) {
                                                                        mPh.delPhonesByTmplID(tmpIDs.get(i));
                                                                    }
                                                                    mTvCurrNum.setText("0");
                                                                    mTvAllNum.setText(mPh.getAllTmplPhones().size() + "");
                                                                    Toast.makeText(SendMsgActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }

                                                            @Override
                                                            public <T> void doHttpFailResult(T t) {
                                                                ProgressDialogUtils.dismissProgressDialog();
                                                            }
                                                        });
                                            }
                                        } else {
                                            Toast.makeText(SendMsgActivity.this, "没有要发送的手机号！", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public <T> void doHttpFailResult(T t) {
                                        CommonUtil.showToast(SendMsgActivity.this, "网络异常！");
                                    }
                                });
                            }
                        });
                builder1.setNegativeButton("否", null);
                builder1.create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Follows the same flow as the divider listener, for the area letter. After the first
     * callback, the chosen letter is saved by position and written into every pending phone, both
     * in storage and in data.
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            if (isFirstTimeArea) {
                isFirstTimeArea = false;
            } else {
                mEtPhone.requestFocus();
                String area = mArea.get(arg2);
                SPUtils.putString(SendMsgActivity.this, "spinner_area",
                        spinner.getSelectedItemPosition() + "");
                PhoneService phoneService = new PhoneService(SendMsgActivity.this);
                List<PhoneInfo> unTmpledPhones = phoneService.getAllPhones();
                data.clear();
                for (int i = 0; i < unTmpledPhones.size(); i++) {
                    PhoneInfo phoneInfo = unTmpledPhones.get(i);
                    phoneInfo.setArea(area);
                    phoneService.updatePhone(phoneInfo);
                    data.add(phoneInfo);
                }
                newAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * Creates the recognizer once and reuses it. Each call clears old words and reapplies the
     * parameters before listening again; onResult and onError call it to keep dictation running.
     */
    private void beginVoice() {
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        }
        mIatResults.clear();
        setParam();
        // 不显示听写对话框
        mIat.startListening(mRecoListener);

    }

    private RecognizerListener mRecoListener = new RecognizerListener() {
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {      //解析听写数字结果
            try {
                // Reads each word as ws[i].cw[0].w, then reduces it to digits: every non-digit
                // becomes a space and the ends are trimmed, so inner spaces remain. Strings longer
                // than 11 keep their last 11 characters, and shorter ones may be joined with the
                // fragment kept in tmp.
                JSONObject jo = new JSONObject(results.getResultString());
                JSONArray ws = jo.getJSONArray("ws");
                for (int i = 0; i < ws.length(); i++) {
                    JSONObject json = ws.getJSONObject(i).getJSONArray("cw").getJSONObject(0);
                    mIatResults.put(i + "", json.getString("w"));
                }

                for (int j = 0; j < mIatResults.size(); j++) {
                    String res = mIatResults.get(j + "");
                    String regEx = "[^0-9]";
                    Pattern p = Pattern.compile(regEx);
                    res = p.matcher(res).replaceAll(" ").trim();
                    if (!TextUtils.isEmpty(res)) {
                        if (res.length() > 11) {
                            res = res.substring(res.length() - 11, res.length());
                        } else if (res.length() < 11 && !TextUtils.isEmpty(tmp)) {
                            // When joining with tmp, a combined length under 11 extends tmp.
                            // Exactly 11 prefixes tmp: "138" and "00138000" give "13800138000".
                            // Over 11 keeps only the first 11 minus len(res) characters of tmp:
                            // tmp "13800" and res "1380000" give "1380" followed by res.
                            if ((res.length() + tmp.length()) < 11) {
                                tmp = tmp + res;
                            } else if ((res.length() + tmp.length()) == 11) {
                                res = tmp + res;
                            } else {
                                res = tmp.substring(0, 11 - res.length()) + res;
                            }
                        }
                        Toast.makeText(SendMsgActivity.this, res, Toast.LENGTH_SHORT).show();
                    }
                    // A valid number is confirmed with sound and vibration, added through addPhone
                    // like a typed one, and the fragment is reset.
                    if (CommonUtil.isTel(res)) {
                        playVoice();
                        notifyVoice();
                        PhoneInfo phoneInfo = new PhoneInfo();
                        phoneInfo.setPhone(res);
                        mEtPhone.requestFocus();
                        addPhone(phoneInfo);
                        tmp = "";
                    } else {
                        // For any other digit string, tmpPhone is the part from the first 1
                        // onward. If it contains a 2 or a 5 and is at least 9 long, it goes into
                        // the phone field, where onTextChanged handles it, and the fragment is
                        // dropped. Otherwise the whole string is kept as the fragment for the next
                        // word.
                        if (!TextUtils.isEmpty(res)) {
                            String tmpPhone = "";
                            if (res.indexOf("1") >= 0) {
                                tmpPhone = res.substring(res.indexOf("1"), res.length());
                            }
                            if (tmpPhone.contains("2") || tmpPhone.contains("5")) {
                                if (tmpPhone.length() < 9) {
                                    tmp = res;
                                } else {
                                    tmp = "";
                                    mEtPhone.setText(tmpPhone);
                                }
                            } else {
                                tmp = res;
                            }
                        }
                    }
                }
                mIatResults.clear();
                // After the final result of a session, listening restarts, so dictation runs until
                // it is cancelled; a parse failure also restarts it.
                if (isLast) {
                    beginVoice();
                }
            } catch (Exception e) {
                CommonUtil.showToast(SendMsgActivity.this, "解析错误");
                beginVoice();
            }
        }

        // Codes 20001 and 20006 stop dictation, restore the mic icon and show their toasts. Any
        // other error restarts listening at once.
        @Override
        public void onError(SpeechError error) {
            error.getPlainDescription(true);
            if (error.getErrorCode() == 20001) {
                Toast.makeText(SendMsgActivity.this, "网络断开连接", Toast.LENGTH_SHORT).show();
                mIvVoice.setVisibility(View.VISIBLE);
                mIvGifVoice.setVisibility(View.GONE);
                if (mIat.isListening()) {
                    mIat.cancel();
                }
            } else if (error.getErrorCode() == 20006) {
                CommonUtil.showToast(SendMsgActivity.this, "请在设置中检测语音权限是否开启！");
                mIvVoice.setVisibility(View.VISIBLE);
                mIvGifVoice.setVisibility(View.GONE);
                if (mIat.isListening()) {
                    mIat.cancel();
                }
            } else {
                beginVoice();
            }

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        @Override
        public void onVolumeChanged(int arg0, byte[] arg1) {
        }
    };

    /**
     * Digit fragment carried across words and callbacks so that a number spoken in parts can be
     * joined; it is reset once a number is added.
     */
    String tmp = "";

    /**
     * Runs before every startListening, so each restart applies the same settings. params is
     * cleared with null before the other values, which are passed as strings.
     */
    public void setParam() {
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        mIat.setParameter("vad_bos", "100000");
        mIat.setParameter("vad_eos", "2000");
        mIat.setParameter("asr_ptt", "0");
        mIat.setParameter("audio_format", "wav");
        // Every session writes its audio to the same path under external storage.
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");
    }

    /**
     * The init result code is ignored.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
        }
    };

    /**
     * Undoes onCreate: unregisters from EventBus, closes any progress dialog left by a pending
     * request, stops and destroys the recognizer if one was created, and releases the wake lock
     * taken in keepScreen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ProgressDialogUtils.dismissProgressDialog();
        if (null != mIat) {
            if (mIat.isListening()) {
                mIat.cancel();
            }
            mIat.destroy();
        }
        mWakeLock.release();
    }

    /**
     * Refreshes the total of phones saved under any template whenever the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initAllNum();
    }

    /**
     * Stops dictation when the screen is left and shows the mic icon again, so a new session
     * starts from the button.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FlowerCollector.onPause(this);
        if (null != mIat) {
            mIvVoice.setVisibility(View.VISIBLE);
            mIvGifVoice.setVisibility(View.GONE);
            if (mIat.isListening()) {
                mIat.cancel();
            }
        }
    }

    /**
     * Refreshes the total on any posted List; the note on addPhoneFromScan explains why both
     * subscribers receive the same events.
     */
    @Subscribe
    public void setAllNum(List<TmplInfo> lists) {
        try {
            initAllNum();
        } catch (Exception e) {
        }
    }

    private void initAllNum() {
        PhoneService phoneService = new PhoneService(this);
        int count = phoneService.getAllTmplPhones().size();
        mTvAllNum.setText("" + count);
    }

    /**
     * Every result first refreshes the current template's count. Results with no intent stop
     * there. With an intent, request 0 is the template choice, 1 the preview scanner and 2 the
     * scan demo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (TextUtils.isEmpty(tmplID)) {
            mTvCurrNum.setText("0");
        } else {
            PhoneService phoneService = new PhoneService(this);
            mTvCurrNum.setText(phoneService.getAllPhonesByTmplID(tmplID).size() + "");
        }
        if (intent != null) {
            if (requestCode == 0) {
                try {
                    // The id extra replaces tmplID even when absent. A result without it leaves
                    // tmplID null, which shows the choose-a-template text and blocks save and
                    // send. A missing type extra throws at equals, and the catch toasts the
                    // exception message.
                    tmplID = intent.getStringExtra("id");
                    if (!TextUtils.isEmpty(tmplID)) {
                        PhoneService phoneService = new PhoneService(this);
                        mTvCurrNum.setText(phoneService
                                .getAllPhonesByTmplID(tmplID).size() + "");
                        mTvName.setText(intent.getStringExtra("title"));
                        String content = intent.getStringExtra("content");
                        String type = intent.getStringExtra("type");
                        if (type.equals("1")) {
                            mImageType.setImageResource(R.drawable.msg);
                            mVoiceShow.setVisibility(View.GONE);
                        } else if (type.equals("2")) {
                            mImageType.setImageResource(R.drawable.voice_call);
                        } else {
                            mImageType.setImageResource(R.drawable.msgvoice);
                            mVoiceShow.setVisibility(View.GONE);
                        }
                        if (content != null && !content.equals("")) {
                            if (content.contains("@1@")) {
                                ImageSpan imgSpan = new ImageSpan(this, R.drawable.bianhao);
                                SpannableString spannableString = new SpannableString(content);
                                spannableString.setSpan(imgSpan, content.indexOf("@1@"),
                                        content.indexOf("@1@") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mTvContent.setText(spannableString);
                            } else {
                                mTvContent.setText(content);
                            }
                        } else {
                            mTvContent.setText("语音模板");
                            mVoiceShow.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mTvName.setText("请选择模板哟！亲");
                        mTvContent.setText("进入模板列表");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (requestCode == 1) {
                try {
                    // Reloads the pending list from storage and the sequence field from SPUtils
                    // after the preview screen closes.
                    data.clear();
                    PhoneService phoneService = new PhoneService(this);
                    List<PhoneInfo> unTmpledPhones = phoneService.getAllPhones();
                    data.addAll(unTmpledPhones);
                    mTvCount.setText("共" + data.size() + "条");
                    String noTwo = SPUtils.getString(this, "et_no_two");
                    mEtNOTwo.setText(noTwo);
                    newAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (requestCode == 2) {
                // Coming back from the scan demo reruns the scan button's flow, which checks
                // frist_scan again.
                scanClick();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Auto-adds the number once the trimmed text is 11 characters and passes isTel, for
        // example on typing the last digit of 13800138000. Eleven characters that fail show a
        // toast and stay in the field; shorter or longer text is ignored.
        if (arg0.toString().trim().length() == 11) {
            if (CommonUtil.isTel(arg0 + "")) {
                PhoneInfo phoneInfo = new PhoneInfo();
                phoneInfo.setPhone(arg0.toString().trim());
                addPhone(phoneInfo);
            } else {
                Toast.makeText(this, "您输入的不是手机号！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.phone_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The long-pressed row is looked up in data by its list position.
        final int selPosition = menuInfo.position;
        final PhoneInfo phoneInfo = data.get(selPosition);
        // Deletes the phone by key from storage, from data and from the adapter's repeat record.
        // The count label is then taken from storage.
        if (item.getItemId() == R.id.del_phone_menu_item) { // 删除
            mEtPhone.requestFocus();
            String delPhone = phoneInfo.getPhone();
            PhoneService service = new PhoneService(SendMsgActivity.this);
            service.delPhoneByKey(phoneInfo.getId());
            data.remove(phoneInfo);
            newAdapter.removeCheckRepeat(delPhone);
            List<PhoneInfo> unTmpledPhones = service.getAllPhones();
            mTvCount.setText("共" + unTmpledPhones.size() + "条");
            newAdapter.notifyDataSetChanged();
            CommonUtil.showToast(SendMsgActivity.this, "删除成功！");
        } else if (item.getItemId() == R.id.batch_edit_menu_item) { // 批量修改编号
            // The input accepts up to four digits, so the highest entry is 9999, and it starts out
            // holding the row's current sequence.
            final EditText inputServer = new EditText(this);
            inputServer.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] inputFilters = new InputFilter[1];
            int maxInt = 4;
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxInt);
            inputFilters[0] = lengthFilter;
            inputServer.setFilters(inputFilters);
            String mNotwo = phoneInfo.getNotwo();
            inputServer.setText(mNotwo);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    SendMsgActivity.this);
            builder.setTitle("从此编号递增")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(inputServer).setNegativeButton("取消", null);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mEtPhone.requestFocus();
                            String numTwoStr = inputServer.getText().toString();
                            if (!TextUtils.isEmpty(numTwoStr)) {
                                int numTwo = Integer.parseInt(numTwoStr);
                                // A value of 0 is rejected with the 1-9999 hint and nothing
                                // changes.
                                if (numTwo <= 0) {
                                    CommonUtil.showToast(
                                            SendMsgActivity.this,
                                            "请输入1-9999之间的数字");
                                } else {
                                    PhoneService service = new PhoneService(SendMsgActivity.this);
                                    boolean isBegin = false;
                                    // Walks from the end of data toward index 0, which is oldest
                                    // to newest since new phones go on top, and starts numbering
                                    // at the selected row. That row and every newer one get rising
                                    // numbers that wrap after 9999. For example, with data [C, B,
                                    // A], long-pressing B and entering 7 gives B 7 and C 8, and 9
                                    // becomes the next sequence.
                                    for (int i = data.size() - 1; i >= 0; i--) {
                                        if (data.get(i).getId().equals(phoneInfo.getId())) {
                                            isBegin = true;
                                        }
                                        if (isBegin) {
                                            PhoneInfo curPhoneInfo = data.get(i);
                                            curPhoneInfo.setNotwo(numTwo + "");
                                            data.set(i, curPhoneInfo);
                                            if (numTwo < 9999) {
                                                numTwo += 1;
                                            } else {
                                                numTwo = 1;
                                            }
                                            service.updatePhone(curPhoneInfo);
                                        }
                                    }
                                    // isBegin stays false only when no row in data has the
                                    // selected id; otherwise the next number is saved and shown in
                                    // the sequence field.
                                    if (isBegin) {
                                        newAdapter.notifyDataSetChanged();
                                        SPUtils.putString(SendMsgActivity.this,
                                                "et_no_two", numTwo + "");
                                        mEtNOTwo.setText(numTwo + "");
                                    }
                                }
                            } else {
                                CommonUtil.showToast(SendMsgActivity.this,
                                        "请先输入编号");
                            }
                        }
                    });
            builder.show();
        }

        // Returning false lets the framework continue its default handling after these items.
        return false;
    }
}
