/*
 * Shows a web page with a title, both taken from the "title" and "url" intent extras, and exposes
 * this activity to page JavaScript as "share". Page script can call actionFromJs to open a share
 * panel, and a successful share is reported through shareCall to "/api/user/doshareactivity".
 * Script can also call callPhone, which dials only when the current page's host matches the base
 * URL host or the start url's host. A progress dialog opened in initViews is dismissed when
 * loading reaches 100.
 */
package com.bratator.courier.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.ProgressDialogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InfoActivity extends BaseActivity {
    WebView wbInfo;
    TextView mTvTitle;
    /**
     * url is either a full URL, for one specific title, or a path appended to the base URL.
     */
    String title, url;// 标题

    ProgressDialog pdLoading;
    int screenW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);

        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // initViews must run first so that wbInfo exists, with JavaScript and the "share"
        // interface set up, before bindEvents calls loadUrl.
        initViews();
        // 绑定事件
        bindEvents();
    }

    private void bindEvents() {
        // For this one title, url is used as given with "&tel=" and the saved phone appended, so
        // url is expected to already contain a query string.
        if (title.equals("蜂达达客服")) {
            UserAccountUtil userAccountUtil = new UserAccountUtil(this);
            UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
            wbInfo.loadUrl(url + "&tel=" + userInfo.getPhone());
        } else {
            // The base is the "courier.legacyUrl" system property when it is set, and the baseUrl
            // resource otherwise; url is appended as a path.
            wbInfo.loadUrl(System.getProperty("courier.legacyUrl", getResources().getString(R.string.baseUrl)) + url);
        }

        wbInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link navigation loads inside this WebView instead of leaving the app;
                // returning true tells WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }
        });
        wbInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final 100 progress report dismisses the dialog opened in initViews.
                if (newProgress == 100) {
                    // 网页加载完成
                    ProgressDialogUtils.dismissProgressDialog();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tv_info_title);
        mTvTitle.setText(title);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenW = wm.getDefaultDisplay().getWidth();
        wbInfo = (WebView) findViewById(R.id.wv_info);
        wbInfo.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity's @JavascriptInterface methods, actionFromJs and callPhone, to
        // page script under the name "share".
        wbInfo.addJavascriptInterface(this, "share");
        // Every load goes to the network instead of the cache.
        wbInfo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        ProgressDialogUtils.showProgressDialog(this, "加载中，请稍后……");
    }

    /**
     * js分享回调
     */
    @JavascriptInterface
    public void actionFromJs() {
        // JavaScript interface calls arrive off the UI thread, so the share panel is built on the
        // UI thread. The panel offers two platforms, and an exception while building it is caught
        // and ignored.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UMImage image = new UMImage(InfoActivity.this, R.drawable.app_icon);
                    new ShareAction(InfoActivity.this).withMedia(image)
                            .withTitle("蜂达达-业务电话天天送，短信低至一分钱")
                            .withText("蜂达达派件神器，短信全网最低，低至1分钱一条，诚邀体验！！")
                            .withTargetUrl(getResources().getString(R.string.shareUrl))
                            .setDisplayList(SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(new UMShareListener() {
                                @Override
                                public void onResult(SHARE_MEDIA platform) {
                                    Toast.makeText(InfoActivity.this, " 分享成功啦", Toast.LENGTH_SHORT).show();
                                    // The server is notified only on a successful share, not on
                                    // error or cancel.
                                    shareCall();
                                }

                                @Override
                                public void onError(SHARE_MEDIA platform, Throwable t) {
                                    Toast.makeText(InfoActivity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA platform) {
                                    Toast.makeText(InfoActivity.this, " 分享取消了", Toast.LENGTH_SHORT).show();
                                }
                            }).open();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * js拨打电话回调
     */
    @JavascriptInterface
    public void callPhone(final String phone) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getUrl() must be read on the UI thread, which is why the host check sits inside
                // the Runnable instead of before it.
                if (!isOwnPage(wbInfo.getUrl())) {
                    return;
                }
                // Dials only when PermissionUtils.call returns true; otherwise the user is told
                // that phone permission was refused.
                if (PermissionUtils.call(InfoActivity.this)) {
                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));// 启动
                    startActivity(phoneIntent);
                } else {
                    CommonUtil.showToast(InfoActivity.this, "电话权限被拒绝，请前往打开。");
                }
            }
        });
    }

    /**
     * Returns false for a null URL or a URL without a host. Otherwise it compares hosts
     * case-insensitively against the base URL's host and the start url's host. When url is a
     * relative path its host is null, equalsIgnoreCase(null) is false, and only the base host can
     * match.
     */
    private boolean isOwnPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        String host = Uri.parse(pageUrl).getHost();
        if (host == null) {
            return false;
        }
        String baseHost = Uri.parse(System.getProperty("courier.legacyUrl", getResources().getString(R.string.baseUrl))).getHost();
        String startHost = url == null ? null : Uri.parse(url).getHost();
        return host.equalsIgnoreCase(baseHost) || host.equalsIgnoreCase(startHost);
    }

    /**
     * 分享回调接口
     */
    public void shareCall(){
        // Runs only for a logged-in user. The response's errcode is read but not acted on, and
        // network errors are ignored.
        UserAccountUtil userAccountUtil = new UserAccountUtil(this);
        if(userAccountUtil.hasLogin()){
            UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
            Map<String, String> map = new HashMap<String, String>();
            map.put("accesstoken", userInfo.getToken());
            HttpUtil.doPost(InfoActivity.this, "/api/user/doshareactivity", "doShareActivity", map, new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        result.getInt("errcode");
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

}
