/*
 * Drives a hidden, off-screen WebView that opens, keeps alive, switches and logs out a web session
 * for the current user, patient and encounter. Public entry points wrap each request in a
 * WebSessionEvent and post it to one WebSessionEventQueue. The queue runs events one after another
 * in a coroutine through handleSessionEvent. A handler may load a URL in a newly built WebView and
 * suspend on a CompletableDeferred, which the custom WebViewClient completes from page callbacks
 * or from a timer. All shared state lives in one replaceable WebSessionManagerState; clearing the
 * session cancels the ping timer, removes cookies and drops cached redirect URLs.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.extensions.removeAllButLast
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.ifFalse
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Manages web session requests.
 */
object WebSessionManager {

    /**
     * Once disableDirectUrl sets this, getWebRequestToLoad still fetches direct URLs but no longer
     * caches them in the mode. Nothing in this object sets it back.
     */
    private var directUrlDisabled = false
    /**
     * Delay before the next keep-alive ping after a session update or a successful ping. The
     * default is 30 s, and only setPingIntervalSeconds changes it.
     */
    private var pingTimeMilliseconds: Long = 30000L
    /**
     * Single holder for all mutable session data. resetSessionState replaces the whole instance,
     * so the old queue, handler and WebView reference go with it.
     */
    private var sessionState = WebSessionManagerState()
    /**
     * Read once, when the object is first initialised, so later changes to isSessionManagerReady
     * are not seen here. Several setters and getSessionDebugString consult it before acting.
     */
    private val apiAvail = getApplicationComponentAPI()?.isSessionManagerReady ?: false

    /**
     * Private, so it never escapes as a type callers can name. It is raised by the page-load timer
     * and by keepAlivePing, and the handlers that await a load catch it as a plain Exception.
     */
    private class TimeoutException : Exception("Web session timed out")

    /**
     * When SSO post data is present, the URL is POSTed with that body and the prepared headers are
     * not sent. Otherwise a GET carries the headers captured in WebSessionUrlRequest.
     */
    private fun loadWebRequest(webView: WebView, request: WebSessionUrlRequest) {
        when (val postData = request.postDataForSso) {
            null -> webView.loadUrl(request.url, request.httpHeaders)
            else -> webView.postUrl(request.url, postData)
        }
    }

