/*
 * Serves a MyChart site's static files to WebViews from memory, downloading each file the first
 * time it is needed with the WebView's request headers and cookies. cache and setLoginUrl choose
 * the site host and the login URL that is never kept. overrideWebViewRequest, called for a
 * WebView's resource requests, reads from or fills the LRU map under the object's lock and does
 * the download itself outside the lock. The map, byte total, host and login URL are shared by
 * every caller and guarded by synchronized; enabled is volatile and read without the lock.
 * clearAll also empties the WebViews' disc cache.
 */
package com.brivitra.patientengagement.core.mychartweb.cache

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Keeps in memory the static files (scripts, styles, images, fonts) of the MyChart site, so
 * WebViews load them once per site. Only files of the site set by [cache] or [setLoginUrl] are
 * kept; a new site empties the cache. The least recently used files go first past [MAX_BYTES].
 */
object WebViewDeepCache {

    /**
     * 8 MiB, or 8,388,608 bytes of file data; the map's own overhead is not counted.
     */
    private const val MAX_BYTES = 8L * 1024 * 1024
    /**
     * 30 s, applied to connecting and to each read separately.
     */
    private const val TIMEOUT_MS = 30_000
    /**
     * Compared in lowercase against the text after the last dot of the last path segment.
     */
    private val STATIC_EXTENSIONS = setOf("js", "css", "png", "jpg", "jpeg", "gif", "svg", "webp", "ico", "woff", "woff2", "ttf")

    private class Entry(val mimeType: String, val encoding: String?, val data: ByteArray)

    /**
     * Access order (the true argument): every get or put moves the key to the end, so iteration
     * starts with the least recently used file.
     */
    private val entries = LinkedHashMap<String, Entry>(64, 0.75f, true)
    /**
     * The sum of the entries' data sizes; every put and removal adjusts it.
     */
    private var totalBytes = 0L
    private var siteHost: String? = null
    private var loginUrl: String? = null
    @Volatile
    private var enabled = true

    /** Turns the cache on or off; while off nothing is kept or served and the kept files are dropped. */
    @JvmStatic
    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
        // Turning the cache off drops the files, so turning it on again starts from an empty
        // cache.
        if (!isEnabled) {
            clearRamCache()
        }
    }

    /** Drops the files kept in memory. */
    @JvmStatic
    @Synchronized
    fun clearRamCache() {
        entries.clear()
        totalBytes = 0
    }

    /**
     * Empties the WebViews' own disc cache, which is shared by every WebView of the app. Needs the
     * application's context (IApplicationComponentAPI); runs on the main thread.
     */
    @JvmStatic
    fun clearDiscCache() {
        val context = getApplicationComponentAPI()?.appContext ?: return
        // clearCache(true) empties the disk files as well; a throwaway WebView is made for the
        // call on the main thread, as WebView requires, and then destroyed.
        Handler(Looper.getMainLooper()).post {
            WebView(context).apply {
                clearCache(true)
                destroy()
            }
        }
    }

    /** Empties both the memory and the disc cache. */
    @JvmStatic
    fun clearAll() {
        clearRamCache()
        clearDiscCache()
    }

    /** Makes the site of [url] the one whose files are kept. */
    @JvmStatic
    @Synchronized
    fun cache(url: String?) {
        val host = url?.let { Uri.parse(it).host } ?: return
        // The same host in any letter case keeps the files; a null URL or one with no host changes
        // nothing. Switching from a.org to b.org empties the map and resets the total.
        if (!host.equals(siteHost, ignoreCase = true)) {
            entries.clear()
            totalBytes = 0
            siteHost = host
        }
    }

    /** A login starts at [url]: its site is kept, and the one-time URL itself never is. */
    @JvmStatic
    @Synchronized
    fun setLoginUrl(url: String) {
        cache(url)
        // isKept compares this by exact string, so only this URL is excluded, not other URLs on
        // its page.
        loginUrl = url
    }

    /**
     * The kept copy of a static file of the site for a GET [request], or null to let the WebView
     * load it. With [fetchOnMiss], a file not kept yet is downloaded now, kept and returned.
     */
    @JvmStatic
    fun overrideWebViewRequest(request: WebResourceRequest?, fetchOnMiss: Boolean): WebResourceResponse? {
        val uri = request?.url ?: return null
        if (!enabled) {
            return null
        }
        // Only GET requests for subresources are handled; page documents (main frame) always go to
        // the network.
        if (!request.method.equals("GET", ignoreCase = true) || request.isForMainFrame) {
            return null
        }
        val url = uri.toString()
        synchronized(this) {
            // The lookup runs under the lock; a hit moves the file to the recent end of the LRU
            // order.
            if (!isKept(uri, url)) {
                return null
            }
            entries[url]?.let { return it.toResponse() }
        }
        if (!fetchOnMiss) {
            return null
        }
        // The download runs outside the lock, so one slow file does not hold up lookups from other
        // WebViews; a failed download lets the WebView load the file itself.
        val entry = download(url, request.requestHeaders) ?: return null
        synchronized(this) {
            // The site may have changed while downloading.
            if (isKept(uri, url) && entry.data.size <= MAX_BYTES) {
                // A file larger than MAX_BYTES is returned but not kept. put returns the entry
                // replaced by a concurrent download of the same URL, and its size is taken off the
                // total.
                entries.put(url, entry)?.let { totalBytes -= it.data.size }
                totalBytes += entry.data.size
                val oldest = entries.entries.iterator()
                // Evicts from the front, least recently used first. With 8,000,000 bytes kept and
                // a 500,000-byte file added, the total of 8,500,000 is over 8,388,608, so the
                // oldest files go until it is not; the new file sits last and stays.
                while (totalBytes > MAX_BYTES && oldest.hasNext()) {
                    totalBytes -= oldest.next().value.data.size
                    oldest.remove()
                }
            }
        }
        return entry.toResponse()
    }

    private fun isKept(uri: Uri, url: String): Boolean {
        // /scripts/app.min.js gives js; a segment without a dot gives an empty extension, and the
        // file is not kept.
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
        // Until a site is chosen, nothing is kept.
        return siteHost != null && uri.host.equals(siteHost, ignoreCase = true) &&
            url != loginUrl && extension in STATIC_EXTENSIONS
    }

    /**
     * Each call wraps the bytes in a new stream, so every response reads the entry from the start.
     */
    private fun Entry.toResponse() = WebResourceResponse(mimeType, encoding, ByteArrayInputStream(data))

    private fun download(url: String, headers: Map<String, String>?): Entry? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // The WebView's own request headers and the site's cookies are sent along, so the
            // server answers as it would answer the WebView.
            headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            // Any status but 200 gives null; the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            // "text/css; charset=utf-8" gives the type text/css and the encoding utf-8.
            val contentType = connection.contentType ?: "application/octet-stream"
            val mimeType = contentType.substringBefore(';').trim()
            val encoding = contentType.substringAfter("charset=", "").trim().ifEmpty { null }
            // The whole body is read into memory before it is kept or served, and use closes the
            // stream.
            Entry(mimeType, encoding, connection.inputStream.use { it.readBytes() })
        } catch (e: IOException) {
            // Network and I/O failures, including a malformed URL, give null.
            null
        } finally {
            connection?.disconnect()
        }
    }
}
