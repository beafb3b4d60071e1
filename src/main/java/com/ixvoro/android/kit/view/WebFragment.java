/*
 * Hosts a full-size WebView as the fragment's own view and drives it from a title/URL pair held in
 * LiveData. Builder-style setters record that pair and three flags. initView applies the flags,
 * installs the inner clients, and observes the pair so that each value sets the title and loads
 * the URL. The inner WebViewClient sends every navigation back through loadUrl unless
 * shouldUrlLoading claims it, and the inner WebChromeClient drives a thin progress bar and hands
 * downloads off. Lifecycle callbacks forward pause and resume to the WebView, and onDestroy tears
 * it down and nulls the field, which the null checks elsewhere rely on.
 */
package com.ixvoro.android.kit.view;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.Callable;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class WebFragment extends BestFragment {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Holds the latest title/URL pair. LiveData keeps it until initView's observer is registered,
     * so setWebView can be called before the view exists and the observer still receives the value
     * once the fragment is started.
     */
    private MutableLiveData<Pair<String, String>> mViewData = new MutableLiveData<>();
    /**
     * Read only in initView and setWebViewSettings, so changes made after initView has run do not
     * reach the current WebView.
     */
    private boolean mHardware = true, mDebugging = false, mClearCache = false;

    public WebFragment setWebView(String title, String url) {
        // setValue must run on the main thread. Each call replaces the pending pair, and once the
        // pair is observed, a new call reloads the page with the new title and URL.
        mViewData.setValue(Pair.create(title, url));
        return this;
    }

    public WebFragment hardware(boolean hardware) {
        mHardware = hardware;
        return this;
    }

    public WebFragment debugging(boolean debugging) {
        mDebugging = debugging;
        return this;
    }

    public WebFragment clearCache(boolean clear) {
        mClearCache = clear;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The WebView is itself the returned root view and is created from the application context
        // rather than the activity.
        mWebView = new WebView(requireContext().getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        mWebView.setLayoutParams(params);

        // 进度提示
        mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        // Starts at 10 of 100 so that a sliver shows before the first progress callback arrives.
        mProgressBar.setProgress(10);
        mProgressBar.setIndeterminateDrawable(new ColorDrawable(Color.RED));
        // The bar fills the width and is pinned to the top, with its pixel height taken from
        // dppx(1.5f).
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, (int) dppx(1.5f));
        layoutParams.gravity = Gravity.TOP;
        mProgressBar.setLayoutParams(layoutParams);
        // The bar is a child of the WebView itself, so onDestroy's removeAllViews detaches it.
        mWebView.addView(mProgressBar);
        return mWebView;
    }

    protected final WebView webView() {
        return mWebView;
    }

    @Override
    protected void initView() {
        super.initView();

        // 设置WebView
        setWebViewSettings();
        // Runs before any URL is loaded, so a true flag starts the page with an emptied cache,
        // disk files included.
        if (mClearCache) {
            mWebView.clearCache(true);
        }
        mWebView.setWebViewClient(new WebViewClient());
        WebChromeClient chromeClient = new WebChromeClient();
        mWebView.setWebChromeClient(chromeClient);
        // The same chrome client instance also receives download requests.
        mWebView.setDownloadListener(chromeClient);

        // 更新标题和内容
        mViewData.removeObservers(this);
        mViewData.observe(this, new Observer<Pair<String, String>>() {
            @Override
            public void onChanged(Pair<String, String> data) {
                if (data != null) {
                    setTitle(data.first);
                    loadUrl(data.second);
                }
            }
        });
    }

    /**
     * Subclasses can override this to configure settings differently. It runs before the clients
     * are installed and before any load.
     */
    protected void setWebViewSettings() {
        kit().view().setWebSettings(mWebView, mHardware, mDebugging);
    }

    protected void loadUrl(String url) {
        try {
            // The field is null after onDestroy, so late calls, such as one from the observer, are
            // ignored. Any exception from the load is logged instead of propagating.
            if (mWebView != null) {
                mWebView.loadUrl(url);
            }
        } catch (final Exception ex) {
            log(ex);
        }
    }

    @Override
    public void onResume() {
        // Forwards the fragment's resume to the WebView so it resumes its own processing; failures
        // are only printed.
        if (mWebView != null) {
            try {
                mWebView.onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Mirror of onResume, called before the superclass pause.
        if (mWebView != null) {
            try {
                mWebView.onPause();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            kit().runSafely(new Callable<Object>() {
                @Override
                public Object call() {
                    // Blanks the page and drops its history before detaching and destroying, so
                    // nothing keeps rendering while the view is torn down.
                    mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    mWebView.clearHistory();

                    // The view is detached from its parent before destroy, and removeAllViews also
                    // drops the progress bar child.
                    if (mWebView.getParent() != null) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    mWebView.removeAllViews();
                    mWebView.destroy();
                    // Nulling the field makes loadUrl, onKeyDown and the lifecycle forwards skip
                    // the destroyed view.
                    mWebView = null;
                    return null;
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history while there is any, consuming the key. At the first
        // page it falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hook for subclasses: return true to handle the URL themselves, in which case the WebView
     * does not load it. The default false lets every link load in place.
     */
    protected boolean shouldUrlLoading(WebView view, String url) {
        return false;
    }

    public class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!shouldUrlLoading(view, url)) {
                loadUrl(url);
            }
            // Returning true tells the WebView not to navigate on its own; the load, if any, goes
            // through loadUrl above.
            return true;
        }

        /**
         * Request-based overload used on API 21 and up. It extracts the URL and applies the same
         * rule.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!shouldUrlLoading(view, url)) {
                loadUrl(url);
            }
            return true;
        }
    }

    public class WebChromeClient extends android.webkit.WebChromeClient implements DownloadListener {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Example: 45 shows the bar at 45 of 100, while 100 hides it until a later load
            // reports less than 100 and makes it visible again.
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Each download is passed on as its URL only to kit().view().startActionView; the user
            // agent, MIME type and length are not used.
            kit().view().startActionView(getContext(), url);
        }
    }
}
