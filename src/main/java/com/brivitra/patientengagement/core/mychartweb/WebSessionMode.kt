/*
 * Lists the pages the background web session can aim for. Each has the destination name sent to
 * the server and the last path segments that show whether a load has arrived or is still on its
 * way. Each constant also holds the direct URL last fetched for it: cacheDirectUrl sets one, and
 * clearCachedRedirectUrls empties them all.
 */
package com.brivitra.patientengagement.core.mychartweb

/**
 * The pages the background web session loads. [mode] is the destination asked of the server;
 * the load succeeds on a page whose last path segment is in [lastPathSegments], and pages in
 * [ignorePathSegments] are hops on the way there.
 */
enum class WebSessionMode(
    val mode: String,
    val lastPathSegments: List<String>,
    val ignorePathSegments: List<String> = emptyList(),
    val isKeepAlive: Boolean = false
) {
    /** A full login: the login URL's page redeems the token and forwards to the home page. */
    INIT_MODE("home", listOf("Home"), ignorePathSegments = listOf("TokenLogin")),

    /** Switches the logged-in session to another patient and lands on the home page. */
    PROXY_SWITCH("switchpatient", listOf("Home")),

    /**
     * Pings the session; isKeepAlive marks this mode and KEEP_ALIVE_ASP as keep-alive loads.
     */
    KEEP_ALIVE("keepalive", listOf("KeepAlive"), isKeepAlive = true),

    /** The keep-alive page of the site's classic ASP pages. */
    KEEP_ALIVE_ASP("keepaliveasp", listOf("KeepAlive.asp"), isKeepAlive = true),

    /** Logs out; the logout page or the login page it leads to ends it. */
    LOGOUT("logout", listOf("Logout", "Login"));

    /** The direct URL fetched for this mode in the current context, reused until cleared. */
    @Volatile
    var cachedRedirectURL: String? = null
        private set

    /**
     * Replaces any URL cached before for this mode.
     */
    fun cacheDirectUrl(url: String) {
        cachedRedirectURL = url
    }

    companion object {
        /** Forgets the direct URLs of every mode, as they belong to the previous context. */
        @JvmStatic
        fun clearCachedRedirectUrls() {
            // Clears every constant, including those that never cached a URL.
            entries.forEach { it.cachedRedirectURL = null }
        }
    }
}
