/*
 * A dialog fragment that can be shown either as a dialog through a FragmentManager or as the whole
 * content of an activity started by intent. Each instance adds itself to a static
 * insertion-ordered registry under a random id when it is constructed. show(Context) puts that id
 * into the intent, so get(Activity) can find the same instance from the launch intent, and
 * onDestroy drops the entry unless state was saved. A static path-to-class table lets get(String)
 * bring back an activity-shown instance of a class or create a new one. Results from activities,
 * permission requests and other fragments all go through one map of callbacks keyed by request
 * code, filled by addViewCallback and read by onViewCallback.
 */
package com.ixvoro.android.kit.view;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoro.android.kit.R;
import com.ixvoro.android.kit.core.BestKit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BestFragment extends AppCompatDialogFragment {

    /**
     * Default window in milliseconds within which a repeated click is ignored by isFastEvent and
     * the click wrappers.
     */
    private static final int DEFAULT_EVENT_INTERVAL = 300;

    /**
     * Intent extra key that carries this instance's id to the host activity.
     */
    private static final String BEST_FRAGMENT_UUID = "best_fragment_uuid";

    /**
     * Path-to-class table filled by register and read by get(String).
     */
    private static final HashMap<String, Class<? extends BestFragment>> NAVIGATION = new HashMap<>();

    /**
     * Live instances keyed by id in insertion order, so the end of the map holds the newest;
     * finishAll, first and get(Class) scan from that end.
     */
    private static final LinkedHashMap<String, BestFragment> BEST_FRAGMENTS = new LinkedHashMap<>();

    /**
     * Fixed for the life of the object; used as the registry key, as the intent extra, and through
     * its hashCode as the request code for fragment results.
     */
    private final String viewUUID = UUID.randomUUID().toString();

    private int mEventInterval = DEFAULT_EVENT_INTERVAL;

    /**
     * Time of the last event seen by isFastEvent; it starts at zero, so with a positive interval
     * the first event is never fast.
     */
    private long mInitialTimeMillis;

    /**
     * Stored callbacks keyed by request code: 0 for plain view callbacks, small positive codes
     * from nextRequestCode, and the id's hashCode for fragment results. Putting a callback under a
     * code that is already used replaces the old one.
     */
    private final HashMap<Integer, ViewCallback<?>> mCallbacks = new HashMap<>();

    private final MutableLiveData<Object> mData = new MutableLiveData<>();

    private boolean waitForTask;

    /**
     * Set by attach and cleared in onDestroy; the static lookups consider only instances with this
     * flag set.
     */
    private boolean mShowsActivity;

    /**
     * Zero means no layout was set, and onCreateView then defers to the superclass.
     */
    private int mLayoutResId;

    /**
     * Non-null only between onSaveInstanceState and the next onStart or onActivityCreated.
     */
    private Bundle mSavedState = null;

    /**
     * Created on first use by addSubscribe; disposed and set to null in onDestroy, so a later
     * addSubscribe starts a new container.
     */
    private CompositeDisposable mCompositeDisposable;

    protected void addSubscribe(Disposable o) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(o);
    }

    protected final LiveData<Object> getData() {
        return mData;
    }

    /**
     * 空函数，留给业务代码去实现
     */
    protected void initView() {
    }

    /**
     * setValue delivers at once on the main thread, while postValue from other threads is queued
     * to the main thread, where only the last of several quick posts is delivered. Returns this
     * for chaining.
     */
    public final BestFragment setData(Object data) {
        if (kit().executor().isMainThread()) {
            mData.setValue(data);
        } else {
            mData.postValue(data);
        }
        return this;
    }

    /**
     * Every instance is registered here, including ones created by the system on restore and by
     * get(Class), so each has an entry until onDestroy removes it.
     */
    public BestFragment() {
        BEST_FRAGMENTS.put(viewUUID, this);
    }

    /**
     * Returns null when the activity or its intent is null, or when no entry matches the extra,
     * for example after onDestroy removed it.
     */
    static BestFragment get(Activity activity) {
        return activity != null && activity.getIntent() != null ? BEST_FRAGMENTS.get(activity.getIntent().getStringExtra(BEST_FRAGMENT_UUID)) : null;
    }

    /**
     * 将堆栈内的所有视图全部退出
     */
    public static void finishAll() {
        // Works on a copy so that entries removed while the instances finish cannot disturb the
        // loop; the newest instance is finished first.
        ArrayList<BestFragment> values = new ArrayList<>(BEST_FRAGMENTS.values());
        for (int i = values.size() - 1; i >= 0; i--) {
            BestFragment BestFragment = values.get(i);
            if (BestFragment != null) {
                BestFragment.finish();
            }
        }
    }

    /**
     * Does not overwrite: a second class for a known path is not stored, and the clash is only
     * logged, never thrown.
     */
    public static void register(String path, Class<? extends BestFragment> clazz) {
        register(path, clazz, false);
    }

    public static void register(String path, Class<? extends BestFragment> clazz, boolean overwrite) {
        synchronized (NAVIGATION) {
            if (overwrite || !NAVIGATION.containsKey(path)) {
                NAVIGATION.put(path, clazz);
                BestKit.get().logger().log(path + " " + clazz + " is registered " + overwrite);
            } else {
                BestKit.get().logger().log(new IllegalArgumentException("The name is already existed"), path, clazz);
            }
        }
    }

    public static BestFragment get(String path) {
        // Unknown paths give null; otherwise the lookup goes through get(Class).
        Class<? extends BestFragment> aClass = NAVIGATION.get(path);
        return aClass == null ? null : get(aClass);
    }

    /**
     * Scans activity-shown instances from newest to oldest and collects every one newer than the
     * newest instance of the class. For a registry A, B, C, D where B has the class, D and C are
     * collected, B matches, and D and C are finished so B is on top again. Dialog-mode instances
     * are skipped and never finished. With no match nothing is finished, and a new instance is
     * made through the no-argument constructor; if that throws, the error is logged and null is
     * returned.
     */
    public static BestFragment get(Class<? extends BestFragment> clazz) {
        BestFragment BestFragment = null;
        ArrayList<BestFragment> values = new ArrayList<>(BEST_FRAGMENTS.values());
        ArrayList<BestFragment> needFinish = new ArrayList<>();
        for (int i = values.size() - 1; i >= 0; i--) {
            BestFragment temp = values.get(i);
            if (temp != null && temp.isShowsActivity()) {
                if (temp.getClass() == clazz) {
                    BestFragment = temp;
                    break;
                } else {
                    needFinish.add(temp);
                }
            }
        }

        if (BestFragment != null) {
            for (BestFragment temp : needFinish) {
                temp.finish();
            }
        } else {
            try {
                BestFragment = clazz.newInstance();
            } catch (Throwable throwable) {
                BestKit.get().logger().log(throwable);
            }
        }
        return BestFragment;
    }

    /**
     * A copy in oldest-first order, so changing it does not touch the registry.
     */
    public static List<BestFragment> fragments() {
        return new ArrayList<>(BEST_FRAGMENTS.values());
    }

    /**
     * Scans from the end, so this returns the newest activity-shown instance, or null if there is
     * none.
     */
    public static BestFragment first() {
        BestFragment fragment = null;
        ArrayList<BestFragment> values = new ArrayList<>(BEST_FRAGMENTS.values());
        for (int i = values.size() - 1; i >= 0; i--) {
            BestFragment temp = values.get(i);
            if (temp != null && temp.isShowsActivity()) {
                fragment = temp;
                break;
            }
        }
        return fragment;
    }

    /**
     * Scans from the start, so this returns the oldest activity-shown instance, or null if there
     * is none.
     */
    public static BestFragment last() {
        BestFragment fragment = null;
        List<BestFragment> values = new ArrayList<>(BEST_FRAGMENTS.values());
        for (BestFragment temp : values) {
            if (temp != null && temp.isShowsActivity()) {
                fragment = temp;
                break;
            }
        }
        return fragment;
    }

    protected final String getViewId() {
        return viewUUID;
    }

    /**
     * Subclasses may override this to launch another activity; show(Context) adds the id extra
     * again either way.
     */
    protected Intent getIntent(Context context) {
        Intent intent = new Intent(context, BestActivity.class);
        intent.putExtra(BEST_FRAGMENT_UUID, viewUUID);
        return intent;
    }

    /**
     * 以Activity方式显示
     */
    public BestFragment show(Context context) {
        try {
            //已添加时不重复显示
            if (!isAdded()) {
                Intent intent = getIntent(context);
                intent.putExtra(BEST_FRAGMENT_UUID, viewUUID);
                BEST_FRAGMENTS.put(viewUUID, this);
                if (!(context instanceof Activity)) {
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);

            }
        } catch (Exception e) {
            // Failures, including a failed startActivity, are only logged; the method still
            // returns this.
            log(e);
        }
        return this;
    }

    /**
     * 以Dialog方式显示(请确保使用者的 Activity 是 FragmentActivity)
     */
    public BestFragment showAsDialog(Activity activity) {
        try {
            // A host that is not a FragmentActivity is logged and nothing is shown.
            if (activity instanceof FragmentActivity) {
                showAsDialog(((FragmentActivity) activity).getSupportFragmentManager());
            } else {
                log("The activity must be FragmentActivity");
            }
        } catch (Exception e) {
            log(e);
        }

        return this;
    }

    /**
     * 以Dialog方式显示
     */
    public BestFragment showAsDialog(FragmentManager fragmentManager) {
        try {
            if (fragmentManager.isDestroyed()) {
                log("Can't access AppView from onDestroy");
                return this;
            }
            // A tag is set once the fragment has been added through a manager, and adding the same
            // fragment twice throws.
            if (getTag() != null || isAdded()) {
                log("this Fragment already added");
                return this;
            }
            // A theme of zero means none was set, so the kit's no-title dialog style is applied; a
            // theme set earlier through setTheme is kept.
            if (getTheme() == 0) {
                setStyle(STYLE_NO_TITLE, R.style.BestKitDialog);
            }
            // The tag is the canonical class name.
            show(fragmentManager, getClass().getCanonicalName());
        } catch (Exception e) {
            //show 失败时改用允许状态丢失的事务添加
            kit().runSafely(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(getFragment(), getFragment().getClass().getCanonicalName());
                    transaction.commitAllowingStateLoss();
                    return Boolean.TRUE;
                }
            });
        }
        return this;
    }

    /**
     * 插入
     */
    void attach(Activity activity) {
        // Activity.setTheme affects only views created after the call, so this has to run before
        // the host builds its content.
        mShowsActivity = true;
        onApplyTheme(activity);
    }

    /**
     * 由 {@link #attach(Activity)} 调用
     */
    protected void onApplyTheme(Activity activity) {
        if (activity != null && getTheme() != 0) {
            activity.setTheme(getTheme());
        }
    }

    /**
     * 添加当Activity使用
     */
    void addView(AppCompatActivity activity) {
        if (activity != null) {
            // Replaces whatever is in the activity's content root, tagged by class name; commit()
            // runs asynchronously and throws if the activity has already saved its state.
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this, getClass().getCanonicalName()).commit();
        }
    }

    /**
     * 当Activity时返回不为Null
     */
    @Nullable
    protected AppCompatActivity getAppCompatActivity() {
        // Null when the fragment is not attached; the cast throws if the host is not an
        // AppCompatActivity.
        return (AppCompatActivity) getActivity();
    }

    /**
     * 默认支持 Dialog
     */
    protected void setDisplayHomeAsUp(boolean enable) {
        // A BestDialog takes priority; otherwise the host's action bar is used if it has one, and
        // if neither exists nothing happens.
        if (getBestDialog() != null) {
            getBestDialog().setDisplayHomeAsUpEnabled(enable);
        } else if (getAppCompatActivity() != null && getAppCompatActivity().getSupportActionBar() != null) {
            getAppCompatActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }

    protected void setSupportActionBar(Toolbar toolbar) {
        if (getBestDialog() != null) {
            getBestDialog().setSupportActionBar(toolbar);
        } else if (getAppCompatActivity() != null && getAppCompatActivity().getSupportActionBar() == null) {
            getAppCompatActivity().setSupportActionBar(toolbar);
        }
    }

    protected void setContentView(@LayoutRes int layoutResId) {
        // Only records the id, so it must be called before onCreateView runs, for example in a
        // constructor or in onCreate.
        mLayoutResId = layoutResId;
    }

    @LayoutRes
    protected int getLayoutId() {
        return mLayoutResId;
    }

    /**
     * Always uses STYLE_NO_TITLE; DialogFragment applies the style only if it is set before the
     * dialog is created.
     */
    public BestFragment setTheme(@StyleRes int themeResId) {
        setStyle(STYLE_NO_TITLE, themeResId);
        return this;
    }

    protected void setTitle(@StringRes int resId) {
        setTitle(getString(resId));
    }

    protected void setTitle(CharSequence title) {
        // The dialog title takes priority over the activity title; with neither present nothing
        // happens.
        if (getDialog() != null) {
            getDialog().setTitle(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    protected boolean isShowsActivity() {
        return mShowsActivity;
    }

    protected boolean isShowsDialog() {
        return super.getShowsDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During onCreate no dialog exists yet, so this turns on the up button of the host
        // activity's action bar.
        if (mShowsActivity) {
            setDisplayHomeAsUp(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of zero or less skips inflation here.
        if (getLayoutId() > 0) {
            return inflater.inflate(getLayoutId(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Every dialog is a BestDialog bound to this fragment.
        return new BestDialog(this);
    }

    @Nullable
    protected BestDialog getBestDialog() {
        Dialog dialog = super.getDialog();
        // Null in activity mode, and null when an override of onCreateDialog returns some other
        // dialog type.
        return dialog instanceof BestDialog ? (BestDialog) dialog : null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any saved bundle so a restored instance is not treated as saved; initView then
        // runs each time the host activity is created with this fragment.
        mSavedState = null;
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a save made after the latest start should keep the registry entry at destroy.
        mSavedState = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mSavedState = outState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops the static lookups from returning a destroyed instance.
        mShowsActivity = false;
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable = null;
        }
        // Keep the registry entry and callbacks when state was saved since the last onStart or
        // onActivityCreated, so a host recreated by the system can still find this instance by its
        // id; any other destroy drops both.
        if (mSavedState == null) {
            //非系统重启时，身份被删除
            BEST_FRAGMENTS.remove(viewUUID);
            mCallbacks.clear();
        }
    }

    /**
     * Dismisses in dialog mode, tolerating state loss, and otherwise finishes the host activity;
     * exceptions are swallowed.
     */
    public void finish() {
        try {
            if (getShowsDialog()) {
                dismissAllowingStateLoss();
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (Exception ignored) {
        }
    }

    protected void setEventInterval(int milliSecond) {
        mEventInterval = milliSecond;
    }

    /**
     * Trace with an interval of 300: last event at 1000, now 1200, so the gap of 200 is fast. The
     * stored time still moves to 1200, so a tap at 1450 is also fast, and steady quick tapping
     * keeps being ignored. Math.abs treats a clock set backwards as a short gap. One timestamp is
     * shared by all wrappers, so a click on one view can suppress a click on another.
     */
    protected boolean isFastEvent(int milliSecond) {
        long currentTimeMillis = System.currentTimeMillis();
        boolean isFastEvent = Math.abs(currentTimeMillis - mInitialTimeMillis) < milliSecond;
        mInitialTimeMillis = currentTimeMillis;
        return isFastEvent;
    }

    protected boolean isFastEvent() {
        return isFastEvent(mEventInterval);
    }

    /**
     * 请确保获取正确的 Context
     */
    protected AlertDialog.Builder newDialogBuilder() {
        // Built on the host activity, which is null when the fragment is detached.
        return new AlertDialog.Builder(getAppCompatActivity());
    }

    protected <V> void addViewCallback(ViewCallback<V> callback) {
        addViewCallback(0, callback);
    }

    protected <V> void addViewCallback(int requestCode, ViewCallback<V> callback) {
        // Guarded by the map lock because nextRequestCode and onViewCallback use the same lock.
        synchronized (mCallbacks) {
            try {
                mCallbacks.put(requestCode, callback);
            } catch (Exception e) {
                log(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <V> void onViewCallback(V values) {
        onViewCallback(0, values);
    }

    @SuppressWarnings("unchecked")
    protected <V> void onViewCallback(int requestCode, V values) {
        synchronized (mCallbacks) {
            if (!mCallbacks.isEmpty()) {
                try {
                    ViewCallback<V> callback = (ViewCallback<V>) mCallbacks.get(requestCode);
                    if (callback != null) {
                        callback.onViewCallback(values);
                    }
                } catch (Exception e) {
                    log(e);
                }
            }
        }
    }

    protected void setOnClickListener(View view, final ViewCallback<Integer> callback) {
        setOnClickListener(Collections.singletonList(view), callback);
    }

    protected void setOnClickListener(View[] views, final ViewCallback<Integer> callback) {
        setOnClickListener(Arrays.asList(views), callback);
    }

    protected void setOnClickListener(List<? extends View> views, final ViewCallback<Integer> callback) {
        // The interval is captured when the listener is set, so a later setEventInterval does not
        // affect this listener.
        setOnClickListener(views, mEventInterval, callback);
    }

    protected void setOnClickListener(final List<? extends View> views, final int milliSecond, final ViewCallback<Integer> callback) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFastEvent(milliSecond) && callback != null) {
                    // The callback receives the clicked view's position in the list, or -1 if the
                    // view is not in it.
                    callback.onViewCallback(views.indexOf(v));
                }
            }
        };
        kit().view().setOnClickListener(views, onClickListener);
    }

    protected void setOnClickListener(View view, View.OnClickListener clickListener) {
        setOnClickListener(Collections.singletonList(view), clickListener);
    }

    protected void setOnClickListener(View[] views, View.OnClickListener clickListener) {
        setOnClickListener(Arrays.asList(views), clickListener);
    }

    protected void setOnClickListener(List<? extends View> views, View.OnClickListener clickListener) {
        setOnClickListener(views, mEventInterval, clickListener);
    }

    protected void setOnClickListener(final List<? extends View> views, int milliSecond, final View.OnClickListener clickListener) {
        final int finalEvent = milliSecond;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFastEvent(finalEvent) && clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        };
        kit().view().setOnClickListener(views, onClickListener);
    }

    /**
     * Unlike the list overloads, this reads mEventInterval at click time, so later
     * setEventInterval calls do apply.
     */
    protected void setOnClickListener(final View.OnClickListener clickListener, View... views) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFastEvent() && clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        };
        kit().view().setOnClickListener(Arrays.asList(views), onClickListener);
    }

    /**
     * Long clicks are not debounced; returning true consumes the event, so Android does not also
     * deliver a normal click.
     */
    protected void setOnLongClickListener(final List<? extends View> views, final ViewCallback<Integer> callback) {
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.onViewCallback(views.indexOf(v));
                    return true;
                }
                return false;
            }
        };
        kit().view().setOnLongClickListener(views, onLongClickListener);
    }

    /**
     * 获取BestKit实例
     */
    protected BestKit kit() {
        return BestKit.get();
    }

    protected void toast(String text) {
        kit().toast().show(getContext(), text);
    }

    protected void toast(@StringRes int resid) {
        kit().toast().show(getContext(), resid);
    }

    protected void showLoadingView(String message) {
        showLoadingView(message, true);
    }

    protected void showLoadingView(@StringRes int messageResId) {
        showLoadingView(getString(messageResId));
    }

    protected void showLoadingView(@StringRes int messageResId, boolean cancelable) {
        showLoadingView(getString(messageResId), cancelable);
    }

    protected void showLoadingView(String message, boolean cancelable) {
        kit().view().showLoadingView(getActivity(), message, cancelable);
    }

    protected void dismissLoadingView() {
        kit().view().dismissLoadingView();
    }

    protected void log(Object... args) {
        kit().logger().log(args);
    }

    protected void log(Throwable throwable, Object... args) {
        kit().logger().log(throwable, args);
    }

    protected void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    protected void runOnUiThread(Runnable runnable, long delayed) {
        kit().executor().runOnUiThread(runnable, delayed);
    }

    protected void runOnIoThread(Runnable runnable) {
        kit().executor().runOnIoThread(runnable);
    }

    protected Handler getHandler() {
        return kit().executor().getHandler();
    }

    protected void hasPermissions(final String[] permissions, ViewCallback<Boolean> callback) {
        // Uses the kit's default permission message.
        hasPermissions(permissions, kit().view().getString(getContext(), R.string.permission_message), callback);
    }

    /**
     * 请确保
     * 1）AndroidManifest.xml在项目中有声明该权限(申请Android6.0以上权限)
     * 2）请在AndroidStudio中给应用设置该权限下(真机调试)
     */
    protected void hasPermissions(final String[] permissions, String message, ViewCallback<Boolean> callback) {
        // The code is chosen before the request so that the result can be matched to the callback.
        // If the kit reports the permissions as held, the callback runs at once with TRUE;
        // otherwise it is stored and answered from onRequestPermissionsResult. The callback must
        // not be null.
        int requestCode = nextRequestCode();
        if (kit().view().hasRequestPermissions(this, message, requestCode, permissions)) {
            callback.onViewCallback(Boolean.TRUE);
        } else {
            addViewCallback(requestCode, callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sends the kit's verdict on the grant results to the callback stored under this request
        // code.
        onViewCallback(requestCode, kit().view().verifyPermissions(grantResults));
    }

    protected void configDialog() {
        kit().view().configDialog(getDialog());
    }

    protected void configRecyclerView(RecyclerView recyclerView) {
        configRecyclerView(recyclerView, false);
    }

    protected void configRecyclerView(RecyclerView recyclerView, boolean showDivider) {
        kit().view().configRecyclerView(recyclerView, showDivider);
    }

    //============================================================= 权限检查 ===============================================================================

    /**
     * 读写存储权限
     */
    protected void storagePermission(ViewCallback<Boolean> callback) {
        // Asks for read and write storage together in one request.
        hasPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE}, callback);
    }

    protected void cameraPermission(ViewCallback<Boolean> callback) {
        hasPermissions(new String[]{permission.CAMERA}, callback);
    }

    protected void callPhonePermission(ViewCallback<Boolean> callback) {
        hasPermissions(new String[]{permission.CALL_PHONE}, callback);
    }

    //============================================================= 屏幕适配 ===============================================================================

    /**
     * 单位px转成dp
     */
    protected float pxdp(float value) {
        return kit().view().pxdp(getContext(), value);
    }

    /**
     * 单位dp转成px
     */
    protected float dppx(float value) {
        return kit().view().dppx(getContext(), value);
    }

    /**
     * 单位sp转成px
     */
    protected float sppx(float value) {
        return kit().view().sppx(getContext(), value);
    }

    /**
     * color资源
     */
    protected int getColor(@ColorRes int color) {
        return kit().view().getColor(getContext(), color);
    }

    /**
     * Drawable资源
     */
    protected Drawable getDrawable(@DrawableRes int drawable) {
        return kit().image().getDrawable(getContext(), drawable);
    }

    //============================================================= Activity生命周期相关 ===============================================================================
    protected boolean isActive() {
        // True in STARTED or RESUMED.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    protected boolean isDestroyed() {
        return getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    protected void startActivity(Intent intent, ViewCallback<Pair<Boolean, Intent>> callback) {
        try {
            // A non-zero code not used by any stored callback. The callback is stored before the
            // activity starts, so the result can find it.
            int requestCode = nextRequestCode();
            addViewCallback(requestCode, callback);
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns the smallest positive code that is not in use: with keys 0, 1 and 2 stored it
     * returns 3. Because callbacks stay until onDestroy, each new request gets a higher code.
     */
    private int nextRequestCode() {
        synchronized (mCallbacks) {
            int requestCode = 1;
            while (mCallbacks.containsKey(requestCode)) {
                requestCode++;
            }
            return requestCode;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The exact result code travels inside the data as an extra, because the pair carries
            // only whether it was RESULT_OK.
            data.putExtra("result_code", resultCode);
        }
        // The first value is true only for RESULT_OK; RESULT_CANCELED and custom codes give false,
        // and the data may be null.
        onViewCallback(requestCode, Pair.create(resultCode == Activity.RESULT_OK, data));
    }

    /**
     * 发送事件
     */
    public final void onFragmentResult(Object data) {
        // Sends the data to the callback set through setFragmentResult on this same instance; both
        // use the hashCode of this instance's id.
        onViewCallback(getViewId().hashCode(), data);
    }

    /**
     * 设置回调
     */
    public final BestFragment setFragmentResult(ViewCallback<Object> callback) {
        // Replaces any earlier result callback; it is kept until onDestroy clears the map without
        // saved state.
        addViewCallback(getViewId().hashCode(), callback);
        return this;
    }

    /**
     * 异步获取结果
     */
    protected <V> LiveData<V> asyncTask(Callable<V> callable) {
        return kit().executor().asyncTask(callable);
    }

    /**
     * 是否等待任务执行结束
     */
    protected void setWaitForTask(boolean wait) {
        this.waitForTask = wait;
    }

    /**
     * 是否等待任务执行结束
     */
    protected boolean isWaitForTask() {
        return waitForTask;
    }

    protected final <T extends View> T findViewById(@IdRes int id) {
        // Null before the view is created and after it is destroyed.
        return getView() == null ? null : getView().findViewById(id);
    }

    /**
     * @param name   event名称
     * @param params map参数
     */
    protected void logEvent(String name, Map<String, Object> params) {
        kit().event().logEvent(name, params);
    }

    /**
     * The dialog fallback adds whatever this returns, so an override changes the fragment that is
     * added.
     */
    protected Fragment getFragment() {
        return this;
    }

    /**
     * @return true consume event
     */
    protected boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return false;
    }

    protected void onNewIntent(@NonNull Intent intent) {
    }

    protected boolean onBackPressed() {
        return false;
    }

    public interface ViewCallback<V> {

        void onViewCallback(V data);

    }
}
