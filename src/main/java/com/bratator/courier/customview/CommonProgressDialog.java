package com.bratator.courier.customview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The download dialog of the app update (horizontal bar; sizes in bytes).
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
        setProgressNumberFormat("%1d / %2d");
    }
}
