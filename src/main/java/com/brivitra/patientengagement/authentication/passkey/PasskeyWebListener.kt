/*
 * Connects passkey (WebAuthn) requests from a page in a WebView to Android's credential APIs. The
 * page calls onPasskeyRequest through the JavaScript interface registered at construction. The
 * request is checked, moved to the UI thread and parsed, then launched on the coroutine scope to
 * create or get a credential through PasskeyAuthenticator. Every outcome goes back to the page:
 * ReplyToPasskeyRequest.js is loaded from assets, its jsonString placeholder is replaced with an
 * escaped JSON array, and the script is evaluated. A requestInProgress flag, set before launch and
 * cleared on every completion path, allows only one request at a time.
 */
package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PasskeyWebListener(private val webView: WebView, private val activity: Activity, private val coroutineScope: CoroutineScope) {
    companion object {
        private const val LOG_TAG = "PasskeyWebListener"
    }
    /**
     * Set only in handleRequest and cleared in createPasskey, getPasskey or failRequest.
     */
    private var requestInProgress = false
    private val passkeyHandler: PasskeyAuthenticator

    init {
        // Registering in init exposes this object's @JavascriptInterface methods to page scripts
        // under the name AndroidPasskeyWebListener.
        webView.addJavascriptInterface(this, "AndroidPasskeyWebListener")
        passkeyHandler = PasskeyAuthenticator(activity)
    }

    /**
     * Injects the script that overrides the browser's passkey APIs in the page.
     */
    fun injectOverrideScript() {
        runCatching {
            activity.applicationContext.assets.open("js/OverrideBrowserPasskeyApis.js").let { inputStream ->
                inputStream.bufferedReader().use { it.readText() }
            }
        }.onSuccess { overrideScript ->
            webView.evaluateJavascript(overrideScript, null)
        }.onFailure { throwable ->
            Log.e(LOG_TAG, "Encountered unexpected error injecting javascript", throwable)
        }
    }

    /**
     * Entry point for javascript -> android communications. Stringified JSON request is passed in from the page.
     * Request is processed and reply sent back to the page by injecting ReplyToPasskeyRequest.js.
     */
    @JavascriptInterface
    fun onPasskeyRequest(requestString: String?) {
        // JavaScript interface calls arrive off the UI thread, so every branch posts to the UI
        // thread before touching the WebView. Requests are refused when the component API is null
        // or reports production.
        val componentApi = getApplicationComponentAPI()
        if (componentApi == null || componentApi.isProduction) {
            activity.runOnUiThread { sendError("Passkeys not allowed.", "") }
            return
        }
        if (requestString == null) {
            activity.runOnUiThread { sendError("No request options passed.", "") }
            return
        }
        activity.runOnUiThread { runRequest(requestString) }
    }

    private fun sendReplyToPage(jsonString: String) {
        runCatching {
            activity.applicationContext.assets.open("js/ReplyToPasskeyRequest.js").let { inputStream ->
                inputStream.bufferedReader().use { it.readText() }
            }
        }.onSuccess { replyScript ->
            val escaped = escapeForJsString(jsonString)
            // Every occurrence of the text jsonString in the script is replaced. The escaping
            // stops quotes and line breaks in the JSON from ending a quoted JavaScript string
            // early.
            webView.evaluateJavascript(replyScript.replace("jsonString", escaped), null)
        }.onFailure { throwable ->
            Log.e(LOG_TAG, "Encountered unexpected error injecting javascript", throwable)
        }
    }

    private fun escapeForJsString(value: String): String {
        val sb = StringBuilder(value.length + 16)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' -> sb.append("\\'")
                c == '"' -> sb.append("\\\"")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c < ' ' || c == '\u2028' || c == '\u2029' -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun runRequest(requestString: String) {
        // A WebView with no URL yields Uri.EMPTY, whose scheme is null, so the https check in
        // handleRequest rejects it.
        val pageUri = webView.url?.let { Uri.parse(it) } ?: Uri.EMPTY
        handleRequest(requestString, pageUri)
    }

    /**
     * Processes JSON request from the web page
     *
     * @param requestJson JSON request that looks like this:
     * {
     *     "type": "create|get"
     *     "request": "creation or request options JSON document, set by the caller"
     * }
     */
    private fun handleRequest(requestJson: String, pageUri: Uri) {
        val requestType: String
        val requestStr: String
        try {
            val requestObject = JSONObject(requestJson)
            requestType = requestObject.getString("type")
            requestStr = requestObject.getString("request")
        } catch (e: JSONException) {
            // The type could not be read, so the reply carries an empty request type, and the
            // in-progress flag is left untouched.
            sendError("Incorrect request JSON.", "")
            return
        }

        // A second request while one is pending is rejected without clearing the flag, so the
        // pending request still owns it.
        if (requestInProgress) {
            sendError("request already in progress", requestType)
            return
        }

        // The scheme comparison ignores case, so HTTPS passes, while http, file or a missing
        // scheme is refused.
        if (pageUri.scheme == null || pageUri.scheme!!.lowercase() != "https") {
            sendError("WebAuthn not permitted for current URL", requestType)
            return
        }

        requestInProgress = true
        // Unknown types go through failRequest so that the flag set just above is cleared again.
        when (requestType) {
            "create" -> coroutineScope.launch { createPasskey(requestStr) }
            "get" -> coroutineScope.launch { getPasskey(requestStr) }
            else -> failRequest("Incorrect request JSON.", requestType)
        }
    }

    private suspend fun createPasskey(request: String) {
        try {
            val response = passkeyHandler.createCredential(request)
            // The flag is cleared before the reply is sent; a success reply is an array of
            // "success", the registration response object and "create".
            requestInProgress = false
            sendReplyToPage(
                JSONArray(listOf("success", JSONObject(response.registrationResponseJson), "create")).toString()
            )
        } catch (e: CreateCredentialException) {
            failRequest("Error: ${e.errorMessage} w type: ${e.type} w obj: $e", "create")
        } catch (t: Throwable) {
            failRequest("Error: ${t.message}", "create")
        }
    }

    private suspend fun getPasskey(request: String) {
        try {
            val response = passkeyHandler.authenticate(request)
            requestInProgress = false
            // If the returned credential is not a PublicKeyCredential, the cast throws and the
            // Throwable branch reports it as an error.
            sendReplyToPage(
                JSONArray(
                    listOf(
                        "success",
                        JSONObject((response.credential as PublicKeyCredential).authenticationResponseJson),
                        "get"
                    )
                ).toString()
            )
        } catch (e: GetCredentialException) {
            failRequest("Error: ${e.errorMessage} w type: ${e.type} w obj: $e", "get")
        } catch (t: Throwable) {
            failRequest("Error: ${t.message}", "get")
        }
    }

    private fun failRequest(message: String, requestType: String) {
        requestInProgress = false
        sendError(message, requestType)
    }

    private fun sendError(message: String, requestType: String) {
        Log.i(LOG_TAG, "Sending error message back to the page via replyChannel $message")
        // Error replies have the same three-element shape as success replies: "error", the
        // message, and the request type.
        sendReplyToPage(JSONArray(listOf("error", message, requestType)).toString())
    }
}
