/*
 * Shows one focusable popup centred on the screen and dims the activity to half opacity, restoring
 * full opacity when the popup closes; mPops tracks the latest popup so dismiss() can close it.
 */
package com.bratator.courier.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindowFactory {     
    private static PopupWindow mPops;     
         
    /**
     * Calling show again replaces mPops without closing the earlier popup.
     */
    public static void show(final Activity activity, View view) {     
        mPops = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);     
        mPops.setBackgroundDrawable(new ColorDrawable());     
        mPops.showAtLocation(view, Gravity.CENTER, 0, 0); 
        WindowManager.LayoutParams param = activity.getWindow().getAttributes(); 
        param.alpha = 0.5f; 
        activity.getWindow().setAttributes(param); 
        // Captured so the listener clears mPops only while it still refers to this popup, not to a
        // newer one shown later.
        final PopupWindow pops = mPops;
        mPops.setOnDismissListener(new PopupWindow.OnDismissListener() { 
            public void onDismiss() { 
                WindowManager.LayoutParams param = activity.getWindow().getAttributes(); 
                param.alpha = 1.0f; 
                activity.getWindow().setAttributes(param); 
                if (mPops == pops) {
                    mPops = null;
                }
            } 
        }); 
    }     
    /**
     * Does nothing when no popup is tracked or the tracked one has already closed.
     */
    public static void dismiss() {     
        if(mPops!=null&&mPops.isShowing()){     
            mPops.dismiss();     
            mPops = null;
        }     
    }     
}
