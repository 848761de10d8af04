/*
 * Turns a WebView download start into one Kotlin function call, so a screen can supply its
 * download handling as a lambda.
 */
package com.brivitra.patientengagement.core.webview

import android.webkit.DownloadListener

/**
 * The download listener of a WebView: each file the page starts to download goes to [onDownload]
 * (url, user agent, content disposition, MIME type, length).
 */
class CoreWebViewDownloadManager(
    private val onDownload: (String, String?, String?, String?, Long) -> Unit
) : DownloadListener {

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Passes all five values through unchanged; the nullable ones can reach the lambda as
        // null.
        onDownload(url, userAgent, contentDisposition, mimetype, contentLength)
    }
}
