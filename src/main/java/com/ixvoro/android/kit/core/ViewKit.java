/*
 * Collects stateless view, window, text and WebView helpers that act only on the objects passed
 * in, so calls need no order and one instance can serve the whole app. Helpers inherited from
 * BestKit supply the glue: requireContext hands back the context to use, null and empty checks
 * guard inputs, runSafely wraps risky view calls, log records caught failures, and phone(),
 * image() and executor() give version checks, drawable loading and a main-thread handler. The
 * permission helper and verifyPermissions form a pair: one checks and requests, the other reads
 * the grant results delivered later to onRequestPermissionsResult.
 */
package com.ixvoro.android.kit.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoro.android.kit.R;
import com.ixvoro.android.kit.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * <h3>相关类</h3>
 * {@link LoadingView}
 */
@SuppressWarnings("unused")
public class ViewKit extends BestKit {

    /**
     * Package-private, so only code in com.ixvoro.android.kit.core can create instances.
     */
    ViewKit() {
    }

    /**
     * Gives every non-null view in the list the same listener; null entries are skipped, and an
     * empty list does nothing.
     */
    public void setOnClickListener(List<? extends View> views, final View.OnClickListener onClickListener) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Same as setOnClickListener but for long clicks; null entries are skipped.
     */
    public void setOnLongClickListener(List<? extends View> views, final View.OnLongClickListener onLongClickListener) {
        for (View view : views) {
            if (view != null) {
                view.setOnLongClickListener(onLongClickListener);
            }
        }
    }

    /**
     * Value of pixel to density-independent pixels
     */
    public float pxdp(Context context, float pxValue) {
        // Density is read before the sign check, so requireContext runs on every call, even for
        // negative input.
        final float scale = requireContext(context).getResources().getDisplayMetrics().density;
        // Negative values are returned unchanged instead of being scaled.
        if (pxValue < 0) {
            return pxValue;
        }
        // Divides by density and rounds to a whole number, e.g. 45px at density 2.0 gives 22.5,
        // which Math.round turns into 23.
        return Math.round(pxValue / scale);
    }

    /**
     * Value of density-independent pixels to pixel
     */
    public float dppx(Context context, float dpValue) {
        // Mirrors pxdp: density is read first, then negative input passes through unscaled.
        final float scale = requireContext(context).getResources().getDisplayMetrics().density;
        if (dpValue < 0) {
            return dpValue;
        }
        // Multiplies by density and rounds, e.g. 10dp at density 1.5 gives 15.0 and 3dp at 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dpValue * scale);
    }

    /**
     * Value of scaled pixels to pixel
     *
     * @param spValue spValue
     * @return float
     */
    public float sppx(Context context, float spValue) {
        // Unlike dppx there is no rounding and no special case for negatives, so 14sp at
        // scaledDensity 2.0 returns 28.0 and -1 returns -2.0.
        final float fontScale = requireContext(context).getResources().getDisplayMetrics().scaledDensity;
        return spValue * fontScale;
    }

    public int getColor(Context context, @ColorRes int colorId) {
        return ContextCompat.getColor(requireContext(context), colorId);
    }

    public String getString(Context context, @StringRes int stringId) {
        // Resource id 0 is never a valid id, so it yields an empty string without touching
        // resources.
        if (stringId == 0) {
            return "";
        }
        return requireContext(context).getResources().getString(stringId);
    }

    /**
     * Copies the view's trimmed text through phone().copyText and returns true only when something
     * was copied; a null view or text that trims to empty returns false.
     */
    public boolean copyTextView(TextView textView) {
        if (isNull(textView)) return false;
        Context context = textView.getContext();
        String text = textView.getText().toString().trim();
        if (isNotEmpty(text)) {
            phone().copyText(context, text);
            return true;
        }
        return false;
    }

