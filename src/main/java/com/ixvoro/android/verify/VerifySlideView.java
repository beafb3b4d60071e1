/*
 * Shows a slide-puzzle captcha: a cut-out piece laid over a background image moves sideways as the
 * user drags a seek bar, and the position of the piece's centre is submitted when the drag ends.
 * Loading has two stages. loadVerifyBitmap needs the instanceId inherited from VerifyDialog, so
 * when there is none it calls getInstanceId, whose success calls loadVerifyBitmap again. When the
 * image arrives, the piece's view width is scaled by the ratio between the background's display
 * width and its bitmap width. The piece's offset is always derived from progress as a percentage
 * of that display width. firstVerify counts failures against the limit from verifyConfig and
 * animates the piece back, loading a new puzzle unless the limit is reached.
 */
package com.ixvoro.android.verify;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.ixvoro.android.kit.tool.http.Http;

/**
 * <p/>
 * 类说明：滑动验证码
 *
 */
public class VerifySlideView extends VerifyDialog {

    /**
     * These views are looked up once in onViewCreated and shared by every callback below.
     */
    private ImageView verifyIv;
    private TextView statusTv;
    private SeekBar seekBar;
    private FrameLayout progressFl;
    /**
     * 抠图
     */
    private ImageView ivCropImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verify_slide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The failure counter is cleared each time the view is built, so the limit counts attempts
        // within one built view.
        errorTimes = 0;

        verifyIv = view.findViewById(R.id.verifyIv);
        statusTv = view.findViewById(R.id.statusTv);
        seekBar = view.findViewById(R.id.verifySb);
        ivCropImage = (ImageView) findViewById(R.id.ivCropImage);
        TextView refreshBtn = view.findViewById(R.id.refreshBtn);
        progressFl = view.findViewById(R.id.progressFl);

        // Refresh goes through the same instance check as the first load.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新加载图片
                loadVerifyBitmap();
            }
        });

        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset is progress percent of the background width, capped so the piece's
                // right edge never passes the background's. With a 300 px background and a 60 px
                // piece, progress 50 gives 150, and progress 90 gives 270, which is capped to 240.
                ivCropImage.setTranslationX(Math.min(verifyIv.getWidth() / 100f * progress, verifyIv.getWidth() - ivCropImage.getWidth()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // firstVerify derives the submitted value from the piece's current translation
                // rather than from this progress.
                firstVerify(seekBar.getProgress());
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
        // Both images show the placeholder and the piece returns to the left edge, so no earlier
        // puzzle stays visible while the new one loads.
        ivCropImage.setImageResource(verifyConfig.getPlaceholder());
        ivCropImage.setTranslationX(0f);
        progressFl.setVisibility(View.VISIBLE);

        seekBar.setProgress(0);
        seekBar.setEnabled(false);

        verifyHttp.getVerifyImage(instanceId)
                .enqueue()
                .observe(VerifySlideView.this, new Observer<Http<BaseResponse<Object>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<Object>> http) {
                        BaseResponse<Object> result = http.getResult();
                        // The overlay is hidden and the slider enabled on every reply, failures
                        // included.
                        progressFl.setVisibility(View.GONE);
                        seekBar.setEnabled(true);

                        if (result != null && result.data instanceof SlideImage) {
                            log("获取图片成功");
                            SlideImage slideImage = (SlideImage) result.data;
                            verifyIv.setImageBitmap(slideImage.imageBitmap);

                            // The background is shown at verifyIv's current width, so the piece is
                            // scaled by the same ratio. A 300 px view over a 600 px bitmap gives
                            // 0.5, so a 100 px crop bitmap gets a 50 px wide view. Only the width
                            // is changed here.
                            float scaleWidth = 1f * verifyIv.getWidth() / slideImage.imageBitmap.getWidth();
                            ViewGroup.LayoutParams layoutParams = ivCropImage.getLayoutParams();
                            layoutParams.width = (int) (slideImage.cropImageBitmap.getWidth() * scaleWidth);
                            ivCropImage.setLayoutParams(layoutParams);
                            ivCropImage.setImageBitmap(slideImage.cropImageBitmap);
                        } else if (result == null || !result.success
                                || TextUtils.equals("5001", result.code)
                                || TextUtils.equals("5008", result.code)) { // 实例超时,重新获取实例
                            // A null result, a missing success flag or either listed code leads to
                            // a fresh instance. Other non-SlideImage replies match neither branch
                            // and leave the placeholders showing.
                            log("实例超时,重新获取实例");
                            getInstanceId();
                        }
                    }
                });
    }

    /**
     * 提交验证
     *
     * @param percent 移动到百分比
     */
    private void firstVerify(final int percent) {
        // 抠图中心点所在位置的百分比
        String value = String.valueOf(1d * (ivCropImage.getTranslationX() + ivCropImage.getWidth() / 2d) / (double) verifyIv.getWidth() * 100);
        // The value is the piece's centre as a percentage of the background width. With
        // translation 240, piece 60 and background 300, this gives (240 + 30) / 300 × 100, sent as
        // "90.0".
        verifyHttp.firstVerify(instanceId, value)
                .enqueue()
                .observe(this, new Observer<Http<BaseResponse<FirstVerifyRes>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<FirstVerifyRes>> http) {
                        BaseResponse<FirstVerifyRes> result = http.getResult();

                        // Success needs both the flag and non-null data, because code and validate
                        // are read from data.
                        if (result != null && result.success && result.data != null) {
                            onVerifyCallback(VerifyRes.success(instanceId, result.data.code, result.data.validate));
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
                            // With a limit of 3, the third failure takes the limit branch.
                            errorTimes++;

                            if (errorTimes >= verifyConfig.getVerifyErrorTimes()) {
                                // The piece slides back without a reload and the slider stays
                                // disabled. A refresh enables it again when the new image arrives.
                                reset(false);
                                seekBar.setEnabled(false);
                                onVerifyCallback(VerifyRes.limit());
                                log("超过最大次数");
                            } else {
                                onVerifyCallback(VerifyRes.failure(result));
                                log("拼图验证失败");
                                // 重置滑动状态，并再次加载图片
                                reset(true);

                                statusTv.setVisibility(View.VISIBLE);
                                statusTv.setText(R.string.verify_failed_retry);
                                // The hint is hidden one second later, and only while isActive()
                                // returns true.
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

    /**
     * 归位
     *
     * @param loadBitmap 归位后，是否加载图片
     */
    private void reset(final boolean loadBitmap) {
        // Animates progress from its current value down to 0 over 500 ms, and disables the slider
        // while it runs.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(seekBar.getProgress(), 0);
        valueAnimator.setDuration(500);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                seekBar.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With true, loadVerifyBitmap disables the slider and the next line enables it
                // again. With false, the slider stays disabled from onAnimationStart.
                if (loadBitmap) {
                    loadVerifyBitmap();
                    seekBar.setEnabled(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                seekBar.setProgress(value);
                // Each frame uses the same capped percentage offset as onProgressChanged, so the
                // piece follows the thumb back and reaches translation 0 at progress 0.
                ivCropImage.setTranslationX(Math.min(verifyIv.getWidth() / 100f * value, verifyIv.getWidth() - ivCropImage.getWidth()));
            }
        });
        valueAnimator.start();
    }
}
