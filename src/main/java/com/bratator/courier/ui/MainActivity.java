/*
 * Hosts three bottom tabs (home, trends, me) as fragments in one container and runs the app-update
 * flow. onCreate registers this activity with MyApp, requests any listed permission not yet
 * granted and opens tab 0. When a network is available, it also starts a thread that waits 1.5 s
 * and then asks the server for version info. A reply with errcode 0 shows an update dialog.
 * Confirming it starts a download thread that reports to mHandler by message codes 1–6, and
 * completion leads to install(), which checks the APK's signature. Two Back presses within 5 s go
 * to the home screen.
 */
package com.bratator.courier.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.customview.CommonProgressDialog;
import com.bratator.courier.engine.DownLoadFileTask;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyLogger;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    LinearLayout llHomeTab;
    LinearLayout llTrendsTab;
    LinearLayout llMeTab;
    ImageButton ibHomeIcon;
    ImageButton ibTrendsIcon;
    ImageButton ibMeIcon;
    TextView tvHome;
    TextView tvTrends;
    TextView tvMe;

    FragmentManager fm;
    Fragment tabHome;
    Fragment tabTrends;
    Fragment tabMe;
    private long exitTime = 0;
    /**
     * Horizontal download progress dialog, built in initViews and afterwards changed only from
     * mHandler messages.
     */
    private CommonProgressDialog mDialog;
    /**
     * Assigned only when a download completes (message 2).
     */
    private SharedPreferences sp;
    /**
     * Permissions checked at startup; only those not yet granted are requested, under request code
     * 111.
     */
    private String[] perArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        ((MyApp) getApplication()).mainActivity = MainActivity.this;
        initViews();
        initEvents();
        // The request is asynchronous, so the tab setup below goes ahead without waiting for the
        // user's answer.
        requestMissingPermissions(perArray, 111);
        fm = getSupportFragmentManager();
        // fm must be set before this call, because setSelectWithIndex starts a transaction on it.
        setSelectWithIndex(0);
        // The version check runs only if the network is reachable at startup; the thread sleeps
        // 1500 ms before updateApp, and an interruption is only logged before the check proceeds.
        if (NetCheckUtils.isNetAvailable(MainActivity.this)) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateApp();
                }
            }).start();
        }
    }


    private void initEvents() {
        llHomeTab.setOnClickListener(this);
        llTrendsTab.setOnClickListener(this);
        llMeTab.setOnClickListener(this);
    }

    private void initViews() {
        llHomeTab = (LinearLayout) findViewById(R.id.ll_home_tab);
        llTrendsTab = (LinearLayout) findViewById(R.id.ll_trends_tab);
        llMeTab = (LinearLayout) findViewById(R.id.ll_me_tab);
        ibHomeIcon = (ImageButton) findViewById(R.id.ib_home_icon);
        ibTrendsIcon = (ImageButton) findViewById(R.id.ib_trends_icon);
        ibMeIcon = (ImageButton) findViewById(R.id.ib_me_icon);
        tvHome = (TextView) findViewById(R.id.tv_home_title);
        tvTrends = (TextView) findViewById(R.id.tv_trends_title);
        tvMe = (TextView) findViewById(R.id.tv_me_title);
        // Built once and made non-cancelable, so neither Back nor an outside touch can close it
        // during a download.
        mDialog = new CommonProgressDialog(this);
        mDialog.setMessage("正在下载");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * 申请尚未授予的权限
     */
    protected void requestMissingPermissions(String[] permArray, int requestCode) {
        List<String> deniedPerms = new ArrayList<String>();
        // A null array is treated as empty, so nothing is requested.
        for (int i = 0; permArray != null && i < permArray.length; i++) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, permArray[i]) != PackageManager
                    .PERMISSION_GRANTED) {
                deniedPerms.add(permArray[i]);
            }
        }
        int denyPermNum = deniedPerms.size();
        // No request is made when every permission is already granted.
        if (denyPermNum != 0) {
            ActivityCompat.requestPermissions(this,
                    deniedPerms.toArray(new String[denyPermNum]),
                    requestCode);
        }
    }


    private void updateApp() {
        Map<String, String> map = new HashMap<>();
        String appVersion = ((MyApp) getApplication()).getVersionName();
        map.put("vName", appVersion);
        HttpUtil.doPost(MainActivity.this, "/api/common/getversion", "updateApp", map, new BaseVolley(MainActivity.this, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    // Any reply with errcode 0 is treated as an available update; this code makes
                    // no further version comparison before showing the dialog.
                    if (errcode == 0) {
                        final String apkUrl = jsonObject.getString("apkUrl");
                        MyLogger.e("apkUrl", apkUrl);
                        // The dialog ignores Back and outside touches, so the user must choose one
                        // of its two buttons.
                        final Dialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        final View view = View.inflate(MainActivity.this, R.layout.version_update_dialog, null);
                        // setContentView is called after show(), so the custom layout replaces the
                        // content the dialog installs when it is first shown.
                        dialog.setContentView(view);
                        Button btnOk = (Button) view.findViewById(R.id.btn_update_id_ok);
                        Button btnCancel = (Button) view.findViewById(R.id.btn_update_id_cancel);
                        TextView tvContent = (TextView) view.findViewById(R.id.tv_update_content);
                        tvContent.setText(jsonObject.getString("newVersionInfo"));
                        btnOk.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The APK is written to new.apk at the root of external storage;
                                // if storage is not mounted, nothing downloads and a toast says
                                // so.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    DownLoadFileThreadTask task = new DownLoadFileThreadTask(apkUrl,
                                            Environment.getExternalStorageDirectory() + "/new.apk");
                                    new Thread(task).start();

                                } else {
                                    Toast.makeText(MainActivity.this.getApplicationContext(), "sd卡不可用",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                try {
                                    // needUpdate 1 marks a forced update, and declining it kills
                                    // the app process. Any other value, or a missing field
                                    // (logged), just closes the dialog.
                                    if (jsonObject.getInt("needUpdate") == 1) {
                                        Process.killProcess(Process.myPid());
                                    }
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }

                            }
                        });
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }

    /**
     * Runs the download off the UI thread and posts to mHandler: 5 before starting, 6 when write
     * permission is missing, 4 on any exception. Codes 1, 2 and 3 are not sent here; getFile
     * receives mHandler and mDialog as arguments.
     */
    private class DownLoadFileThreadTask implements Runnable {

        private String path;
        private String filepath;

        public DownLoadFileThreadTask(String path, String filepath) {
            this.path = path;
            this.filepath = filepath;
        }

        public void run() {
            try {
                if (PermissionUtils.write(MainActivity.this)) {
                    mHandler.sendEmptyMessage(5);
                    DownLoadFileTask.getFile(path, filepath, mDialog, mHandler);
                } else {
                    mHandler.sendEmptyMessage(6);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Message codes: 1 sets the progress and 3 the maximum (each an Integer in obj), 5 shows the
     * dialog, 2 carries the downloaded File and starts installation, 4 reports a failure and 6
     * asks for write permission. Other codes are ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 更新进度
                    mDialog.setProgress((Integer) msg.obj);
                    break;

                case 2:
                    // Removes the stored "version" key from the config preferences before
                    // installing; commit() writes synchronously.
                    sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("version");
                    editor.commit();
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // obj must be a File for this code; install() rejects null or non-file values
                    // through hasSameSignature.
                    install((File) msg.obj);
                    break;

                case 3:
                    mDialog.setMax((Integer) msg.obj);
                    break;

                case 4:
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    CommonUtil.showToast(MainActivity.this, "更新出了点问题哟~");
                    break;

                case 5: // 下载中
                    mDialog.show();
                    break;
                case 6:// 设置权限
                    Toast.makeText(MainActivity.this, "请设置写入权限！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Returns true only when the archive can be parsed, has this app's package name and has a
     * signer set equal to the installed app's. Both sides are compared as sets, so signature order
     * does not matter. Null, empty or unknown-package cases all return false.
     */
    private boolean hasSameSignature(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (current.signatures == null || current.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(current.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void install(File file) {
        // A mismatch shows the same toast as a download failure, and the file is not installed.
        if (!hasSameSignature(file)) {
            CommonUtil.showToast(MainActivity.this, "更新出了点问题哟~");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this, "com.bratator.courier.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
        // 结束当前客户端
        Process.killProcess(Process.myPid());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_home_tab:
                setSelectWithIndex(0);
                break;
            case R.id.ll_trends_tab:
                setSelectWithIndex(1);
                break;
            case R.id.ll_me_tab:
                setSelectWithIndex(2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * When the activity is recreated from saved state, it does not rebuild its tabs; it restarts
     * from SplashActivity and closes itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 选中项
     *
     * @param index 哪一个Tab 0 = home,1 = trends,2 = me
     */
    public void setSelectWithIndex(int index) {
        FragmentTransaction ft = fm.beginTransaction();
        hideFragments(ft);
        resetTab();
        switch (index) {
            case 0:
                ibHomeIcon.setImageResource(R.drawable.tabbar_home_selected);
                tvHome.setTextColor(getResources().getColor(R.color.tab_hl_color));
                // Fragments are created on first use and kept; later switches only hide and show
                // them, so each instance lasts across tab changes.
                if (tabHome == null) {
                    tabHome = new HomeActivity();
                    ft.add(R.id.fl_main_content, tabHome);
                } else {
                    ft.show(tabHome);
                }
                break;
            case 1:
                ibTrendsIcon.setImageResource(R.drawable.tabbar_activity_selected);
                tvTrends.setTextColor(getResources().getColor(R.color.tab_hl_color));
                if (tabTrends == null) {
                    tabTrends = new TrendsActivity();
                    ft.add(R.id.fl_main_content, tabTrends);
                } else {
                    ft.show(tabTrends);
                }
                break;
            case 2:
                ibMeIcon.setImageResource(R.drawable.tabbar_me_selected);
                tvMe.setTextColor(getResources().getColor(R.color.tab_hl_color));
                if (tabMe == null) {
                    tabMe = new MeActivity();
                    ft.add(R.id.fl_main_content, tabMe);
                } else {
                    ft.show(tabMe);
                }
                break;
            default:
                break;
        }
        ft.commit();
    }

    /**
     * 隐藏Fragment
     */
    private void hideFragments(FragmentTransaction ft) {
        if (tabHome != null) {
            ft.hide(tabHome);
        }
        if (tabTrends != null) {
            ft.hide(tabTrends);
        }
        if (tabMe != null) {
            ft.hide(tabMe);
        }
    }

    /**
     * 重置Tabs
     */
    private void resetTab() {
        ibHomeIcon.setImageResource(R.drawable.tabbar_home);
        ibTrendsIcon.setImageResource(R.drawable.tabbar_activity);
        ibMeIcon.setImageResource(R.drawable.tabbar_me);
        tvHome.setTextColor(getResources().getColor(R.color.tab_color));
        tvTrends.setTextColor(getResources().getColor(R.color.tab_color));
        tvMe.setTextColor(getResources().getColor(R.color.tab_color));
    }


    /**
     * backCount is 0 or 1: the first Back press records its time and arms the exit, and a second
     * press within 5 s goes home.
     */
    private int backCount = 0;
    private long backTimeStart;// 开始时间
    private long backTimeEnd;// 结束时间

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果点击了退回按钮,记录时间,并提示"再按一次退出程序"
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && backCount == 0) {
            backTimeStart = new Date().getTime();
            CommonUtil.showToast(MainActivity.this, "再按一次退出程序");
            backCount++;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && backCount == 1) {
            // 记录第二次点击的时间和第一次点击的时间
            backTimeEnd = new Date().getTime();
            // 如果小于5秒,回到桌面;否则以本次点击作为新的开始时间并再次提示
            if (backTimeEnd - backTimeStart < 5000) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
                // Example: presses at t=0 and t=3000 ms are 3000 < 5000 apart, so this one goes
                // home and resets the count. A second press at t=6000 instead becomes the new
                // start time and shows the hint again.
                backCount = 0;
            } else {
                backTimeStart = backTimeEnd;
                CommonUtil.showToast(MainActivity.this, "再按一次退出程序");
            }
        } else {
            // Other keys and repeated Back events get the default handling.
            return super.onKeyDown(keyCode, event);
        }
        // Handled Back presses return true, so the default handling does not finish the activity.
        return true;
    }
}