    /**
     * Turns the callbacks of one background page load into a single result on callback. The result
     * is true when a final page ends in one of the mode's lastPathSegments and false on a matching
     * error. If no callback arrives within the timeout window, callback completes exceptionally
     * with TimeoutException. createWebView builds a new instance for every WebView it creates.
     */
    private class WebSessionManagerWebViewClient(
        private var resultMode: WebSessionMode,
        private var callback: CompletableDeferred<Boolean>
    ) : WebViewClient() {
        /**
         * Completing exceptionally makes the await in fireBackgroundWebView throw. A deferred that
         * is already complete ignores later completions, so the timer changes nothing once a
         * result is set.
         */
        private var timeoutRunnable = Runnable {
            callback.completeExceptionally(TimeoutException())
        }

        /**
         * Uses the main looper, so the timeout runs on the UI thread.
         */
        private var webTimeoutHandler = Handler(Looper.getMainLooper())
        /**
         * An inactivity window rather than a total limit. Each page start, page finish and
         * uncached resource request restarts it, so a long chain of redirects can take well over 3
         * s in all.
         */
        private var webTimeoutDurationMilliseconds: Long = 3000L
        /**
         * URL of the most recent main navigation. Error callbacks for other resources, such as
         * images or scripts, are compared against it and ignored.
         */
        private var lastUrl: String? = null

        /**
         * Only the value is lowercased; the name is matched exactly as getQueryParameter matches
         * it. For example, ?mode=Error yields "error", but ?Mode=error yields null.
         */
        private fun Uri.getQueryParameterIgnoreCase(name: String): String? {
            val value = getQueryParameter(name) ?: return null
            return value.lowercase()
        }

        /**
         * Compares only the final path segment, ignoring case. For example, ".../Home/KeepAlive"
         * matches "keepalive". A URI with no path segments gives false.
         */
        private fun Uri.endsWithLastPathSegment(segment: String): Boolean {
            return lastPathSegment?.equals(segment, ignoreCase = true) ?: false
        }

        /**
         * The timer starts at construction, before any URL is loaded, so the time spent setting up
         * the WebView counts toward the first window.
         */
        init {
            resetTimeout()
        }

        /**
         * Removes the timer before completing, so a pending timeout cannot replace this result.
         */
        private fun finishRequest(success: Boolean) {
            webTimeoutHandler.removeCallbacks(timeoutRunnable)
            callback.complete(success)
        }

        /**
         * Used when the awaiting coroutine is cancelled, so the timer does not later complete a
         * deferred that no one awaits.
         */
        fun cancelTimeout() {
            webTimeoutHandler.removeCallbacks(timeoutRunnable)
        }

        /**
         * Removing before posting leaves exactly one pending timeout and restarts the full window.
         */
        private fun resetTimeout() {
            webTimeoutHandler.removeCallbacks(timeoutRunnable)
            webTimeoutHandler.postDelayed(timeoutRunnable, webTimeoutDurationMilliseconds)
        }

        /**
         * Decides the outcome each time a page finishes. A page whose last segment is in
         * ignorePathSegments only restarts the timer and waits for the next page. Otherwise,
         * mode=error in the query means failure, and any other page succeeds only if its last
         * segment is in lastPathSegments.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val uri = Uri.parse(url)
            if (uri == null) {
                finishRequest(false)
                view?.destroy()
            }

            resetTimeout()
            // Intermediate pages named by the mode end here without completing the request.
            if (resultMode.ignorePathSegments.any { uri.endsWithLastPathSegment(it) }) {
                return
            }

            var success = false
            // The value is already lowercased, so "ERROR" and "Error" also count as an error page.
            val errorNoResults = uri.getQueryParameterIgnoreCase("mode") == "error"
            if (!errorNoResults) {
                success = resultMode.lastPathSegments.any { uri.endsWithLastPathSegment(it) }
            }

            // In a headless-auth session, a keep-alive page that matches the mode is not enough on
            // its own. The page body is also read, and a body equal to the text 0 counts as
            // failure.
            if (success && resultMode.isKeepAlive && WebSessionManager.isHeadlessAuthSession() && view != null) {
                // Check if JS is reporting an error about the session.
                view.evaluateJavascript("document.body.innerHTML") { value ->
                    val hasValue = value?.trim() != "\"0\""

                    finishRequest(hasValue)
                }
            } else {
                finishRequest(success)
            }
        }

        /**
         * Stores the main navigation URL before calling super, so the error callbacks can tell
         * main-page failures from subresource failures.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            resetTimeout()
            lastUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // On a null request, toString gives the text "null", which matches only if lastUrl is
            // that same text. Errors on subresources leave the request running.
            if (request?.url.toString().equals(lastUrl)) {
                finishRequest(false)
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Returns at once for any request whose URL differs from lastUrl, so HTTP errors on
            // subresources are skipped.
            if (request?.url.toString().equals(lastUrl).ifFalse() != null) { return }

            // The elvis operator binds tighter than >=, so a missing response counts as status 200
            // and is ignored. A status of 400 or above, such as 404, ends the load with false.
            if (errorResponse?.statusCode ?: 200 >= 400) {
                finishRequest(false)
            }
        }

        /**
         * Called off the main thread for every resource the page requests. A favicon request gets
         * an empty reply, and a deep-cache hit is returned as is. Any other request restarts the
         * timer and is passed to handleNavigationUrl before the default loading.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (request?.url.toString().endsWith("/favicon.ico", true)) {
                // A favicon request is answered locally with an empty body, so it never reaches
                // the network or restarts the timer.
                return WebResourceResponse("image/png", null, ByteArrayInputStream(byteArrayOf()))
            }

            // The false argument is passed as is to the deep cache. A non-null cached response is
            // returned without restarting the timeout.
            val cacheResult = WebViewDeepCache.overrideWebViewRequest(request, false)
            return cacheResult ?: run {
                resetTimeout()
                WebSessionManager.handleNavigationUrl(request?.url)
                // This return exits shouldInterceptRequest itself, not just the run block.
                return super.shouldInterceptRequest(view, request)
            }
        }
    }

    // Fire a web view to validate the session
    private suspend fun fireBackgroundWebView(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        resultMode: WebSessionMode,
        useDirect: Boolean = false,
        defaultUrl: String? = null,
        parameters: List<Parameter>? = null
    ): Boolean {
        // Returns false without loading anything when canStartSession refuses. That happens when
        // the debugging-session flag is off, the state is busy, or a non-direct load finds the
        // patient's features failed or still loading.
        val canStart = canStartSession(patientContext, useDirect)
        if (canStart) {
            // Null when the web service gives no URL or login token. In that case the method falls
            // through and returns false.
            val request = getWebRequestToLoad(
                resultMode,
                defaultUrl,
                useDirect,
                userContext,
                patientContext,
                encounterContext,
                parameters
            )

            request?.let { webRequest ->
                val webViewCallback = CompletableDeferred<Boolean>()
                // The WebView is built and loaded on the main thread. createWebView destroys any
                // earlier background WebView first, so only one exists at a time.
                withContext(Dispatchers.Main) {
                    val webView = createWebView(context, resultMode, webViewCallback)
                    loadWebRequest(webView, webRequest)
                }

                try {
                    // Suspends until the client reports true or false, or throws TimeoutException
                    // after 3 s with no page activity.
                    return webViewCallback.await()
                } catch (e: CancellationException) {
                    (sessionState.webView?.webViewClient as? WebSessionManagerWebViewClient)?.cancelTimeout()
                    throw e
                }
            }
        }
        return false
    }

    @JvmStatic
    fun getSessionDebugString(): String {
        // Stays empty unless apiAvail is true and the debugging-session flag is exactly true.
        var result = ""
        if (apiAvail && getApplicationComponentAPI()?.isEnabledDebuggingSession == true) {
            val sb = StringBuilder("Current Session User: ")
            getCurrentUserContext()?.user?.let {
                sb.append("${it.identifier} - ${it.nickname}")
            }

            sb.append("\nCurrent Session Patient: ")
            getCurrentPatientContext()?.patient?.let {
                sb.append("${it.identifier} - ${it.nickname}")

                sb.append("\nCurrent Session Encounter: ")
                // The encounter line is written only when a patient exists. Its URL is the
                // encounter's Interconnect URL, or the patient's when the encounter has none.
                getSessionContext()?.encounter?.encounter?.let { encounter ->
                    val encounterURL = encounter.getWebServiceUrl(UrlType.Interconnect) ?: it.getWebServiceUrl(UrlType.Interconnect)
                    sb.append("${encounter.identifier} - $encounterURL")
                }
            }

            result = sb.toString()
        }

        return result
    }

    @JvmStatic
    fun getCurrentPatientContext(): PatientContext? {
        return getSessionContext()?.patient
    }

    @JvmStatic
    fun getCurrentUserContext(): UserContext? {
        return getSessionContext()?.user
    }

    private suspend fun getWebRequestToLoad(
        resultMode: WebSessionMode,
        defaultUrl: String?,
        useDirect: Boolean,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        parameters: List<Parameter>?): WebSessionUrlRequest? {
        // Picks the URL source in a fixed order. An explicit defaultUrl, such as the stored logout
        // URL, comes first, then the mode's cached direct URL, then a freshly fetched direct URL.
        // The login-token flow is used only when the load is not direct. For example, the first
        // PROXY_SWITCH load fetches and caches a URL, and later direct PROXY_SWITCH loads reuse it
        // until clearCachedRedirectUrls runs.
        return when {
            defaultUrl != null -> WebSessionUrlRequest(defaultUrl)
            useDirect && !resultMode.cachedRedirectURL.isNullOrBlank() -> WebSessionUrlRequest(resultMode.cachedRedirectURL!!)
            useDirect -> {
                val urlArgs = MyChartWebArgs(userContext, patientContext, encounterContext, resultMode.mode, parameters)
                val url = WebSessionWebServiceAPI.getMyChartUrl(urlArgs)?.url ?: return null
                if (!directUrlDisabled) {
                    // Caching is skipped after disableDirectUrl, so every direct load of this mode
                    // fetches a new URL.
                    resultMode.cacheDirectUrl(url)
                }
                WebSessionUrlRequest(url)
            }
            else -> {
                val urlArgs = MyChartWebArgs(userContext, patientContext, encounterContext, resultMode.mode, parameters)
                val tokenResponse = WebSessionWebServiceAPI.getLoginToken(urlArgs) ?: return null
                val token = tokenResponse.loginUrl ?: return null
                // setupSessionForPatient reads keepAliveEnabled to choose between a full login and
                // a direct switch. After a headless login it becomes false, so the next switch
                // loads directly; after a non-headless login it stays true.
                sessionState.keepAliveEnabled = !isHeadlessAuthSession()
                // The deep cache is told the login URL before the page loads.
                WebViewDeepCache.setLoginUrl(token)

                // The SSO form data goes out as a UTF-8 POST body instead of query parameters.
                if (tokenResponse.hasSsoPostData()) {
                    WebSessionUrlRequest(token, tokenResponse.uriEncodedSsoPostData.toByteArray(Charsets.UTF_8))
                } else {
                    WebSessionUrlRequest(token)
                }
            }
        }
    }

    /**
     * Determines whether or not we have an active web session.
     */
    @JvmStatic
    val hasActiveSession: Boolean
        get() = getSessionContext() != null

    /**
     * Determines if direct url launch is feature supported by organization.
     */
    @JvmStatic
    fun isDirectUrlSupported(organizationContext: OrganizationContext?): Boolean {
        // A null organization, or one without MO_DIRECT_URL, gives false.
        return organizationContext?.organization?.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL) == true
    }