    /**
     * Looks up the input method service on whatever context requireContext returns.
     */
    public InputMethodManager inputMethodManager(Context context) {
        return ((InputMethodManager) requireContext(context).getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    /**
     * 调起软键盘
     */
    public void showSoftKeyboard(final Activity activity) {
        runSafely(new Callable() {
            @Override
            public Object call() {
                // toggleSoftInput flips the keyboard state, so the soft input mode set afterwards
                // is what asks for the keyboard to stay visible on this window.
                inputMethodManager(activity).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // 设置activity的软件盘模式
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return null;
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftKeyboard(Activity activity) {
        // A null activity is ignored; otherwise the window's soft input mode is set so the
        // keyboard stays hidden.
        if (isNotNull(activity)) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * 调起软键盘
     */
    public void showSoftKeyboard(final EditText editText) {
        // Needs both a view and its context, since the delayed task later asks the context for the
        // input method service.
        if (isNull(editText) || isNull(editText.getContext())) return;
        // Posts through the shared handler with a 50 ms delay, so the focus request and show call
        // run after the current pass of work on that handler instead of inside the caller.
        executor().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runSafely(new Callable() {
                    @Override
                    public Object call() {
                        // The view is made focusable and given focus first, because the input
                        // method only shows for the view that holds focus.
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                        inputMethodManager(editText.getContext()).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        return null;
                    }
                });
            }
        }, 50);
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftKeyboard(EditText editText) {
        if (isNull(editText) || isNull(editText.getContext())) return;
        try {
            // Uses the view's window token, so the view should already be attached to a window;
            // any exception is logged instead of reaching the caller.
            inputMethodManager(editText.getContext()).hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Starts a new builder and colors all of the given text.
     */
    public SpannableStringBuilder appendTextColor(String next, int color) {
        return appendTextColor(new SpannableStringBuilder(), next, color);
    }

    /**
     * Colors only the newly appended range: start is the old length, end the new one, e.g.
     * appending "ok" to "abc" covers 3 to 5.
     */
    public SpannableStringBuilder appendTextColor(SpannableStringBuilder builder, String text, int color) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        // The inclusive end means text appended later at the end of the builder is also covered by
        // this span.
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Starts a new builder and sizes all of the given text.
     */
    public SpannableStringBuilder appendTextSize(String next, int size) {
        return appendTextSize(new SpannableStringBuilder(), next, size);
    }

    /**
     * Same range logic as appendTextColor, but applies an absolute text size;
     * AbsoluteSizeSpan(int) reads the size as pixels.
     */
    public SpannableStringBuilder appendTextSize(SpannableStringBuilder builder, String text, int size) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        builder.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * 检查页面是否全屏
     *
     * @return true为全屏
     */
    public boolean isFullScreen(Activity activity) {
        // Any failure, such as a null activity, is logged and reported as not full screen.
        try {
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            // Tests only the FLAG_FULLSCREEN bit, so other window flags do not affect the result.
            return (attr.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        } catch (Exception e) {
            log(e);
        }
        return false;
    }

    /**
     * 全屏模式
     */
    @SuppressWarnings("deprecation")
    public void fullscreen(Activity activity) {
        // A null activity is ignored; setFlags with the same value and mask turns on only the
        // fullscreen bit.
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 取消全屏模式
     */
    public void cancelFullscreen(Activity activity) {
        if (activity != null) {
            // Clears only the fullscreen bit and leaves the other window flags as they are.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Applies one value to all four sides; unlike the per-side setters it always calls setPadding.
     */
    public void setPadding(View view, int paddingValue) {
        view.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
    }

    /**
     * Changes only the left side and keeps the other three by reading the current padding; nothing
     * is called when the value is unchanged.
     */
    public void setPaddingLeft(View view, int left) {
        if (left != view.getPaddingLeft()) {
            view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Changes only the top side; the other sides are read back and kept.
     */
    public void setPaddingTop(View view, int top) {
        if (top != view.getPaddingTop()) {
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Changes only the right side; the other sides are read back and kept.
     */
    public void setPaddingRight(View view, int right) {
        if (right != view.getPaddingRight()) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), right, view.getPaddingBottom());
        }
    }

    /**
     * Changes only the bottom side; the other sides are read back and kept.
     */
    public void setPaddingBottom(View view, int bottom) {
        if (bottom != view.getPaddingBottom()) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }
    }

    @SuppressWarnings("deprecation")
    public void setViewBackground(View view, Drawable background) {
        if (view != null) {
            // setBackground exists from API 16 on, so older versions fall back to
            // setBackgroundDrawable; a null view is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * 设置状态栏背景
     */
    public void setStatusBarBackground(Activity activity, @DrawableRes int drawableId) {
        // Resolves the resource through image().getDrawable and hands the drawable to the overload
        // below.
        setStatusBarBackground(activity, image().getDrawable(activity, drawableId));
    }

    public void setStatusBarBackground(Activity act, final Drawable background) {
        try {
            // Finds the framework's own status bar background view by name in the android package,
            // because the app has no compile-time id for it.
            final int id = act.getResources().getIdentifier("statusBarBackground", "id", "android");
            final Window window = act.getWindow();
            // The view is styled from a global layout listener, so the background is applied after
            // layout and applied again on every later pass; each call registers another listener
            // that is never removed.
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // One-element array used as a cache for the status bar view found on a layout
                // pass.
                View[] statusBar = new View[1];

                @Override
                public void onGlobalLayout() {
                    // Searches only until the view is found; while lookup returns null it is
                    // retried on the next layout pass.
                    if (statusBar[0] == null) {
                        statusBar[0] = window.findViewById(id);
                    }
                    // setViewBackground ignores a null view, so passes before the view exists do
                    // nothing.
                    setViewBackground(statusBar[0], background);
                }
            });
        } catch (Throwable e) {
            log(e);
        }
    }

    /**
     * 设置Actionbar是否显示
     */
    public void setActionBar(Activity activity, final boolean isHide) {
        // Both branches run: the AppCompat bar is handled first, then the framework bar if the
        // activity reports one.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (null != actionBar) {
                if (isHide) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
        if (isNotNull(activity)) {
            android.app.ActionBar actionbar = activity.getActionBar();
            if (null != actionbar) {
                if (isHide) {
                    actionbar.hide();
                } else {
                    actionbar.show();
                }
            }
        }
    }

    /**
     * 设置阴影高度
     */
    public void setActionBar(Activity activity, float elevation) {
        // Elevation goes to the AppCompat bar when present, and the method returns at once after
        // setting it.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (null != actionBar) {
                actionBar.setElevation(elevation);
                return;
            }
        }
        if (isNotNull(activity)) {
            android.app.ActionBar actionbar = activity.getActionBar();
            if (null != actionbar) {
                // The framework bar only gets an elevation when phone().isAndroidL() holds;
                // otherwise nothing changes.
                if (phone().isAndroidL()) {
                    actionbar.setElevation(elevation);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void setActionBarBackground(Activity activity, Drawable drawable) {
        // Unlike the other action bar helpers, the framework bar is only tried when the activity
        // is not an AppCompatActivity.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (null != actionBar) {
                actionBar.setBackgroundDrawable(drawable);
            }
        } else if (isNotNull(activity)) {
            android.app.ActionBar actionbar = activity.getActionBar();
            if (null != actionbar) {
                actionbar.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Loads the drawable through image().getDrawable; a failure, such as a null view, is logged
     * and leaves the view unchanged.
     */
    public void setDrawableLeft(TextView textView, @DrawableRes int drawableId) {
        try {
            setDrawableLeft(textView, image().getDrawable(textView.getContext(), drawableId));
        } catch (Exception e) {
            log(e);
        }
    }

    public void setDrawableLeft(TextView textView, Drawable drawable) {
        try {
            if (null != drawable) {
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its intrinsic size first; a null drawable removes the image on that side.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            // The array is ordered left, top, right, bottom; only index 0 is replaced so the other
            // three images stay.
            Drawable[] drawables = textView.getCompoundDrawables();
            drawables[0] = drawable;
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Resource variant for the top image; failures are logged.
     */
    public void setDrawableTop(TextView textView, @DrawableRes int drawableId) {
        try {
            setDrawableTop(textView, image().getDrawable(textView.getContext(), drawableId));
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Same bounds and array handling as setDrawableLeft, replacing index 1, the top slot.
     */
    public void setDrawableTop(TextView textView, Drawable drawable) {
        try {
            if (null != drawable) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            Drawable[] drawables = textView.getCompoundDrawables();
            drawables[1] = drawable;
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Resource variant for the right image; failures are logged.
     */
    public void setDrawableRight(TextView textView, @DrawableRes int drawableId) {
        try {
            setDrawableRight(textView, image().getDrawable(textView.getContext(), drawableId));
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Same bounds and array handling as setDrawableLeft, replacing index 2, the right slot.
     */
    public void setDrawableRight(TextView textView, Drawable drawable) {
        try {
            if (null != drawable) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            Drawable[] drawables = textView.getCompoundDrawables();
            drawables[2] = drawable;
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Resource variant for the bottom image; failures are logged.
     */
    public void setDrawableBottom(TextView textView, @DrawableRes int drawableId) {
        try {
            setDrawableBottom(textView, image().getDrawable(textView.getContext(), drawableId));
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Same bounds and array handling as setDrawableLeft, replacing index 3, the bottom slot.
     */
    public void setDrawableBottom(TextView textView, Drawable drawable) {
        try {
            if (null != drawable) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            Drawable[] drawables = textView.getCompoundDrawables();
            drawables[3] = drawable;
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Passes 0 as the system UI visibility, which clears any earlier flags such as a light status
     * bar.
     */
    public void setStatusBarColor(Activity activity, @ColorInt int color) {
        setStatusBarColor(activity, color, 0);
    }

    public void setStatusBarColor(Activity activity, @ColorInt int color, int systemUIVisibility) {
        try {
            // Does nothing unless phone().isAndroidL() holds; exceptions are logged.
            if (phone().isAndroidL()) {
                Window window = activity.getWindow();
                // A translucent status bar would not show the color, so that flag is cleared
                // before the color is set.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Replaces the decor view's visibility flags with the given value instead of
                // adding to them.
                window.getDecorView().setSystemUiVisibility(systemUIVisibility);
                // The window must draw the system bar backgrounds itself for setStatusBarColor to
                // take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * 让状态栏的文字和图标显示为黑色
     */
    public void setLightStatusBar(Activity activity) {
        try {
            // Applies only when phone().isAndroidM() holds; other versions are left unchanged.
            if (phone().isAndroidM()) {
                View decorView = activity.getWindow().getDecorView();
                // Overwrites all visibility flags with light icons plus a layout that extends
                // under the status bar, so flags set before are lost.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Defaults to a loading view the user can cancel.
     */
    public LoadingView showLoadingView(Context context, String message) {
        return showLoadingView(context, message, true);
    }

    /**
     * Returns null when the context is not an Activity, so callers must check the result before
     * using it.
     */
    public LoadingView showLoadingView(Context context, String message, boolean cancelable) {
        if (context instanceof Activity) {
            return LoadingView.show((Activity) context, message, cancelable);
        } else {
            log("showLoadingView Context is not Activity");
            return null;
        }
    }

    /**
     * Hides through the static LoadingView.hide, so no reference to the shown view is needed.
     */
    public void dismissLoadingView() {
        LoadingView.hide();
    }

    /**
     * Switches cursor, focus and touch focus together, so an uneditable field can neither be
     * focused nor show a cursor.
     */
    public void setEditText(final EditText editText, final boolean editable) {
        runSafely(new Callable() {
            @Override
            public Object call() {
                editText.setCursorVisible(editable);
                editText.setFocusable(editable);
                editText.setFocusableInTouchMode(editable);
                return null;
            }
        });
    }

    public void configRecyclerView(RecyclerView recyclerView) {
        configRecyclerView(recyclerView, false);
    }

    /**
     * Installs a LinearLayoutManager with its default orientation; each call with showDivider true
     * adds another divider decoration.
     */
    public void configRecyclerView(RecyclerView recyclerView, boolean showDivider) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        if (showDivider) {
            // The divider takes its orientation from the layout manager so lines run between items
            // in the same direction.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * 检查权限是否已经申请过
     * ex.检查相机權限
     * hasRequestPermissions(fragment,null,1234,"android.permission.CAMERA");
     * 在 onRequestPermissionsResult 中调用
     * {@link #verifyPermissions}
     */
    public boolean hasRequestPermissions(final Fragment target, String message, final int requestCode, String... permissions) {
        // Android 6.0 以下在安装时授予权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 there is nothing to request, so every permission is reported as held.
            return true;
        }

        // Without an attached activity nothing can be checked or requested, and false is returned.
        FragmentActivity targetActivity = target.getActivity();
        if (targetActivity == null) {
            return false;
        }

        List<String> permissionList = new ArrayList<>();

        boolean rationale = false;
        for (String permission : permissions) {
            // A permission is queued when it is not granted or when a rationale is called for,
            // e.g. CAMERA granted and RECORD_AUDIO denied once queues only RECORD_AUDIO.
            if (PermissionChecker.checkSelfPermission(targetActivity, permission) != PermissionChecker.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(targetActivity, permission)) {
                permissionList.add(permission);
                // The dialog is shown when any queued permission reports a rationale is needed.
                // When none of the queued ones does, the request goes out directly with no
                // dialog.
                if (!rationale && ActivityCompat.shouldShowRequestPermissionRationale(targetActivity, permission)) {
                    rationale = true;
                }
            }
        }

        // An empty queue means everything was already granted, and the method returns true.
        if (!permissionList.isEmpty()) {
            // Converts the queue to the array that requestPermissions expects.
            final String[] requestPermissions = permissionList.toArray(new String[permissionList.size()]);

            if (rationale) {
                // The dialog cannot be cancelled by back or outside touch; a null or empty message
                // falls back to the library's default text, and the negative button only closes
                // it.
                new AlertDialog.Builder(targetActivity)
                        .setMessage(isEmpty(message) ? getString(target.getContext(), R.string.permission_message) : message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment may have detached while the dialog was open, so the
                                // request is sent only while it still has a host.
                                if (target.getHost() != null) {
                                    target.requestPermissions(requestPermissions, requestCode);
                                }
                            }
                        })
                        .setNegativeButton(R.string.permission_cancel, null)
                        .show();
            } else if (target.getHost() != null) {
                target.requestPermissions(requestPermissions, requestCode);
            }

            // False is returned whether a dialog or a request was started; the outcome arrives
            // later in onRequestPermissionsResult with the same requestCode.
            return false;
        }

        return true;
    }

    /**
     * Returns true only when at least one result exists and every one is granted.
     */
    public boolean verifyPermissions(int... grantResults) {
        // An empty array, as delivered when the request is interrupted, counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults the dialog to the bottom of the screen.
     */
    public void configDialog(Dialog dialog) {
        configDialog(dialog, Gravity.BOTTOM);
    }

    public void configDialog(Dialog dialog, int gravity) {
        // Nothing happens for a null dialog or one without a window.
        if (dialog == null || dialog.getWindow() == null) return;
        // Touches outside the dialog no longer close it.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // The window's attributes are edited in place and then written back with setAttributes,
        // because changing the object alone does not update the window.
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = gravity;
        // Full width and content height, so the dialog spans the screen edge to edge at the chosen
        // gravity.
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    /**
     * Defaults to hardware acceleration on and WebView debugging off.
     */
    public void setWebSettings(WebView webView) {
        setWebSettings(webView, true, false);
    }

    public void setWebSettings(final WebView webView, boolean hardwareAccelerated, boolean isDebug) {
        final WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0+
            // From API 21 on, pages may load some mixed HTTP content in compatibility mode.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This switch is static and so affects every WebView in the process, not only this
            // one.
            WebView.setWebContentsDebuggingEnabled(isDebug);
        }
        if (hardwareAccelerated) { // 硬件加速
            runSafely(new Callable() {
                @Override
                public Object call() {
                    // Switches the view to a hardware layer.
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    return null;
                }
            });
        }
        // Pages use the wide viewport and start zoomed out to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Zoom is turned off and text zoom is fixed at 100 percent, so the system font scale does
        // not resize page text.
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);
        // 10 * 1024 * 1024 is 10485760 bytes for the app cache.
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        webSettings.setAppCacheEnabled(true);
        // getDir places the cache under the app's private data in a directory derived from the
        // name "appcache".
        webSettings.setAppCachePath(webView.getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
        // Android容器允许加载本地文件
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false); // 不保留密码
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // 解决部分手机webView在4.2以下版本被插件攻击隐患，防止插件攻击
            runSafely(new Callable() {
                @Override
                public Object call() {
                    // Only on API 11 through 16, where these JavaScript interfaces are removed by
                    // name.
                    webView.removeJavascriptInterface("searchBoxJavaBridge_");
                    webView.removeJavascriptInterface("accessibility");
                    webView.removeJavascriptInterface("accessibilityTraversal");
                    return null;
                }
            });
        }
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //解决部分手机webView可能被攻击插入恶意代码的隐患，禁止file协议间访问
            webSettings.setAllowFileAccessFromFileURLs(false);
            // Pages loaded from file URLs may not read other files or reach other origins.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    /**
     * 通过隐式意图调用系统浏览器
     */
    public boolean startActionView(final Context context, final String url) {
        // Returns true only when runSafely hands back Boolean.TRUE; any other value, including
        // null, gives false.
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        }) == Boolean.TRUE;
    }
}
