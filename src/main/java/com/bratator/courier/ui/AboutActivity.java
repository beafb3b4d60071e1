/*
 * Shows the about screen with the app version and rows that open feedback, contact info or an
 * update check. The update check posts the current version name to the server from a worker
 * thread. When the reply's errcode is 0, a dialog shows the new version notes, and confirming
 * starts a download on another worker thread. That thread, and the download helper it calls,
 * report back through mHandler. mHandler turns numbered messages into progress-dialog updates,
 * error toasts or the install step, and installing hands the APK to the system installer and then
 * ends this process.
 */
package com.bratator.courier.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import androidx.core.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements OnClickListener {

  private RelativeLayout mRlFeedback;
  private RelativeLayout mRlHelp;
  private RelativeLayout mRlUpdate;
  private RelativeLayout mRlContact;
  /**
   * Opened in initViews from the "config" preferences; the install branch of mHandler removes the
   * "version" key from it.
   */
  SharedPreferences sp;
  /**
   * Horizontal, non-cancelable progress dialog created once in initViews and reused for every
   * download; it is shown, updated and dismissed through mHandler here, and it is also passed to
   * DownLoadFileTask.getFile.
   */
  private CommonProgressDialog mDialog;
  /**
   * Created while the activity is built on the main thread, so handleMessage runs there and worker
   * threads post here instead of touching views. This class itself posts codes 4, 5 and 6;
   * mHandler is also handed to DownLoadFileTask.getFile, and codes 1 to 3 cast msg.obj to an
   * Integer or a File, so any sender must attach that type.
   */
  Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // Code 1: msg.obj is the current progress as an Integer, on the scale set by code 3.
          mDialog.setProgress((Integer)msg.obj);
          break;

        case 2:
          //安装APK
          SharedPreferences.Editor editor = sp.edit();
          // Code 2: the download finished and msg.obj is the APK File; the saved "version" key is
          // cleared before install, because install ends the process and nothing after it would
          // run.
          editor.remove("version");
          editor.commit();
          if(mDialog.isShowing())
          {
            mDialog.dismiss();
          }
          install((File)msg.obj);
          break;
        case 3:
          //设置进度最大值
          mDialog.setMax((Integer)msg.obj);
          break;
        case 4:
          // Code 4: sent when the download task throws; hides the dialog if it is open and shows
          // an update-failed toast.
          if(mDialog.isShowing())
          {
            mDialog.dismiss();
          }
          CommonUtil.showToast(AboutActivity.this, "更新失败！");
          break;
        case 5:
          // Code 5: sent just before the download starts, once write permission has been
          // confirmed.
          mDialog.show();
          break;
        case 6:
          // Code 6: write permission was not granted, so no download was attempted.
          Toast.makeText(AboutActivity.this,"请设置写入权限！",Toast.LENGTH_SHORT).show();
          break;
        default:
          break;
      }
    }

  };

  protected void onCreate(Bundle savedInstanceState) {
    // The no-title feature has to be requested before setContentView or the platform throws; views
    // are looked up before bindEvents attaches listeners to them.
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.about);
    initViews();
    bindEvents();
  }

  private void bindEvents() {
    mRlFeedback.setOnClickListener(this);
    mRlHelp.setOnClickListener(this);
    mRlContact.setOnClickListener(this);
    mRlUpdate.setOnClickListener(this);
  }

  private void initViews() {
    String theVersion = ((MyApp)getApplication()).getVersionName();
    TextView mVersion = (TextView) findViewById(R.id.tv_about_version);
    // The version name from MyApp is shown with a "V" prefix, e.g. a name of 2.1 shows as V2.1.
    mVersion.setText("V" + theVersion);
    mRlFeedback = (RelativeLayout) findViewById(R.id.rl_about_feedback);
    mRlHelp = (RelativeLayout) findViewById(R.id.rl_about_help);
    mRlHelp.setVisibility(View.GONE);
    mRlContact = (RelativeLayout) findViewById(R.id.rl_about_contact);
    mRlUpdate = (RelativeLayout) findViewById(R.id.rl_about_update);
    sp = getSharedPreferences("config", Context.MODE_PRIVATE);
    mDialog = new CommonProgressDialog(this);
    mDialog.setMessage("正在下载");
    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置进度条的形式为水平进度条
    mDialog.setCancelable(false);//设置是否可以通过点击Back键或取消
    mDialog.setCanceledOnTouchOutside(false);//设置在点击Dialog外是否取消Dialog进度条
  }

  @Override
  public void onClick(View arg0) {
    // Help and contact both open InfoActivity, passing a display title and a relative server path
    // as extras.
    switch (arg0.getId()) {
      case R.id.rl_about_help:
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("title", "功能介绍");
        intent.putExtra("url", "/mobile/home/help");
        startActivity(intent);
        break;
      case R.id.rl_about_contact:
        Intent intent2 = new Intent(this, InfoActivity.class);
        intent2.putExtra("title", "联系我们");
        intent2.putExtra("url", "/mobile/home/contact");
        startActivity(intent2);
        break;
      case R.id.rl_about_update:
        // The update check starts only when a network is available; otherwise a toast is shown and
        // nothing else happens.
        if (NetCheckUtils.isNetAvailable(this)) {
          // updateApp is started from a new thread after a 500 ms pause; an interrupt during the
          // pause skips the check silently.
          new Thread() {
            public void run() {
              super.run();
              try {
                sleep(500);
                updateApp();
              } catch (InterruptedException e) {
              }
            }
          }.start();
        } else {
          CommonUtil.showToast(AboutActivity.this, "网络未连接!");
        }
        break;
      case R.id.rl_about_feedback:
        Intent feedback = new Intent(this, FeedbackActivity.class);
        startActivity(feedback);
        break;
      default:
        break;
    }
  }

  /**
   * Posts the current version name under "vName" to /api/common/getversion with the request tag
   * "updateApp". A reply whose errcode is 0 means an update exists, and its apkUrl and
   * newVersionInfo fill a non-cancelable dialog. Any other errcode, or a reply missing errcode,
   * apkUrl or newVersionInfo (a JSONException), is reported as already up to date. A network error
   * shows a check-failed toast.
   */
  private void updateApp() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("vName", ((MyApp)getApplication()).getVersionName());
    HttpUtil.doPost(this, "/api/common/getversion", "updateApp", map,
        new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
          @Override
          public void onSuccess(JSONObject jsonObject) {
            try {
              if (jsonObject.getInt("errcode") == 0) {
                final String apkUrl = jsonObject.getString("apkUrl");
                MyLogger.e("apkUrl",apkUrl);
                final Dialog dialog = new AlertDialog.Builder(AboutActivity.this).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is shown before its content is replaced, because the AlertDialog
                // installs its own layout when first shown and would otherwise overwrite the
                // custom view.
                dialog.show();
                View view = View.inflate(AboutActivity.this, R.layout.version_update_dialog, null);
                dialog.setContentView(view);
                Button btnOk = (Button) view.findViewById(R.id.btn_update_id_ok);
                Button btnCancel = (Button) view.findViewById(R.id.btn_update_id_cancel);
                TextView tvContent = (TextView) view.findViewById(R.id.tv_update_content);
                tvContent.setText(jsonObject.getString("newVersionInfo"));
                btnOk.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // 关闭对话框
                    if (dialog.isShowing()) {
                      dialog.dismiss();
                    }
                    // 判断有没有SD卡
                    if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                      DownLoadFileThreadTask task = new DownLoadFileThreadTask(apkUrl, Environment.getExternalStorageDirectory() + "/new.apk");
                      // The download runs off the main thread; dialog changes and completion come
                      // back through mHandler.
                      new Thread(task).start();
                    } else {
                      Toast.makeText(AboutActivity.this.getApplicationContext(), "sd卡不可用", Toast.LENGTH_LONG).show();
                    }
                  }
                });

                btnCancel.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if (dialog.isShowing()) {
                      dialog.dismiss();
                    }
                  }
                });
              } else {
                CommonUtil.showToast(AboutActivity.this, "已经是最新版本！");
              }
            } catch (JSONException e) {
              CommonUtil.showToast(AboutActivity.this, "已经是最新版本！");
            }
          }

          @Override
          public void onError(VolleyError volleyError) {
            CommonUtil.showToast(AboutActivity.this, "检查更新失败！");
          }
        });

  }

  /**
   * Runnable for the worker thread that downloads path into filepath. It checks write permission
   * first, asks mHandler to show the dialog (code 5), and then calls DownLoadFileTask.getFile with
   * the dialog and handler. Without permission it sends code 6; any exception from the check or
   * the download sends code 4.
   */
  private class DownLoadFileThreadTask implements Runnable {
    private String path;
    private String filepath;

    public DownLoadFileThreadTask(String path, String filepath) {
      this.path = path;
      this.filepath = filepath;
    }

    @Override
    public void run() {
      try {
        if(PermissionUtils.write(AboutActivity.this))
        {
          //打开对话框
          mHandler.sendEmptyMessage(5);
          DownLoadFileTask.getFile(path, filepath,mDialog, mHandler);
        }else
        {
          mHandler.sendEmptyMessage(6);
        }

      } catch (Exception e) {
        e.printStackTrace();
        mHandler.sendEmptyMessage(4);
      }
    }

  }

  /**
   * Opens the system installer for file with the APK MIME type. From API 24 on, a raw file URI
   * cannot be passed to another app, so the file is wrapped by the FileProvider authority and read
   * permission is granted; older versions get a plain file URI. NEW_TASK lets the installer start
   * in its own task.
   */
  private void install(File file) {
    Intent intent = new Intent();
    intent.setAction("android.intent.action.VIEW");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      //SDK 版本 >= 24 时使用 FileProvider 对Uri进行封装
      Uri apkUri = FileProvider.getUriForFile(this, "com.bratator.courier.fileprovider",file);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    } else {
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    }
    startActivity(intent);//安装
    // Ends this app's process right after handing off to the installer, so callers must finish
    // their own work before calling install.
    Process.killProcess(Process.myPid());
  }



}
