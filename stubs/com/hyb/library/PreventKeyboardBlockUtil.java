/*
 * Stand-in for PreventKeyboardBlockUtil (com.hyb.library, not served by any registry): while
 * registered it watches the activity's visible frame and, when the soft keyboard covers the given
 * view, moves the content up so the view stays above the keyboard; it moves it back when the
 * keyboard goes or on unRegister.
 */
package com.hyb.library;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.WeakHashMap;

public class PreventKeyboardBlockUtil {

    private static final WeakHashMap<Activity, PreventKeyboardBlockUtil> INSTANCES = new WeakHashMap<>();

    private final Activity activity;
    private View btnView;
    private View content;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    private PreventKeyboardBlockUtil(Activity activity) {
        this.activity = activity;
    }

    public static synchronized PreventKeyboardBlockUtil getInstance(Activity activity) {
        PreventKeyboardBlockUtil util = INSTANCES.get(activity);
        if (util == null) {
            util = new PreventKeyboardBlockUtil(activity);
            INSTANCES.put(activity, util);
        }
        return util;
    }

    public PreventKeyboardBlockUtil setBtnView(View view) {
        this.btnView = view;
        return this;
    }

    public void register() {
        if (listener != null) return;
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        content = root.getChildCount() > 0 ? root.getChildAt(0) : root;
        final View decor = activity.getWindow().getDecorView();
        listener = () -> {
            if (btnView == null || content == null) return;
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            int screen = decor.getRootView().getHeight();
            int keyboard = screen - visible.bottom;
            if (keyboard <= screen / 5) {
                content.setTranslationY(0);
                return;
            }
            int[] loc = new int[2];
            btnView.getLocationInWindow(loc);
            int bottom = loc[1] + btnView.getHeight() - (int) content.getTranslationY();
            int cover = bottom - visible.bottom;
            content.setTranslationY(cover > 0 ? -cover : 0);
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void unRegister() {
        if (listener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            listener = null;
        }
        if (content != null) content.setTranslationY(0);
    }
}
