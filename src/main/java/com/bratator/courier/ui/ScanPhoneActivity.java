/*
 * Opens the camera and repeats decode attempts with the two tel decoders until one yields a valid
 * number, then returns that number and finishes. Results and retries both run on the main-thread
 * handler, so setResult and finish happen on the UI thread. With no match the screen keeps
 * scanning, and leaving it sets no result, so the caller receives RESULT_CANCELED.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bratator.courier.R;
import com.bratator.courier.util.CommonUtil;
import com.ixvoro.android.zview.camera.ZCameraView;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.telcut.TelCutDecoder;
import com.ixvoro.android.zview.decoder.telfinder.TelFinderDecoder;
import com.ixvoro.android.zview.manager.ZManager;

/**
 * Scans one mobile number for the dial pad (FragmentCallPane, request code 100). Frames go through
 * the same tel decoders as the label scan; the first valid number is returned as extra "result".
 */
public class ScanPhoneActivity extends AppCompatActivity {

    private ZCameraView mCameraView;
    private final ZManager mManager = new ZManager(ZManager.MODE_TEL);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_phone);
        mCameraView = (ZCameraView) findViewById(R.id.cv_scan_phone);

        mManager.addTelDecoder(TelFinderDecoder.createDefault(this));
        mManager.addTelDecoder(TelCutDecoder.create(this));
        mManager.bindCameraView(mCameraView);
        mManager.setOnDecodeListener(new ZManager.OnDecodeListener() {
            @Override
            public void onDecodeResult(ZManager.Result result) {
                DecodeResult telResult = result.getTelResult();
                String phone = telResult == null ? null : telResult.getContent();
                // A null result, a failed decode, or text that CommonUtil.isTel rejects all lead
                // to another attempt 500 ms later.
                if (telResult != null && telResult.isDecoded() && CommonUtil.isTel(phone)) {
                    Intent intent = new Intent();
                    intent.putExtra("result", phone);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // 继续扫描
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the restart once finish has begun, for example after a match.
                            if (!isFinishing()) {
                                mManager.startDecode();
                            }
                        }
                    }, 500);
                }
            }
        }, mHandler);
        mCameraView.openCamera(this);
        mManager.startDecode();
    }

    @Override
    protected void onDestroy() {
        // Queued retries are removed before the manager is stopped and released, so no retry
        // touches it afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mManager.stopDecode();
        mManager.release();
        super.onDestroy();
    }
}
