/*
 * Extends WebViewClient only to flush cookies after each page load. A subclass that overrides
 * onPageFinished must call super to keep that flush.
 */
package com.brivitra.patientengagement.core.webview;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The base web view client of the app's web screens: once a page has loaded, its cookies are
 * written to storage so the session survives the app being stopped.
 */
public class CoreWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushes the process-wide cookie store, which all WebViews share.
        CookieManager.getInstance().flush();
    }
}
