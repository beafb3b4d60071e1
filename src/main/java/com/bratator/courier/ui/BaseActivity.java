/*
 * Base screen that finishes on a rightward swipe and gives subclasses back and login-check
 * helpers.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.bratator.courier.engine.UserAccountUtil;

public class BaseActivity extends Activity {
    private float startX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 向右滑动返回
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here. DOWN records x, and any later MOVE
        // more than 100 px to its right finishes the activity, e.g. down at 40 and a move to 150
        // gives 110.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // 从左-->右滑动超过100时返回
                if (event.getX() - startX > 100) {
                    finish();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 返回键
     *
     * @param view
     */
    public void goBack(View view) {
        finish();
    }

    /**
     * Returns false and opens LoginActivity when UserAccountUtil reports no login; the current
     * screen stays open, so callers decide whether to stop.
     */
    protected boolean checkLogin() {
        boolean hasLogin = true;
        UserAccountUtil userAccountUtil = new UserAccountUtil(this);
        if (!userAccountUtil.hasLogin()) {
            hasLogin = false;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        return hasLogin;
    }

}