    /**
     * Determines whether or not the current user/patient context is changed or different.
     */
    private fun isUserOrPatientChanged(newUserContext: UserContext?, newPatientContext: PatientContext?): Boolean {
        // The user counts as unchanged when isSameUser matches the session user, or when both the
        // new user and the session user are null; the patient is tested the same way. The result
        // is then negated. For example, the same user with a different patient gives false in the
        // inner when, so the method returns true.
        val result = when {
            newUserContext?.isSameUser(getSessionContext()?.user) ?: (getSessionContext()?.user == null) -> {
                when {
                    newPatientContext?.isSamePatient(getSessionContext()?.patient) ?: (getSessionContext()?.patient == null) -> true
                    else -> false
                }
            }
            else ->
                false
        }
        return result.not()
    }

    /**
     * Determines whether or not the session is set with different user / patient / encounter context.
     */
    private fun isSessionContextChanged(newUserContext: UserContext?,
                                        newPatientContext: PatientContext?,
                                        newEncounterContext: EncounterContext?): Boolean {
        // Returns true whenever the user or patient changed. Otherwise it compares encounters the
        // same way, where a null new encounter matches only a session without an encounter. For
        // example, the same user and patient with session encounter E1 and a null new encounter
        // counts as changed.
        return when {
            isUserOrPatientChanged(newUserContext, newPatientContext) -> {
                false
            }
            else ->
                when {
                    newEncounterContext?.isSameEncounter(getSessionContext()?.encounter) ?: (getSessionContext()?.encounter == null) -> true
                    else -> false
                }
        }.not()
    }

    private fun canStartSession(patientContext: PatientContext?, useDirect: Boolean): Boolean {
        // The flag must be exactly true; a missing application API counts as off.
        if (getApplicationComponentAPI()?.isEnabledDebuggingSession != true) {
            return false
        }

        // busy is set only by expireSession. It is cleared only when resetSessionState replaces
        // the state.
        if (sessionState.busy) {
            return false
        }

        // Direct loads skip the feature-status check. Otherwise FAILED or LOADING blocks the load,
        // and any other status, including null, allows it.
        return when {
            useDirect -> true
            else -> when (patientContext?.patient?.featureLoadStatus) {
                IAuthenticationComponentAPI.FeatureLoadStatus.FAILED,
                IAuthenticationComponentAPI.FeatureLoadStatus.LOADING -> false
                else -> true
            }
        }
    }

    // Only call when logged in
    private suspend fun keepAlivePing(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?): Boolean {

        // Uses ifFalse on hasActiveSession to return false before any ping is sent.
        if (hasActiveSession.ifFalse() != null) { return false }

        return try {
            // When headless keep-alive is enabled, || short-circuits, so the second ping is never
            // sent and counts as success.
            val isHeadlessEnabled = getApplicationComponentAPI()?.isWebViewKeepAliveOnHeadlessEnabled ?: false

            // Both pings load in direct mode, so each reuses or fetches the cached direct URL for
            // its own mode.
            val keepAliveSuccess = fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.KEEP_ALIVE, true)
            val aspKeepAliveSuccess = isHeadlessEnabled ||
                    fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.KEEP_ALIVE_ASP, true)

