/*
 * Shows a rotation captcha: the user drags a seek bar to turn a round image, and the angle is
 * submitted when the drag ends. Loading has two stages. loadVerifyBitmap needs the instanceId
 * inherited from VerifyDialog, so when there is none it calls getInstanceId, whose success stores
 * the id and calls loadVerifyBitmap again to fetch the image. firstVerify posts the angle and
 * counts each failure in errorTimes against the limit from verifyConfig. Below the limit
 * reset(true) animates the image back and loads a new one; at the limit reset(false) animates back
 * and leaves the slider locked. Each server reply is handled by an Observer registered with this
 * dialog as lifecycle owner, and those callbacks write straight to the shared views.
 */
package com.ixvoro.android.verify;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.lifecycle.Observer;

import com.ixvoro.android.kit.tool.http.Http;

/**
 * <p/>
 * 类说明：旋转的验证码
 *
 */
public class VerifyRotateView extends VerifyDialog {

    /**
     * These views are looked up once in onViewCreated, stay null until then, and are shared by
     * every callback below.
     */
    private ImageView verifyIv;
    private TextView statusTv;
    private SeekBar seekBar;
    private FrameLayout progressFl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verify_rotate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The failure counter is cleared each time the view is built, so the limit from
        // verifyConfig counts attempts within one built view.
        errorTimes = 0;

        verifyIv = view.findViewById(R.id.verifyIv);
        statusTv = view.findViewById(R.id.statusTv);
        seekBar = view.findViewById(R.id.verifySb);
        TextView refreshBtn = view.findViewById(R.id.refreshBtn);
        progressFl = view.findViewById(R.id.progressFl);

        // The refresh button goes through the same instance check as the first load, so it also
        // works before any instance exists.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新加载图片
                loadVerifyBitmap();
            }
        });

        // 第一次进入来的时候，先不允许滑动
        seekBar.setEnabled(false);
        // Progress is applied one to one as degrees of View rotation, which turns clockwise for
        // positive values.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                verifyIv.setRotation(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Submission happens only when the finger lifts, not on each progress change, so
                // one drag sends one request.
                firstVerify(seekBar.getProgress());
            }
        });

        loadVerifyBitmap();
    }

    /**
     * 获取实例ID
     */
    private void getInstanceId() {
        // A null result is ignored entirely, so the overlay and slider stay as they were.
        // onVerifyTypeChanged is checked before the success flag and can end the handler, in which
        // case no id is stored. A failed request reports VerifyRes.init() and is not retried.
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
                                // The id must be stored before the next call, or loadVerifyBitmap
                                // would find it null and come straight back here.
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

        // With no instance id no image can be requested, so the load is handed to getInstanceId,
        // which calls this method again once the id is stored.
        if (instanceId == null) {
            getInstanceId();
            return;
        }

        // 重置状态
        verifyIv.setImageResource(verifyConfig.getPlaceholder());
        // Rotation and progress go back to zero so the new image starts upright and the next drag
        // starts at 0, and the slider stays disabled until the reply arrives.
        verifyIv.setRotation(0f);
        progressFl.setVisibility(View.VISIBLE);

        seekBar.setProgress(0);
        seekBar.setEnabled(false);

        verifyHttp.getVerifyImage(instanceId)
                .enqueue()
                .observe(VerifyRotateView.this, new Observer<Http<BaseResponse<Object>>>() {
                    @Override
                    public void onChanged(Http<BaseResponse<Object>> http) {
                        BaseResponse<Object> result = http.getResult();
                        // The overlay is hidden and the slider enabled on every reply, failures
                        // included, before the result is inspected.
                        progressFl.setVisibility(View.GONE);
                        seekBar.setEnabled(true);

                        if (result != null && result.data instanceof Bitmap) {
                            log("获取图片成功");
                            Bitmap bitmap = (Bitmap) result.data;
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            // The radius equals the longer side of the bitmap, which is at least
                            // half of each side, so the corners meet and a square bitmap is drawn
                            // as a circle.
                            roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()));
                            verifyIv.setImageDrawable(roundedBitmapDrawable);
                        } else if (result == null || !result.success
                                || TextUtils.equals("5001", result.code)
                                || TextUtils.equals("5008", result.code)) { // 实例超时,重新获取实例
                            // A null result, a missing success flag or either listed code leads to
                            // a fresh instance, whose success loads a new image. A successful
                            // reply whose data is not a Bitmap and whose code is not listed
                            // matches neither branch and leaves the placeholder showing.
                            log("实例超时,重新获取实例");
                            getInstanceId();
                        }
                    }
                });
    }

    /**
     * 提交验证
     *
     * @param progress 旋转角度
     */
    private void firstVerify(final int progress) {
        // 由于是反向旋转, 需要用360相减后的值作为检测值
        verifyHttp.firstVerify(instanceId, String.valueOf(360 - progress))
                .enqueue()
                .observe(this, new Observer<Http<BaseResponse<FirstVerifyRes>>>() {
                    // The angle was sent as 360 minus progress, so a drag to 90 submits "270" and
                    // a slider left at 0 submits "360".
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
                                    // finish runs through runOnUiThread with a 500 ms delay, so
                                    // the dialog stays open for half a second after the success
                                    // toast.
                                    finish();
                                }
                            }, 500);
                        }
                        // 当错误次数达到最大次数时，提示用户
                        else {
                            // Any other outcome, a null result included, counts as one failed
                            // attempt. With a limit of 3, the first two failures load a new image
                            // and the third takes the limit branch.
                            errorTimes++;

                            if (errorTimes >= verifyConfig.getVerifyErrorTimes()) {
                                // The slider animates back to zero without a reload and is left
                                // disabled. The refresh button stays active, and a reload through
                                // it enables the slider again when its reply arrives.
                                reset(false);
                                seekBar.setEnabled(false);
                                onVerifyCallback(VerifyRes.limit());
                                log("超过最大次数");
                            } else {
                                onVerifyCallback(VerifyRes.failure(result));
                                log("角度验证失败");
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
        // Animates from the current progress down to 0 over 500 ms, for example from 270 to 0, and
        // moves the slider and the image rotation on each frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(seekBar.getProgress(), 0);
        valueAnimator.setDuration(500);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Disabling the slider at the start stops the user dragging while the animation
                // writes progress.
                seekBar.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With loadBitmap false the end does nothing, so the slider stays disabled from
                // onAnimationStart. With true, loadVerifyBitmap disables the slider and the next
                // line enables it again.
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
                // setProgress also fires onProgressChanged, which sets the same rotation.
                seekBar.setProgress(value);
                verifyIv.setRotation(value);
            }
        });
        valueAnimator.start();
    }

}
