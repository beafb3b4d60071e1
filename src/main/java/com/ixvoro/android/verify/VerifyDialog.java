/*
 * Base dialog fragment for the four verification views. It holds the shared config, result
 * callback, instance id, HTTP client and failure count. Verify.show or changeVerifyDialog sets
 * verifyConfig and verifyCallback before showing the dialog, and onCreate then builds the
 * VerifyHttp client. When the server reports another type, changeVerifyDialog opens the matching
 * subclass with the same config and callback and closes this one.
 */
package com.ixvoro.android.verify;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixvoro.android.kit.view.BestFragment;

public class VerifyDialog extends BestFragment {

    /**
     * These package fields are set directly by the creator, not through fragment arguments, so
     * they are null when the system recreates the fragment.
     */
    VerifyConfig verifyConfig; //配置参数
    ViewCallback<VerifyRes> verifyCallback; //验证回调
    String instanceId; //实例化 id
    VerifyHttp verifyHttp; //网络访问
    /**
     * Not carried over by changeVerifyDialog, so a switched dialog counts failures from 0.
     */
    int errorTimes = 0; //验证出错次数
    void setVerifyCallback(ViewCallback<VerifyRes> verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    void onVerifyCallback(VerifyRes data) {
        if (verifyCallback != null) {
            verifyCallback.onViewCallback(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers a fragment recreated by the system, where the fields above were never set: the
        // dialog closes instead of running without them.
        if (verifyConfig == null || verifyCallback == null) {
            finish();
            return;
        }

        kit().logger().setLoggable(verifyConfig.isLoggable());
        verifyHttp = new VerifyHttp(verifyConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            //只有在展示在弹框的时候才生效
            getDialog().setCanceledOnTouchOutside(false);
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 90% of the screen width, truncated to an int: 1080 pixels gives 972.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
    boolean onVerifyTypeChanged(InstanceRes data) {
        // Returns true when a dialog of another type was opened and this one finished. Returns
        // false for bad data, an unknown type, or the same type as this dialog.
        return changeVerifyDialog(data) != null;
    }
    private VerifyDialog changeVerifyDialog(InstanceRes data) {

        VerifyDialog verifyDialog = null;
        if (kit().isNull(data) || kit().isEmpty(data.type) || kit().isEmpty(data.instanceId)) {
            log("服务异常，返回数据错误");
        } else if (VerifyConfig.VERIFY_TYPE.ROTATE.equals(data.type)) { //旋转
            if (VerifyRotateView.class != this.getClass()) {
                verifyDialog = new VerifyRotateView();
            }
        } else if (VerifyConfig.VERIFY_TYPE.SLIDE.equals(data.type)) { //拼图
            if (VerifySlideView.class != this.getClass()) {
                verifyDialog = new VerifySlideView();
            }
        } else if (VerifyConfig.VERIFY_TYPE.TEXT_SEL.equals(data.type)) { //语序点选
            if (VerifyTextView.class != this.getClass()) {
                verifyDialog = new VerifyTextView();
            }
        } else if (VerifyConfig.VERIFY_TYPE.INFERENCE.equals(data.type)) { //智能推理
            if (VerifyInferenceView.class != this.getClass()) {
                verifyDialog = new VerifyInferenceView();
            }
        }

        // The shared config's type is updated to match the dialog now showing, and the new dialog
        // is shown before this one is finished.
        if (verifyDialog != null) {
            verifyConfig.setVerifyType(data.type);
            verifyDialog.instanceId = data.instanceId;
            verifyDialog.verifyConfig = this.verifyConfig;
            verifyDialog.verifyCallback = this.verifyCallback;
            verifyDialog.showAsDialog(this.getFragmentManager());
            finish();
        }
        return verifyDialog;

    }
}
