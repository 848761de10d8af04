/*
 * Holds a static helper that asks open MyChart pages to reload by sending the action that
 * WebViewReloadBroadcastReceiver listens for.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.broadcast.WebViewReloadBroadcastReceiver;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

/**
 * Helpers for the app's open MyChart pages.
 */
public final class WebViewUtil {

    private WebViewUtil() {
    }

    /** Asks every open MyChart page that listens for it to reload. */
    public static void reloadWebViews(Context context) {
        // Only receivers registered with WebViewReloadBroadcastReceiver.getIntentFilter(), or
        // another filter that has this action, get it.
        BroadcastManager.sendLocalBroadcast(context, WebViewReloadBroadcastReceiver.ACTION_RELOAD_WEBVIEWS);
    }
}
