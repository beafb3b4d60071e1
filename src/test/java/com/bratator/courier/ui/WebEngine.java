package com.bratator.courier.ui;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's web engine for runs on the host (Robolectric's WebView loads nothing): it fetches and
 * draws nothing, but reports each page it is asked for as loaded, as a phone's engine does once the
 * page has come (the page started, progress 100, the page finished). Use with
 * {@code @Config(shadows = WebEngine.class)}.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
