/*
 * Runs a continuous camera scan for phone numbers. ZManager decodes a frame, onTel filters the
 * result, and addScannedPhone saves it through PhoneService and shows it. After 500 ms, or when
 * CompareActivity returns, decoding starts again. mPhones is shared with ScanPhoneNumAdapter,
 * which also updates the count view, while mCaptures holds the single newest entry for the strip
 * with the delete button. numTwo is the running pickup number: each saved scan advances it and
 * deleting the newest entry gives its number back, both through setNextNum. Every addition posts a
 * snapshot of the list on EventBus.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ScanPhoneAdapter;
import com.bratator.courier.adapter.ScanPhoneNumAdapter;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.SPUtils;
import com.bratator.courier.widget.ScanLineView;
import com.ixvoro.android.zview.camera.ZCameraView;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.telcut.TelCutDecoder;
import com.ixvoro.android.zview.decoder.telfinder.TelFinderDecoder;
import com.ixvoro.android.zview.manager.ZManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Label scan for SendMsgActivity (request code 1). Every number read from a parcel label is stored
 * as an unsaved PhoneInfo (empty tmplid) with the pickup code handed over in the extras numArea,
 * numOne, numDivider and numTwo; the second number goes up by one per scan (9999 wraps to 1) and is
 * kept in SP "et_no_two", which SendMsgActivity reads back when it reloads its list.
 * A number that differs from the previous scan in one or two digits is added too, and then shown
 * next to the previous one in CompareActivity, which tells which of the two to drop.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for CompareActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_COMPARE = 1;
    /** The same number is taken again only after this many milliseconds. */
    private static final long SAME_PHONE_MILLS = 4000;

    private ZCameraView mCameraView;
    private TextView mTvNum;
    private TextView mTvCount;
    private final ZManager mManager = new ZManager(ZManager.MODE_TEL);
    /**
     * Main-thread handler: decode results are delivered on it and delayed restarts are posted to
     * it, so every list and view change runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ScanPhoneNumAdapter mNumAdapter;
    private ScanPhoneAdapter mCaptureAdapter;
    /** This visit's numbers, newest first. */
    private final List<PhoneInfo> mPhones = new ArrayList<PhoneInfo>();
    /**
     * Holds at most the newest scanned entry; it is refilled on each scan and cleared when that
     * entry is deleted.
     */
    private final List<PhoneInfo> mCaptures = new ArrayList<PhoneInfo>();

    private String numArea;
    private String numDivider;
    private String numOne;
    private String numTwo;
    /**
     * The last accepted number and the time it was taken, used to skip a label that is still in
     * view; it starts empty, so at first no earlier number is matched.
     */
    private String lastPhone = "";
    private long lastPhoneTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // SendMsgActivity reloads its list only when an intent comes back.
        setResult(RESULT_OK, new Intent());

        // Missing extras become empty strings, so neither showNum nor the saved PhoneInfo ends up
        // holding the text "null".
        numArea = emptyIfNull(getIntent().getStringExtra("numArea"));
        numDivider = emptyIfNull(getIntent().getStringExtra("numDivider"));
        numOne = emptyIfNull(getIntent().getStringExtra("numOne"));
        numTwo = emptyIfNull(getIntent().getStringExtra("numTwo"));

        mCameraView = (ZCameraView) findViewById(R.id.cv_preview);
        ((ScanLineView) findViewById(R.id.slv_preview)).setLineAnimate(true);
        mTvNum = (TextView) findViewById(R.id.tv_preview_num);
        mTvCount = (TextView) findViewById(R.id.tv_preview_count);
        ListView lvPhones = (ListView) findViewById(R.id.lv_preview_phone);
        ListView lvCapture = (ListView) findViewById(R.id.lv_preview_capture);
        Button btnFinish = (Button) findViewById(R.id.btn_preview_finish);

        mNumAdapter = new ScanPhoneNumAdapter(this, mTvCount, mPhones);
        lvPhones.setAdapter(mNumAdapter);
        // Wires each row's delete button to this activity; onClick acts only when the button's tag
        // is the PhoneInfo at index 0.
        mCaptureAdapter = new ScanPhoneAdapter(this, mCaptures, R.layout.item_capture_phone) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.findViewById(R.id.ib_captureitem_del).setOnClickListener(PreviewActivity.this);
                return view;
            }
        };
        lvCapture.setAdapter(mCaptureAdapter);
        btnFinish.setOnClickListener(this);
        // Shows the pickup code taken from the extras before anything is scanned.
        showNum();

        mManager.addTelDecoder(TelFinderDecoder.createDefault(this));
        mManager.addTelDecoder(TelCutDecoder.create(this));
        mManager.bindCameraView(mCameraView);
        // onTel restarts decoding on every path except the one that opens CompareActivity, whose
        // result restarts it instead.
        mManager.setOnDecodeListener(new ZManager.OnDecodeListener() {
            @Override
            public void onDecodeResult(ZManager.Result result) {
                onTel(result.getTelResult());
            }
        }, mHandler);
        mCameraView.openCamera(this);
        mManager.startDecode();
    }

    private void onTel(DecodeResult telResult) {
        // A null result, a failed decode, or text that CommonUtil.isTel rejects is ignored, and
        // decoding resumes after 500 ms.
        String phone = telResult == null ? null : telResult.getContent();
        if (telResult == null || !telResult.isDecoded() || !CommonUtil.isTel(phone)) {
            delayStartDecode();
            return;
        }
        long now = System.currentTimeMillis();
        // The timer counts from when the number was first accepted, because skipped reads do not
        // update lastPhoneTime. For example, a number accepted at t=0 is skipped at t=3500 and
        // taken again at t=4100.
        if (phone.equals(lastPhone) && now - lastPhoneTime <= SAME_PHONE_MILLS) {
            delayStartDecode();
            return;
        }
        lastPhone = phone;
        lastPhoneTime = now;
        addScannedPhone(phone);
        // The code treats index 0 as the entry just added, so index 1 is the previous scan.
        if (mPhones.size() > 1) {
            String last = mPhones.get(1).getPhone();
            List<Integer> diff = diffDigits(last, phone);
            // Equal-length numbers that differ in one or two digits look like a misread. For
            // example, 13800138000 and 13800138001 differ only at index 10, giving first=10 and no
            // "second". No difference, three or more differences, or different lengths all count
            // as separate parcels.
            if (diff.size() == 1 || diff.size() == 2) {
                // 相近号码：让用户确认
                ((MyApp) getApplicationContext()).getBitmap().put("bitmap", telResult.getContentBitmap());
                // The decoded picture was placed in MyApp's shared map under "bitmap" just above,
                // rather than in this intent.
                Intent intent = new Intent(this, CompareActivity.class);
                intent.putExtra("phoneNew", phone);
                intent.putExtra("phoneLast", last);
                intent.putExtra("first", diff.get(0));
                if (diff.size() == 2) {
                    intent.putExtra("second", diff.get(1));
                }
                // Decoding stays stopped until onActivityResult restarts it.
                startActivityForResult(intent, REQUEST_COMPARE);
                return;
            }
        }
        delayStartDecode();
    }

    /**
     * Digit positions where two numbers of the same length differ; empty when the lengths differ.
     */
    private List<Integer> diffDigits(String a, String b) {
        List<Integer> diff = new ArrayList<Integer>();
        if (a != null && b != null && a.length() == b.length()) {
            for (int i = 0; i < a.length(); i++) {
                if (a.charAt(i) != b.charAt(i)) {
                    diff.add(i);
                }
            }
        }
        return diff;
    }

    private void addScannedPhone(String phone) {
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.setPhone(phone);
        phoneInfo.setArea(numArea);
        phoneInfo.setNoone(numOne);
        phoneInfo.setNodivide(numDivider);
        phoneInfo.setNotwo(numTwo);
        phoneInfo.setTmplid("");
        // Every accepted scan is saved at once through PhoneService, before any comparison with
        // the previous number.
        new PhoneService(this).addPhone(phoneInfo);
        mNumAdapter.addPhoneNum(phoneInfo);
        mCaptures.clear();
        mCaptures.add(phoneInfo);
        mCaptureAdapter.notifyDataSetChanged();
        mTvCount.setText(mPhones.size() + "");
        if (!TextUtils.isEmpty(numTwo)) {
            // Advances the pickup number through parseInt, so "0042" becomes "43" and "9999" wraps
            // to "1".
            setNextNum("9999".equals(numTwo) ? "1" : (Integer.parseInt(numTwo) + 1) + "");
        }
        // Subscribers receive a snapshot taken after the addition, not the live list.
        EventBus.getDefault().post(new ArrayList<PhoneInfo>(mPhones));
    }

    /**
     * Drops the newest number; its second number is the next one to give out again.
     */
    private void delNewest() {
        // Read before the deletion because index 0 changes afterwards; both callers check that the
        // list is not empty.
        String reuse = mPhones.get(0).getNotwo();
        mNumAdapter.delSamePhone(0);
        mCaptures.clear();
        mCaptureAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(reuse)) {
            setNextNum(reuse);
        }
    }

    private void setNextNum(String next) {
        numTwo = next;
        // Every change is written to "et_no_two" immediately, so leaving the screen at any point
        // keeps the next number.
        SPUtils.putString(this, "et_no_two", numTwo);
        showNum();
    }

    private void showNum() {
        mTvNum.setText(numArea + numOne + numDivider + numTwo);
    }

    /**
     * The isFinishing check, together with the handler cleanup in onDestroy, keeps a queued
     * restart from running on a closing screen.
     */
    private void delayStartDecode() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mManager.startDecode();
                }
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when CompareActivity is left with back; delNum then reads as 0, neither
        // branch runs, and both numbers stay.
        if (requestCode == REQUEST_COMPARE && mPhones.size() > 1) {
            int delNum = data == null ? 0 : data.getIntExtra("delNum", 0);
            String delName = data == null ? null : data.getStringExtra("delName");
            if (delNum == 1 && "old".equals(delName)) {
                // 保留新号码，删除上一个：最新号码的编号随之减1
                mNumAdapter.delSamePhone(1);
                // After index 1 is removed, the kept entry sits at index 0, and the next number
                // becomes its number plus one. For example, a kept 42 gives 43, and a kept 9999
                // gives 1.
                String notwo = mPhones.get(0).getNotwo();
                if (!TextUtils.isEmpty(notwo)) {
                    setNextNum("9999".equals(notwo) ? "1" : (Integer.parseInt(notwo) + 1) + "");
                }
            } else if (delNum == 1 && "new".equals(delName)) {
                delNewest();
            }
            mTvCount.setText(mPhones.size() + "");
        }
        // Decoding restarts after every return from CompareActivity, even when fewer than two
        // entries remain.
        if (requestCode == REQUEST_COMPARE) {
            delayStartDecode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_captureitem_del:
                // The strip shows only the newest number.
                if (!mPhones.isEmpty() && mPhones.get(0) == v.getTag()) {
                    // Reached only when the tapped row's tag is the very object at index 0, so a
                    // stale row cannot delete a different entry.
                    delNewest();
                    mTvCount.setText(mPhones.size() + "");
                }
                break;
            case R.id.btn_preview_finish:
                finish();
                break;
            default:
                break;
        }
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onDestroy() {
        // Queued restarts are dropped before the manager is stopped and released, so none of them
        // runs against a released manager.
        mHandler.removeCallbacksAndMessages(null);
        mManager.stopDecode();
        mManager.release();
        super.onDestroy();
    }
}
