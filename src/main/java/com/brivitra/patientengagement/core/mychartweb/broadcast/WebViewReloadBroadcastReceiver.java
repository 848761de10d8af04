/*
 * Reloads the WebView it was given whenever a broadcast with ACTION_RELOAD_WEBVIEWS arrives.
 * getIntentFilter gives the filter to register it with, and setWebView names the view it reloads.
 */
package com.brivitra.patientengagement.core.mychartweb.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Reloads one WebView when the app asks every open MyChart page to reload (after a web workflow
 * changed data they show). The WebView is held weakly, so a closed page is not kept alive.
 */
public class WebViewReloadBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RELOAD_WEBVIEWS = "com.brivitra.patientengagement.core.mychartweb.ACTION_RELOAD_WEBVIEWS";

    /**
     * Starts empty, so a broadcast that arrives before setWebView does nothing.
     */
    private WeakReference<WebView> webView = new WeakReference<>(null);

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_RELOAD_WEBVIEWS);
    }

    public void setWebView(WebView webView) {
        // Replaces any earlier view, so one receiver reloads one WebView at a time.
        this.webView = new WeakReference<>(webView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WebView view = webView.get();
        // The action check ignores other intents even if the receiver is registered with a wider
        // filter; a collected WebView or a null intent is skipped.
        if (view != null && intent != null && ACTION_RELOAD_WEBVIEWS.equals(intent.getAction())) {
            view.reload();
        }
    }
}
