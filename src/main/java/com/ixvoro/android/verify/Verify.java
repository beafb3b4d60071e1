/*
 * Entry point that shows a verification dialog and returns its result as LiveData. show picks the
 * dialog class from the config's verify type and finishes any dialog of that class already in the
 * FragmentManager. It then passes the config and a callback to the new dialog and displays it.
 */
package com.ixvoro.android.verify;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ixvoro.android.kit.view.BestFragment;

import java.security.InvalidParameterException;

public class Verify {

    /**
     * The returned LiveData gets a value only when the dialog calls back, and an unknown verify
     * type shows nothing. postValue lets the callback run on any thread. If several results are
     * posted before the main thread runs, observers see only the last one.
     */
    public static LiveData<VerifyRes> show(FragmentManager fm, VerifyConfig verifyConfig) {
        MutableLiveData<VerifyRes> result = new MutableLiveData<>();

        // Checked before any UI work: a null or empty app key, including the default, throws
        // InvalidParameterException.
        if (TextUtils.isEmpty(verifyConfig.getAppKey())) {
            throw new InvalidParameterException("The app key can'n be null");
        }

        VerifyDialog verifyDialog = null;
        if (VerifyConfig.VERIFY_TYPE.ROTATE.equals(verifyConfig.getVerifyType())) {
            // Looks up an existing dialog by the class's canonical name and finishes it before a
            // new one of the same kind is created.
            VerifyDialog rotateView = (VerifyDialog) fm.findFragmentByTag(VerifyRotateView.class.getCanonicalName());
            if (rotateView != null) {
                rotateView.finish();
            }
            verifyDialog = new VerifyRotateView();
        } else if (VerifyConfig.VERIFY_TYPE.SLIDE.equals(verifyConfig.getVerifyType())) {
            VerifyDialog slideView = (VerifyDialog) fm.findFragmentByTag(VerifySlideView.class.getCanonicalName());
            if (slideView != null) {
                slideView.finish();
            }
            verifyDialog = new VerifySlideView();
        } else if (VerifyConfig.VERIFY_TYPE.TEXT_SEL.equals(verifyConfig.getVerifyType())) {
            VerifyDialog textView = (VerifyDialog) fm.findFragmentByTag(VerifyTextView.class.getCanonicalName());
            if (textView != null) {
                textView.finish();
            }
            verifyDialog = new VerifyTextView();
        } else if (VerifyConfig.VERIFY_TYPE.INFERENCE.equals(verifyConfig.getVerifyType())) {
            VerifyDialog inferenceView = (VerifyDialog) fm.findFragmentByTag(VerifyInferenceView.class.getCanonicalName());
            if (inferenceView != null) {
                inferenceView.finish();
            }
            verifyDialog = new VerifyInferenceView();
        }

        if (verifyDialog != null) {
            // The config object is shared, not copied: a dialog that switches type writes the new
            // type back into the caller's VerifyConfig.
            verifyDialog.verifyConfig = verifyConfig;
            verifyDialog.setVerifyCallback(new BestFragment.ViewCallback<VerifyRes>() {
                @Override
                public void onViewCallback(VerifyRes data) {
                    result.postValue(data);
                }
            });
            verifyDialog.showAsDialog(fm);
        }
        return result;
    }
}
