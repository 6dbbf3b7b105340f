package com.cylara.maj.view.bridge.core;

import android.app.Activity;
import android.webkit.WebView;

/**
 * What every bridge needs: the activity, for its UI thread, and the WebView of the page.
 */
public class BridgeContext {
    private final Activity activity;
    private final WebView webView;

    public BridgeContext(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }
}
