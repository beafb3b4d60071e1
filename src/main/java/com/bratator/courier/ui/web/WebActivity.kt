/*
 * Shows one web page inside the app: onInitView reads the "url" extra from the launching intent,
 * picks a toolbar title from the URL's last path segment, configures the WebView settings and then
 * loads the URL. setLayoutId supplies the layout that holds progress_webView, which is reached
 * through the synthetic import.
 */
package com.bratator.courier.ui.web

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings

import com.bratator.courier.R
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.util.Title
import com.bratator.courier.widget.ProgressWebView
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {
    private var webUrl = ""
    private var activityTitle = "查看"

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        // The extra is put on the intent by toWebActivity in util/Common.kt.
        webUrl = intent.getStringExtra("url")!!
        // With an empty URL the screen keeps its current title, and nothing is configured or
        // loaded.
        if (webUrl.isEmpty()) return
        // The known articles get a named title by their id (the URL's last segment), whichever
        // host the caller names; any other URL keeps the default.
        when (webUrl.substringAfterLast('/')) {
            "6061b3cb45a143023a98aa3d" -> activityTitle = "充值说明"
            "606ff0d871897f04091ee066" -> activityTitle = "客服咨询"
            "6061b1b345a143023a98a331" -> activityTitle = "用户协议"
            "6061b38b71897f040904ecc3" -> activityTitle = "隐私政策"
        }
        Title.setTitle(this, activityTitle)
        // All settings are applied before loadUrl, so the first page load already uses them.
        val settings: WebSettings = progress_webView.settings
        settings.setAppCacheEnabled(false)
        // 设置页面自适应移动之
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // 设置是否支持访问Content Provider的内容
        settings.allowContentAccess = true
        //加载的页面自适应手机屏幕大小
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.pluginState = WebSettings.PluginState.ON
        progress_webView.requestFocus()
        progress_webView.webChromeClient = WebChromeClient()
        progress_webView.loadUrl(webUrl)
    }

    override fun setLayoutId(): Int = R.layout.activity_web

}
