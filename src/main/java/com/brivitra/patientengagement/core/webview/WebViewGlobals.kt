/*
 * Holds handling that applies to every WebView at once. handleRenderProcessGone only logs and
 * clears the background web session's stored state.
 */
package com.brivitra.patientengagement.core.webview

import android.content.Context
import android.util.Log
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager

/**
 * What the app does for all its WebViews at once.
 */
object WebViewGlobals {

    /**
     * A WebView renderer died. The WebViews it drew, the background session's too, are gone, so
     * the background web session is forgotten and the next page starts a new one.
     */
    @JvmStatic
    fun handleRenderProcessGone(context: Context) {
        // The context is used only for its package name in the log message.
        Log.w("WebViewGlobals", "WebView render process gone in ${context.packageName}; web session reset")
        WebSessionManager.clearSessionContext()
        WebSessionManager.clearSessionUrl()
    }
}
