/*
 * Dialog for the inference captcha: it gets an instance id if it has none, loads that instance's
 * image, shows its eight tiles in VerifyRecyclerView and sends each drag-swap as a first-verify
 * request. instanceId, errorTimes, verifyHttp and verifyConfig are inherited from VerifyDialog.
 * Control loops between loadVerifyBitmap and getInstanceId until an id exists; a verify failure
 * reloads the image, a success closes the dialog after a delay, and errorTimes stops retries once
 * it reaches the configured limit.
 */
package com.ixvoro.android.verify;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.ixvoro.android.kit.tool.http.Http;
import com.ixvoro.android.kit.view.BestFragment;

public class VerifyInferenceView extends VerifyDialog {
    private VerifyRecyclerView verifyView;
    private TextView statusTv;
    private TextView tvImageText;
    private FrameLayout progressFl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verify_inference, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset on each view creation, so failed attempts are counted per showing of the dialog.
        errorTimes = 0;
        verifyView = findViewById(R.id.verifyIv);
        statusTv = findViewById(R.id.statusTv);
        tvImageText = findViewById(R.id.tvImageText);
        progressFl = findViewById(R.id.progressFl);
        findViewById(R.id.refreshBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVerifyBitmap();
            }
        });
        // First load; the refresh button takes the same path, which asks for a new instance only
        // while instanceId is null.
        loadVerifyBitmap();
    }

    /** 获取实例id */
    private void getInstanceId() {
        // The observer is tied to this fragment's lifecycle; a null result leaves the view as it
        // is.
        verifyHttp.getInstanceId().enqueue().observe(this, new Observer<Http<BaseResponse<InstanceRes>>>() {
            @Override
            public void onChanged(Http<BaseResponse<InstanceRes>> http) {
                BaseResponse<InstanceRes> resp = http.getResult();
                if (resp != null) {
                    progressFl.setVisibility(View.GONE);
                    // The type-change check runs before the success check, and when it reports a
                    // change this dialog does nothing further.
                    if (onVerifyTypeChanged(resp.data)) {
                        //验证类型发生变化时,不继续执行
                        return;
                    }
                    if (resp.success) {
                        log("获取实例成功");
                        // Storing the id before reloading lets loadVerifyBitmap go straight to the
                        // image request instead of back to this method.
                        instanceId = resp.data.instanceId;
                        loadVerifyBitmap();
                    } else {
                        //实例获取失败
                        onVerifyCallback(VerifyRes.init());
                        log("获取实例失败");
                    }
                }
            }
        });
    }

    /** 获取图片 */
    private void loadVerifyBitmap() {
        // Without an id, fetch one first; a successful getInstanceId calls back into this method.
        if (instanceId == null) {
            getInstanceId();
            return;
        }
        progressFl.setVisibility(View.VISIBLE);
        verifyHttp.getVerifyImage(instanceId).enqueue().observe(this, new Observer<Http<BaseResponse<Object>>>() {
            @Override
            public void onChanged(Http<BaseResponse<Object>> http) {
                BaseResponse<Object> resp = http.getResult();
                progressFl.setVisibility(View.GONE);
                // parseResponse only puts an InferenceImage in data for the inference type when
                // tiles were cut.
                if (resp != null && resp.data instanceof InferenceImage) {
                    log("获取图片成功");
                    InferenceImage inferenceImage = (InferenceImage) resp.data;
                    verifyView.setInferenceImage(inferenceImage);
                    // Replaced on each load; the wait-for-task guard drops swaps while a verify
                    // request is in flight, so at most one runs at a time, and the two position
                    // codes go out as JSON such as ["00","13"].
                    verifyView.setViewCallback(new BestFragment.ViewCallback<String[]>() {
                        @Override
                        public void onViewCallback(String[] results) {
                            if (!isWaitForTask())
                                firstVerify(kit().json().toJson(results));
                        }
                    });
                    tvImageText.setText(getString(R.string.verify_dialog_inference_image_tip));
                } else if (resp == null || !resp.success || TextUtils.equals("5001", resp.code) || TextUtils.equals("5008", resp.code)) {
                    //图片获取失败
                    log("实例超时,重新获取实例");
                    // Reached when the response is null, unsuccessful, or carries code 5001 or
                    // 5008; the old instanceId is kept until the new instance succeeds.
                    getInstanceId();
                }
            }
        });
    }

    private void firstVerify(String results) {
        // Set before enqueueing and cleared first in the callback, so swaps made while waiting are
        // ignored.
        setWaitForTask(true);
        verifyHttp.firstVerify(instanceId, results).enqueue().observe(this, new Observer<Http<BaseResponse<FirstVerifyRes>>>() {
            @Override
            public void onChanged(Http<BaseResponse<FirstVerifyRes>> http) {
                setWaitForTask(false);
                BaseResponse<FirstVerifyRes> result = http.getResult();
                if (result != null && result.success && result.data != null) {
                    onVerifyCallback(VerifyRes.success(instanceId, result.data.code, result.data.validate));
                    toast(getString(R.string.verify_success));
                    // finish runs 500 ms later, after the success callback and the toast have been
                    // issued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                } else {
                    // With a limit of 3, the first two failures report failure and load a fresh
                    // image; the third reports the limit and loads nothing.
                    errorTimes++;
                    if (errorTimes >= verifyConfig.getVerifyErrorTimes()) { //超过最大次数
                        onVerifyCallback(VerifyRes.limit());
                        log("超过最大次数");
                    } else {
                        onVerifyCallback(VerifyRes.failure(result));
                        log("推理验证失败");
                        //重新获取图片
                        loadVerifyBitmap();
                        //提示信息
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.verify_failed_retry);
                        // The retry hint is hidden after one second, and only if the fragment is
                        // still active by then.
                        statusTv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive()) {
                                    statusTv.setVisibility(View.GONE);
                                }
                            }
                        }, 1000);
                    }
                }
            }
        });
    }
}