            // A failed ping is raised as an exception, so it takes the same path as a timeout from
            // the page load.
            if ((keepAliveSuccess && aspKeepAliveSuccess).ifFalse() != null) {
                throw TimeoutException()
            }
            // Success re-arms the timer, so pings repeat every pingTimeMilliseconds while the
            // session lasts.
            schedulePing(context)
            true
        } catch (ex: Exception) {
            // A failure clears the session unless the coroutine is no longer active. This way a
            // ping cancelled by cancelIfRunning leaves the state alone for the event that replaced
            // it.
            if (coroutineContext.isActive) {
                clearCurrentSessionState()
            }

            false
        }
    }

    /**
     * Sets up logout URL for current session.
     */
    private suspend fun setUpLogout(
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?) : Boolean {

        // A logout URL is fetched only when the debugging flag is on, the state is not busy and no
        // sessionUrl is stored yet. updateCurrentSessionInternal nulls sessionUrl first, so a new
        // context always gets a new URL.
        val api = getApplicationComponentAPI()
        if ((api?.isEnabledDebuggingSession == true && !sessionState.busy && sessionState.sessionUrl == null).ifFalse() != null) {
            return false
        }

        val urlArgs = MyChartWebArgs(userContext, patientContext, encounterContext, WebSessionMode.LOGOUT.mode, null)

        // When no URL comes back, sessionUrl stays as it was and the event reports failure.
        val response = WebSessionWebServiceAPI.getMyChartUrl(urlArgs)?.url ?: return false
        // cleanUpCurrentWebSession later loads this URL as its defaultUrl.
        // clearCurrentSessionState uses its domain to choose which cookies to remove.
        sessionState.sessionUrl = response
        return true
    }

    @JvmStatic
    fun sendCleanupEvent(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext? = null) {
        // Posted through postSessionEvent, so the event is dropped when the user's organization
        // lacks direct-URL support.
        postSessionEvent(context,
            WebSessionEvent.cleanupEvent(userContext,
            patientContext,
            encounterContext))
    }

    @JvmStatic
    @JvmOverloads
    fun endSession(
        context: Context,
        userContext: UserContext?,
        patientContext: PatientContext? = null,
        encounterContext: EncounterContext? = null) {
        // Without a user, no cleanup event is sent, but the queue is still marked not ready.
        if (userContext != null)
        {
            sendCleanupEvent(context, userContext, patientContext, encounterContext)
        }
        // With queueReady false, a listener added while no chain is running is answered at once
        // instead of waiting.
        sessionState.queueReady = false
    }

    /**
     * Resets the session state information
     */
    @JvmStatic
    fun resetSessionState() {
        // Replaces the whole state. The old queue, its handler and any pending ping runnable are
        // not touched here.
        sessionState = WebSessionManagerState()
    }

    @JvmStatic
    fun sendSessionEvent(context: Context,
                         userContext: UserContext,
                         patientContext: PatientContext?,
                         encounterContext: EncounterContext?) {
        postSessionEvent(context, WebSessionEvent.sessionEvent(userContext, patientContext, encounterContext))
    }

    @JvmStatic
    fun sendSyncEvent(context: Context,
                      userContext: UserContext,
                      patientContext: PatientContext?,
                      encounterContext: EncounterContext?) {
        postSessionEvent(context, WebSessionEvent.syncEvent(userContext, patientContext, encounterContext))
    }

    /**
     * Clears the current session state when there is no user, otherwise queues an event
     * to synchronize the session encounter.
     */
    @JvmStatic
    fun updateCurrentSessionEncounter(context: Context,
                                      userContext: UserContext?,
                                      patientContext: PatientContext?,
                                      encounterContext: EncounterContext?) {
        when {
            userContext == null -> {
                // With no user, the state is cleared in its own coroutine without going through
                // the event queue.
                launchWebSessionCoroutine { clearCurrentSessionState() }
            }
            else -> {
                val event = WebSessionEvent.
                syncEncounterEvent(userContext,
                    patientContext,
                    encounterContext)

                // With a user, the sync runs through the queue in order with the other events.
                postSessionEvent(context, event)
            }
        }
    }

    /**
     * Updates the session context when the requested user and patient match the current session,
     * otherwise clears the current session state.
     */
    private suspend fun updateCurrentSessionEncounterInternal(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?) : Boolean {

        // Both checks must pass, and a null patient never matches, even when the session also has
        // no patient.
        val isSameUserAndPatient = userContext.isSameUser(getSessionContext()?.user) &&
                patientContext != null && patientContext.isSamePatient(getSessionContext()?.patient)

        if (isSameUserAndPatient.ifFalse() == null) {
            // When user and patient match, the context is synced with the fallback turned off. A
            // null encounter is then compared and stored as null.
            return updateCurrentSessionInternal(context, userContext, patientContext, encounterContext, false)
        }
        clearCurrentSessionState()
        return false
    }

    /**
     * Updates the current session context and logout URL when the user, patient or encounter has changed.
     * With [useEncounterFallback], a missing encounter is taken from the patient or user context.
     */
    private suspend fun updateCurrentSessionInternal(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        useEncounterFallback: Boolean = true) : Boolean {

        // Without a given encounter, the patient context is used if it is an EncounterContext,
        // otherwise the user context is.
        var encounter = encounterContext
        val extractedEncounter =
            when (encounterContext) {
                null -> {
                    val pcEncounterContext = patientContext as? EncounterContext
                    pcEncounterContext ?: (userContext as? EncounterContext)
                }
                else -> encounterContext
            }

        // Without the fallback, the encounter stays exactly as given, even when it is null.
        if (useEncounterFallback) {
            encounter = extractedEncounter
        }

        val sessionContextChanged =
            when {
                // When the fallback finds no encounter at all, only user and patient are compared,
                // so a change of encounter alone is not detected.
                useEncounterFallback && encounter == null -> {
                    isUserOrPatientChanged(userContext, patientContext)
                }
                else -> isSessionContextChanged(userContext, patientContext, encounter)
            }

        // Returns true without touching the stored context, URLs or ping timer when nothing
        // relevant changed.
        if (sessionContextChanged.ifFalse() != null) {
            return true
        }

        // A new context makes the cached per-mode redirect URLs and the old logout URL stale. The
        // null sessionUrl lets setUpLogout fetch a fresh one.
        WebSessionMode.clearCachedRedirectUrls()
        sessionState.sessionContext = SessionContext(userContext, patientContext, encounter)
        sessionState.sessionUrl = null

        setUpLogout(userContext, patientContext, encounter)
        // Restarts the keep-alive countdown from this moment.
        schedulePing(context)
        return true
    }

    /**
     * Sets up the active web session for the given patient
     * @param newUserContext The new user context being used
     * @param newPatientContext The new patient context being accessed
     * @param newEncounterContext The new encounterContext context being accessed (optional)
     */
    private suspend fun setupSessionForPatient(context: Context,
                                              newUserContext: UserContext,
                                              newPatientContext: PatientContext?,
                                              newEncounterContext: EncounterContext?) : Boolean {
        return try {
            // keepAliveEnabled also decides how the session is set up. When it is true (the
            // default, and after every clear), the session is cleared and INIT_MODE logs in
            // through a login token. When it is false, a direct PROXY_SWITCH reuses the existing
            // web session. For example, after a headless login it is false, so the next patient
            // switch loads directly unless handleNavigationUrl has seen a login redirect.
            val contextChange = sessionState.keepAliveEnabled
            val useDirect = !contextChange
            if (contextChange) {
                clearCurrentSessionState()
            }
            val mode = if (useDirect) WebSessionMode.PROXY_SWITCH else WebSessionMode.INIT_MODE
            val logRequestSuccessful = fireBackgroundWebView(context, newUserContext, newPatientContext, newEncounterContext, mode, useDirect)

            // A successful load stores the new context with the encounter fallback turned on.
            if (logRequestSuccessful.ifFalse() == null) {
                return updateCurrentSessionInternal(context, newUserContext, newPatientContext, newEncounterContext)
            }

            // After a failed load for a REL_ID patient, asks the authentication component for full
            // feature access information before the session is cleared.
            if (newPatientContext?.patient?.accountIdType == IAuthenticationComponentAPI.IDType.REL_ID) {
                getAuthenticationComponentAPI()?.getFullFeatureAccessInformation(context, null)
            }

            clearCurrentSessionState()
            false
        } catch (error: CancellationException) {
            // Cancellation puts a clear event at the head of the list instead of clearing inline,
            // and is not rethrown, so this handler returns false.
            sessionState.eventQueue.addPriorityEvent(WebSessionEvent.clearSessionContextEvent())
            false
        } catch (error: Exception) {
            // Any other failure, including a page-load timeout, clears the session.
            clearCurrentSessionState()
            false
        }
    }

    private fun createWebView(context: Context, resultMode: WebSessionMode, callback: CompletableDeferred<Boolean>): WebView {
        // Exceptions while tearing down the previous WebView are ignored, so a new one is always
        // built.
        try {
            sessionState.webView?.let {
                it.stopLoading()
                it.destroy()
            }
        } catch (ex: Exception) {
        }

        // Built on the application context, so the background WebView holds no Activity.
        sessionState.webView = WebView(context.applicationContext)
        // JavaScript is enabled for the loaded pages and for the keep-alive body check done
        // through evaluateJavascript.
        sessionState.webView!!.settings.javaScriptEnabled = true
        sessionState.webView!!.settings.builtInZoomControls = false
        sessionState.webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        sessionState.webView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
        sessionState.webView!!.webChromeClient = WebChromeClient()
        // A new client is attached to every new WebView, tying its page events to this load's
        // deferred.
        sessionState.webView!!.webViewClient = WebSessionManagerWebViewClient(resultMode, callback)
        return sessionState.webView!!
    }

    private fun getSessionContext(): SessionContext? {
        return sessionState.sessionContext
    }

    private fun schedulePing(context: Context?) {
        // Cancelling first keeps at most one ping pending, even with a null context.
        cancelPing()

        // An Activity is reduced to its application context. A null context leaves the ping
        // cancelled and schedules nothing.
        val nonNullContext: Context = (context as? Activity)?.applicationContext ?: context ?: return

        // A weak reference, so a pending ping does not keep the context alive.
        sessionState.activityRef = WeakReference(nonNullContext)
        sessionState.handler.postDelayed(sessionState.pingRunnable, pingTimeMilliseconds)
    }

    private fun cancelPing() {
        sessionState.handler.removeCallbacks(sessionState.pingRunnable)
    }

    /**
     * Sets the interval, clamped to between 1 and 60 seconds, at which web sessions are pinged.
     */
    @JvmStatic
    fun setPingIntervalSeconds(newPingTimeInSeconds: Long) {
        if (apiAvail.ifFalse() != null) {
            return
        }

        // The value is clamped before converting to milliseconds. For example, 0 becomes 1000, 90
        // becomes 60000 and 15 becomes 15000. The new interval applies from the next schedulePing.
        pingTimeMilliseconds = min(max(newPingTimeInSeconds, 1L), 60L) * 1000
    }

    /**
     * Determines if current login session was done with headless auth.
     */
    @JvmStatic
    fun isHeadlessAuthSession(): Boolean {
        // Returns false when no authentication API is available.
        return getAuthenticationComponentAPI()?.isCurrentSessionHeadlessAuth() ?: false
    }

    @JvmStatic
    fun disableDirectUrl() {
        // Uses the same apiAvail check as the other setters. Once set, the flag lasts for the life
        // of the process.
        if (apiAvail.ifFalse() != null) {
            return
        }

        directUrlDisabled = true
    }

    @JvmStatic
    fun handleNavigationUrl(url: Uri?) {
        // Called from shouldInterceptRequest for every uncached request, so it runs on that
        // background thread. Only login-redirect destinations in a headless session set
        // keepAliveEnabled, which makes the next setupSessionForPatient do a full login.
        if (url != null && isHeadlessAuthSession()) {
            when (MyChartWebViewClient.getDestination(url.toString(), null)) {
                MyChartWebViewClient.Destination.LoginRedirect,
                MyChartWebViewClient.Destination.LoginRedirectAbandonCurrent -> {
                    sessionState.keepAliveEnabled = true
                }
                // Every other destination, and null, leaves the state unchanged.
                MyChartWebViewClient.Destination.MyChartWebsite,
                MyChartWebViewClient.Destination.OtherAllowedWebsite,
                MyChartWebViewClient.Destination.DisallowedWebsite,
                MyChartWebViewClient.Destination.AllowedPdf,
                MyChartWebViewClient.Destination.DisallowedPdf,
                MyChartWebViewClient.Destination.ExternalApp,
                MyChartWebViewClient.Destination.TrustedExternalApp,
                MyChartWebViewClient.Destination.Error,
                MyChartWebViewClient.Destination.EpicHttp,
                null -> {
                }
            }
        }
    }

    @JvmStatic
    fun sendResumeEvent(context: Context) {
        // Sends a clear event when there is no session, and an end-session event for the stored
        // context otherwise.
        val session = getSessionContext()
        when {
            session == null -> {
                postSessionEvent(context, WebSessionEvent.clearSessionContextEvent())
            }
            else -> postSessionEvent(context, WebSessionEvent.endSessionEvent(session.user, session.patient, session.encounter))
        }
    }

    @JvmStatic
    fun endWebSession(context: Context, isLogoutOfApp: Boolean) {
        // With no session, only a logout of the app marks the queue not ready; no event is posted.
        val session = getSessionContext() ?: run {
            if (isLogoutOfApp) {
                sessionState.queueReady = false
            }
            return
        }

        postSessionEvent(
            context,
            if (isLogoutOfApp) WebSessionEvent.logoutCleanupEvent(session.user, session.patient, session.encounter)
            else WebSessionEvent.endSessionEvent(session.user, session.patient, session.encounter)
        )
    }

    @JvmStatic
    fun canUseCurrentSession(
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        isExternal: Boolean): Boolean {
        // Uses the same fallback order as updateCurrentSessionInternal: given encounter, then
        // patient, then user.
        val encounter = encounterContext
            ?: (patientContext as? EncounterContext)
            ?: (userContext as? EncounterContext)

        val contextChanged = when (encounter) {
            null -> isUserOrPatientChanged(userContext, patientContext)
            else -> isSessionContextChanged(userContext, patientContext, encounter)
        }
        // All four conditions must hold. For example, the same user and patient with a different
        // encounter gives false.
        return !isExternal && isDirectUrlSupported(userContext) && hasActiveSession && !contextChanged
    }

    @JvmStatic
    fun clearSessionContext() {
        if (apiAvail.ifFalse() != null) {
            return
        }

        // Clears only the stored context. Cookies, the logout URL and the ping timer stay, unlike
        // in clearCurrentSessionState.
        sessionState.sessionContext = null
    }

    /**
     * Synchronised on the object, the same monitor expireSession uses. The lock covers only
     * handing the event to the queue, which then processes it on its own.
     */
    @JvmStatic
    @Synchronized
    private fun postSessionEvent(context: Context, event: WebSessionEvent) {
        // Don't add events if we aren't supported.
        if ((isDirectUrlSupported(event.userContext) || event.eventType == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION).ifFalse() != null) {
            // Events are dropped unless the event user's organization supports direct URLs or the
            // event is a logout cleanup.
            return
        }

        val queue = sessionState.eventQueue
        queue.addEvent(context, event)
    }

    @JvmStatic
    fun clearSessionUrl() {
        if (apiAvail.ifFalse() != null) {
            return
        }

        // Removes only the logout URL; the session context stays.
        sessionState.sessionUrl = null
    }

    /**
     * Prevents further background web sessions from being started.
     */
    @JvmStatic
    @Synchronized
    fun expireSession() {
        // Both canStartSession and setUpLogout refuse to act while busy is true, and nothing in
        // this object sets it back.
        sessionState.busy = true
    }

    @JvmStatic
    @JvmOverloads
    fun addQueueCompleteListener(keepStrongReference: Boolean = false, listener: IWebSessionEventListener) {
        // By default the listener is held weakly, so it can be collected before the queue finishes
        // unless the caller keeps a reference.
        sessionState.eventQueue.addQueueCompleteListener(listener, keepStrongReference)
    }

    /**
     * The anonymous listener has no other owner, so it is held strongly. Resumes once, with the
     * result the queue reports when it drains or stops, or at once when nothing is pending.
     */
    suspend fun webSessionIsReady(): Boolean = suspendCoroutine { continuation ->
        addQueueCompleteListener(true, object : IWebSessionEventListener {
            override fun onEventQueueComplete(success: Boolean) {
                continuation.resume(success)
            }
        })
    }

    private suspend fun handleSessionEvent(context: Context, event: WebSessionEvent): Boolean {
        // Maps each event type to one handler. The handler's boolean decides whether the chain in
        // startNextEvent goes on to the next event. Both cleanup types run the community logout.
        return when (event.eventType) {
            WebSessionEvent.SessionEventType.INIT_SESSION -> setupSessionForPatient(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
            WebSessionEvent.SessionEventType.SWITCH_CONTEXT -> switchSessionContext(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
            WebSessionEvent.SessionEventType.CLEANUP_SESSION, WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION -> cleanUpCurrentWebSession(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext,
                false
            )
            WebSessionEvent.SessionEventType.KEEP_ALIVE -> keepAlivePing(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
            WebSessionEvent.SessionEventType.SET_UP_LOGOUT -> setUpLogout(
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
            WebSessionEvent.SessionEventType.CLEAR_SESSION_CONTEXT -> clearCurrentSessionState()
            WebSessionEvent.SessionEventType.SYNCHRONIZE_SESSION_CONTEXT -> updateCurrentSessionInternal(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
            WebSessionEvent.SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT -> updateCurrentSessionEncounterInternal(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
        }
    }

    private suspend fun switchSessionContext(context: Context, userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): Boolean {
        // An unchanged context returns true without loading anything, so the chain continues.
        if (isSessionContextChanged(userContext, patientContext, encounterContext).ifFalse() != null) {
            return true
        }
        return setupSessionForPatient(context, userContext, patientContext, encounterContext)
    }

    private suspend fun cleanUpCurrentWebSession(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        skipCommunityLogout: Boolean): Boolean {
        return try {
            // When the check on the non-headless flag returns true here, the finally block still
            // runs, so the state is cleared on this path too.
            if ((!isHeadlessAuthSession()).ifFalse() != null) {
                return true
            }
            // Pings stop before the logout page loads, so a keep-alive cannot be queued during
            // logout.
            cancelPing()
            // The extra parameter matters only on the direct-fetch path of getWebRequestToLoad.
            // When a sessionUrl is stored, that URL is loaded as is and the parameters are not
            // used.
            val parameters = if (skipCommunityLogout) {
                listOf(Parameter("skipCommunityLogout", "1"))
            } else {
                emptyList()
            }
            // Loads the stored logout URL in LOGOUT mode as a direct load. The result of the load
            // becomes the handler's result.
            fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.LOGOUT, true, sessionState.sessionUrl, parameters)
        } catch (ex: Exception) {
            false
        } finally {
            // Runs after success, failure or early return, so the session is always cleared at the
            // end.
            clearCurrentSessionState()
        }
    }

    private suspend fun clearCurrentSessionState(): Boolean {
        // Cookies are removed using sessionUrl before it is nulled, since its domain picks what to
        // remove.
        sessionState.sessionContext = null
        // Set back to true, so the next setupSessionForPatient performs a full login.
        sessionState.keepAliveEnabled = true
        clearCookiesForDomain(sessionState.sessionUrl)
        sessionState.sessionUrl = null
        cancelPing()
        WebSessionMode.clearCachedRedirectUrls()
        // Always true, so a CLEAR_SESSION_CONTEXT event never stops the chain.
        return true
    }

    private suspend fun clearCookiesForDomain(url: String?) {
        // With no usable domain, every WebView cookie is removed, and this suspends until
        // CookieManager calls back. Otherwise removal for that domain is handed to the reference
        // component, with no callback awaited here.
        when (val domain = WebUtil.getDomain(url)) {
            null -> {
                suspendCoroutine<Unit> { ref ->
                    CookieManager.getInstance().removeAllCookies {
                        ref.resume(Unit)
                    }
                }
            }
            else -> getMyChartRefComponentAPI()?.removeCookiesForDomain(domain, true)
        }
    }

    /**
     * Represents all of the tracked information for web session management
     */
    private class WebSessionManagerState {
        /**
         * Set by schedulePing and read by pingRunnable.
         */
        var activityRef: WeakReference<Context>? = null
        var busy = false
        var sessionContext: SessionContext? = null
        /**
         * The single background WebView; createWebView destroys the previous one before storing a
         * new one.
         */
        var webView: WebView? = null
        var sessionUrl: String? = null
        /**
         * Main-looper handler that only runs the ping runnable.
         */
        val handler = Handler(Looper.getMainLooper())
        val eventQueue = WebSessionEventQueue()
        /**
         * Enqueues a keep-alive event only when the context is still alive, a session with a user
         * exists and that user has not timed out. It does not reschedule itself; the next ping is
         * scheduled by a successful keepAlivePing. It calls the queue directly, so
         * postSessionEvent's support check is skipped.
         */
        val pingRunnable = Runnable {
            val context = activityRef?.get() ?: return@Runnable
            val session = sessionContext ?: return@Runnable
            val user = session.user.user ?: return@Runnable
            if (WebSessionManager.hasActiveSession && !user.isTimeout()) {
                eventQueue.addEvent(context, WebSessionEvent.keepAliveEvent(session.user, session.patient, session.encounter))
            }
        }
        /**
         * Set false by endSession and by a logout with no session. addQueueCompleteListenerAsync
         * reads it to answer listeners at once.
         */
        var queueReady = true
        /**
         * Read by setupSessionForPatient to choose between a full login and a direct switch.
         */
        var keepAliveEnabled = true
    }

    /**
     * Represents the current user and patient session context.
     */
    private data class SessionContext(
        val user: UserContext,
        val patient: PatientContext?,
        val encounter: EncounterContext?
    )

    /**
     * Allows for queueing and linear processing of session events that may overlap or conflict with one another.
     */
    private class WebSessionEventQueue {
        /**
         * Non-null from the start of a chain until clearQueue or cancelIfRunning resets it.
         * addEventAsync reads it to decide whether to start a new chain.
         */
        private var queueJob: Job? = null
        /**
         * Pending events, with the next one at the head. Read and changed only while the mutex is
         * held.
         */
        private val events = LinkedList<WebSessionEvent>()
        private val weakListeners = mutableListOf<WeakReference<IWebSessionEventListener>>()
        private val strongListeners = mutableListOf<IWebSessionEventListener>()
        /**
         * Guards the events, the listeners and queueJob. It is always locked with the current job
         * as owner, which is what tryLockQueue checks.
         */
        private val mutex = Mutex()

        /**
         * Returns at once; the event is added later in its own coroutine under the mutex. So the
         * order of events follows the order in which those coroutines take the lock.
         */
        fun addEvent(context: Context, event: WebSessionEvent) {
            synchronizedCoroutineContext { addEventAsync(context, event) }
        }

        private suspend fun addEventAsync(context: Context, event: WebSessionEvent) {
            if (tryLockQueue(coroutineContext.job) == null) {
                return
            }

            // New events go to the tail, so ordinary events keep their posting order.
            events.addLast(event)
            // A context switch or logout cleanup replaces whatever is pending. The list is trimmed
            // with removeAllButLast, and a running chain is cancelled.
            if (event.eventType == WebSessionEvent.SessionEventType.SWITCH_CONTEXT ||
                event.eventType == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION) {
                events.removeAllButLast()

                // cancelIfRunning reports whether it stopped an active job; it is called while
                // this coroutine already holds the mutex.
                val notCancelled = !cancelIfRunning()
                if (notCancelled.ifFalse() != null) {
                    // When a chain was cancelled, queueJob is now null, so the head is started
                    // here, since no chain is left to take it.
                    val next = events.removeFirstOrNull() ?: return
                    beginRunningQueueEvents(context, next)
                    return
                }
            }

            // A running chain takes the new event when it reaches it, so a new chain starts only
            // when no job exists.
            if ((queueJob == null).ifFalse() != null) {
                return
            }
            val next = events.removeFirstOrNull() ?: return
            beginRunningQueueEvents(context, next)
        }

        /**
         * Listeners either fire at once or wait for notifyListeners. They are kept weakly or
         * strongly as the caller asked.
         */
        private suspend fun addQueueCompleteListenerAsync(
            listener: IWebSessionEventListener,
            keepStrongReference: Boolean
        ) {
            if (tryLockQueue(coroutineContext.job) == null) {
                return
            }

            // When the queue is no longer ready or has nothing pending, and nothing is running, the listener is called at
            // once on the main thread. It reports success only if there is no queue job and a
            // session context still exists.
            if ((!sessionState.queueReady || events.isEmpty()) && queueJob?.isActive != true) {
                withContext(Dispatchers.Main) {
                    listener.onEventQueueComplete(queueJob == null && getSessionContext() != null)
                }
                return
            }

            if (keepStrongReference) {
                strongListeners.add(listener)
            } else {
                weakListeners.add(WeakReference(listener))
            }
        }

        /**
         * Adds an event to the queue to be processed as a priority.
         */
        suspend fun addPriorityEvent(event: WebSessionEvent) {
            // Puts the event at the head but does not start a chain. A running chain, or the next
            // one started, runs it first.
            mutex.withLock {
                events.addFirst(event)
            }
        }

        /**
         * Must be called with the mutex held by the caller's job. queueJob is assigned before that
         * lock is released, so a concurrent addEventAsync sees the chain as running.
         */
        private suspend fun beginRunningQueueEvents(context: Context, event: WebSessionEvent) {
            if (tryLockQueue(coroutineContext.job) == null) {
                return
            }

            queueJob = launchWebSessionCoroutine {
                // The mutex is not held while events run. It is taken again only to check for an
                // empty list. Listeners hear when the list has drained or the chain stopped at a
                // failure, which also clears the events left and the job, so later events start.
                val success = startNextEvent(context, this, event)
                mutex.withLock(coroutineContext.job) {
                    if (events.isEmpty() || !success) {
                        notifyListeners(success)
                    }
                }
            }
        }

        /**
         * Runs the event, then stops with false if the scope was cancelled. Otherwise it takes the
         * next event under the lock and returns this event's result if none is left, or false
         * after a failure. Any other case recurses. For example, with A and B queued, if A
         * succeeds and B fails, the result is false and B's failure reaches listeners.
         */
        private suspend fun startNextEvent(context: Context, scope: CoroutineScope, event: WebSessionEvent): Boolean {
            val success = handleSessionEvent(context, event)
            if (scope.isActive.ifFalse() != null) {
                return false
            }

            // The pop happens under the lock, so it cannot interleave with addEventAsync or
            // addPriorityEvent.
            val nextEvent = mutex.withLock(coroutineContext.job) {
                events.removeFirstOrNull()
            }
            if (nextEvent == null) {
                return success
            }
            if (!success) {
                return false
            }
            return startNextEvent(context, scope, nextEvent)
        }

        /**
         * Each block runs in a new coroutine that holds the mutex with that coroutine's job as
         * owner, so tryLockQueue passes inside it.
         */
        private fun synchronizedCoroutineContext(block: suspend CoroutineScope.() -> Unit) {
            launchWebSessionCoroutine {
                mutex.withLock(coroutineContext.job) {
                    block(this)
                }
            }
        }

        /**
         * Collected weak listeners are skipped. Clearing afterwards means each listener is
         * notified at most once.
         */
        private suspend fun notifyListeners(success: Boolean) {
            if (tryLockQueue(coroutineContext.job) == null) {
                return
            }

            weakListeners.forEach { eventListenerRef ->
                eventListenerRef.get()?.onEventQueueComplete(success)
            }

            strongListeners.forEach { eventListenerRef ->
                eventListenerRef.onEventQueueComplete(success)
            }

            clearQueue()
        }

        /**
         * Returns true, or logs and returns null, depending on whether caller holds the mutex, as
         * tested through ifFalse; every caller treats null as a reason to return at once.
         */
        private fun tryLockQueue(caller: Job): Boolean? {
            if (mutex.holdsLock(caller).ifFalse() != null) {
                Log.e("MyChart WebSessionManager", "Illegal state mutation while unlocked")
                return null
            }
            return true
        }

        /**
         * Drops pending events and all listeners, cancels the job and resets it, so the next
         * addEventAsync starts a new chain.
         */
        private suspend fun clearQueue() {
            if (tryLockQueue(coroutineContext.job) == null) {
                return
            }

            events.clear()
            strongListeners.clear()
            weakListeners.clear()
            queueJob?.cancel()
            queueJob = null
        }

        fun addQueueCompleteListener(listener: IWebSessionEventListener, keepStrongReference: Boolean) {
            synchronizedCoroutineContext { addQueueCompleteListenerAsync(listener, keepStrongReference) }
        }

        /**
         * Returns false when no job is active. Otherwise it cancels the job and waits for it to
         * finish outside the lock before resetting queueJob.
         */
        suspend fun cancelIfRunning(): Boolean {
            // Only take the lock if the calling coroutine does not already hold it.
            val lock: Mutex? = if (mutex.holdsLock(coroutineContext.job)) null else mutex
            try {
                lock?.lock(coroutineContext.job)
                if (queueJob?.isActive == true) {
                    queueJob?.cancel()
                } else {
                    return false
                }
            } finally {
                lock?.unlock()
            }

            queueJob?.join()
            queueJob = null
            return true
        }
    }

    /**
     * The default headers are read from HttpHeaderFieldsManager when the request is built. They
     * are sent only on GET loads.
     */
    private class WebSessionUrlRequest(
        val url: String,
        val postDataForSso: ByteArray? = null,
        val httpHeaders: Map<String, String> = HttpHeaderFieldsManager.getInstance().getHeaders()
    )
}
