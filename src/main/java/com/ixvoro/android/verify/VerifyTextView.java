/*
 * Shows a click-the-text captcha: an image is shown with a tip listing the words to pick, and the
 * points held by the custom image view are sent as JSON for checking. As in the other dialogs,
 * loadVerifyBitmap needs the instanceId inherited from VerifyDialog and otherwise calls
 * getInstanceId, whose success loads again. Before each load the image view is reset. When the
 * image arrives it is told how many points to expect, and each click on it submits its current
 * points. Failures are counted against the limit from verifyConfig, and a new image is loaded
 * while below that limit.
 */
package com.ixvoro.android.verify;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.ixvoro.android.kit.tool.http.Http;

/**
 * 文字验证码
 */
public class VerifyTextView extends VerifyDialog {

    /**
     * The custom image view supplies the points that firstVerify submits.
     */
    private VerifyImageView verifyIv;
    private TextView statusTv;
    private TextView tvImageText;
    private FrameLayout progressFl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verify_text, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The failure counter is cleared each time the view is built.
        errorTimes = 0;

        verifyIv = (VerifyImageView) findViewById(R.id.verifyIv);
        statusTv = (TextView) findViewById(R.id.statusTv);
        tvImageText = (TextView) findViewById(R.id.tvImageText);
        progressFl = (FrameLayout) findViewById(R.id.progressFl);

        // Refresh goes through the same instance check as the first load.
        findViewById(R.id.refreshBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新加载图片
                loadVerifyBitmap();
            }
        });

        loadVerifyBitmap();
    }

    /**
     * 获取实例ID
     */
    private void getInstanceId() {
        // A null result is ignored entirely. onVerifyTypeChanged can end the handler before any id
        // is stored, and a failed request reports VerifyRes.init() without retrying.
        verifyHttp.getInstanceId()
                .enqueue()
                .observe(this, new Observer<Http<BaseResponse<InstanceRes>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<InstanceRes>> http) {
                        BaseResponse<InstanceRes> result = http.getResult();
                        if (result != null) {

                            progressFl.setVisibility(View.GONE);

                            // 判断验证类型是否发生变化
                            if (onVerifyTypeChanged(result.data)) {
                                return;
                            }

                            if (result.success) {
                                log("获取实例成功");
                                // The id must be stored before reloading, or loadVerifyBitmap
                                // would come straight back here.
                                instanceId = result.data.instanceId;
                                // 获取实例成功后加载验证码图片
                                loadVerifyBitmap();
                            } else {
                                onVerifyCallback(VerifyRes.init());
                                log("获取实例失败");
                            }
                        }
                    }
                });
    }

    /**
     * 加载验证码图片
     */
    private void loadVerifyBitmap() {
        // With no instance id the load is handed to getInstanceId, which calls this method again
        // once the id is stored.
        if (instanceId == null) {
            getInstanceId();
            return;
        }

        // 重置状态
        verifyIv.setImageResource(verifyConfig.getPlaceholder());
        // There is no slider here, so only the image view and the overlay are reset before the
        // request.
        verifyIv.reset();
        progressFl.setVisibility(View.VISIBLE);

        verifyHttp.getVerifyImage(instanceId)
                .enqueue()
                .observe(VerifyTextView.this, new Observer<Http<BaseResponse<Object>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<Object>> http) {
                        BaseResponse<Object> result = http.getResult();
                        progressFl.setVisibility(View.GONE);

                        if (result != null && result.data instanceof TextImage) {
                            log("获取图片成功");
                            TextImage textImage = (TextImage) result.data;
                            verifyIv.setImageBitmap(textImage.imageBitmap);
                            // When textList is null, the tip, the expected point count and the
                            // click listener are all left unset for this image.
                            if (textImage.textList != null) {
                                verifyIv.setPointSize(textImage.textList.size());
                                tvImageText.setText(getString(R.string.verify_dialog_text_image_tip) + " " + textImage.textList.toString());
                                // Each load replaces the previous listener, and every click on the
                                // image submits whatever points verifyIv holds at that moment.
                                verifyIv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        firstVerify();
                                    }
                                });
                            }
                        } else if (result == null || !result.success
                                || TextUtils.equals("5001", result.code)
                                || TextUtils.equals("5008", result.code)) { // 实例超时,重新获取实例
                            // A null result, a missing success flag or either listed code leads to
                            // a fresh instance. Other non-TextImage replies change nothing but the
                            // overlay.
                            log("实例超时,重新获取实例");
                            getInstanceId();
                        }
                    }
                });
    }

    /**
     * 提交点选的坐标进行验证
     */
    private void firstVerify() {
        // The points are serialized to JSON with the kit's json helper and sent as the check
        // value.
        String value = kit().json().toJson(verifyIv.getPoints());
        verifyHttp.firstVerify(instanceId, value)
                .enqueue()
                .observe(this, new Observer<Http<BaseResponse<FirstVerifyRes>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<FirstVerifyRes>> http) {
                        BaseResponse<FirstVerifyRes> result = http.getResult();

                        // Success needs both the flag and non-null data, because code and validate
                        // are read from data.
                        if (result != null && result.success && result.data != null) {
                            // The result is built as a success with an empty message, then filled
                            // with the instance id, code and validate.
                            VerifyRes res = new VerifyRes(true, "");
                            res.instanceId = instanceId;
                            res.code = result.data.code;
                            res.validate = result.data.validate;
                            onVerifyCallback(res);
                            toast(getString(R.string.verify_success));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs half a second after the success toast, through
                                    // runOnUiThread's delay.
                                    finish();
                                }
                            }, 500);
                        }
                        // 当错误次数达到最大次数时，提示用户
                        else {
                            // Any other outcome, a null result included, counts as one failure.
                            errorTimes++;

                            if (errorTimes >= verifyConfig.getVerifyErrorTimes()) {
                                // At the limit the callback is told and the view is reset with no
                                // reload. The click listener from the last load stays set.
                                onVerifyCallback(VerifyRes.limit());
                                verifyIv.reset();
                                log("超过最大次数");
                            } else {
                                onVerifyCallback(VerifyRes.failure(result));
                                log("点选验证失败");
                                // 再次加载图片
                                loadVerifyBitmap();

                                // Below the limit a new image has already been requested above,
                                // and this hint shows alongside it.
                                statusTv.setVisibility(View.VISIBLE);
                                statusTv.setText(R.string.verify_failed_retry);
                                statusTv.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The hint is hidden one second later, and only while
                                        // isActive() returns true.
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
