/*
 * Connects a MyChart page's WebView to the app's download path and handles the page's back
 * presses, through top-level functions that take the fragment. configureWebView builds a
 * CoreWebViewDownloadManager whose callback calls downloadFile, stores it on the fragment and
 * registers it as the WebView's download listener. downloadFile then passes each file to an
 * ExternalJumpDialogFragment that targets the fragment. handleBack uses the fragment's
 * ignoreBackPress, webView and pdfLoadedInWebView state to choose between going back in history
 * and closing.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager

/**
 * Files the page downloads go to the fragment's download manager, which hands them to [downloadFile].
 */
fun configureWebView(fragment: MyChartWebViewFragment, context: Context, webView: WebView?) {
    // Without a WebView nothing is wired, and the fragment's downloadManager stays as it was.
    if (webView == null) return
    val manager = CoreWebViewDownloadManager { url, userAgent, contentDisposition, mimeType, length ->
        downloadFile(fragment, url, userAgent, contentDisposition, mimeType, length)
    }
    // The manager is stored on the fragment before it becomes the WebView's listener, so the
    // fragment holds the same manager that receives the page's downloads.
    fragment.downloadManager = manager
    webView.setDownloadListener(manager)
}

/**
 * Asks the user to download the file (the external jump dialog with DOWNLOAD_FILE); the fragment
 * queues it with the system download manager when they agree. Null values and a length of -1 mean
 * unknown.
 */
fun downloadFile(
    fragment: MyChartWebViewFragment,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?,
    contentLength: Long,
) {
    // A fragment that is no longer attached gets no dialog, since parentFragmentManager needs an
    // attached fragment.
    if (!fragment.isAdded) return
    val args = FileDownloadArgs(url, userAgent, contentDisposition, mimeType, contentLength)
    val dialog = ExternalJumpDialogFragment.newInstance(ExternalJumpDialogFragment.Action.DOWNLOAD_FILE, Uri.parse(url), args)
    // The dialog gets this fragment as its target, which is the fragment that queues the download
    // once the user agrees.
    @Suppress("DEPRECATION")
    dialog.setTargetFragment(fragment, 0)
    dialog.show(fragment.parentFragmentManager, null)
}

/**
 * Back goes back in the page's history; with none (or when the page was a PDF shown directly)
 * the page closes. Nothing happens while back presses are ignored.
 */
fun handleBack(fragment: MyChartWebViewFragment) {
    if (fragment.ignoreBackPress) return
    val webView = fragment.webView
    // A page with history still closes when pdfLoadedInWebView is set: canGoBack true with a PDF
    // shown leads to closeOrFinish.
    if (webView != null && webView.canGoBack() && !fragment.pdfLoadedInWebView) {
        webView.goBack()
    } else {
        fragment.closeOrFinish()
    }
}
