/*
 * Bridges a MyChart page and the app in both directions. Calls from the page arrive on the
 * WebView's JavaScript thread at the @JavascriptInterface methods. Each call is reposted to the
 * main thread through post before it reaches the Listener, so listener code may touch views. Calls
 * the other way wrap the INTEGRATION expression in a small self-invoking script and run it through
 * evaluate, which also moves to the main thread because the WebView must be used there. Answers
 * come back as JSON text and are turned into a Boolean or a decoded String.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The "Android" object of MyChart pages. The page calls its methods to tell the app about itself
 * (title, status, close and finish requests, popups, messages); every call reaches the
 * {@link Listener} on the main thread. The app in turn asks the page, through the page's
 * EpicPx.MobileIntegration object, whether it can close or be finished later, and for its URL.
 * A page without that object answers false, or no URL.
 */
public class MyChartJavascriptInterface {

    /**
     * What the page tells the app. A listener implements what it acts on; the rest it ignores.
     */
    public interface Listener {
        /**
         * Required, unlike most members: it receives the page's close() call, which is also how
         * the page replies after closeDocument or finishLaterDocument.
         */
        void onCloseRequested();

        /**
         * Required; it receives postMessage's text unchanged, on the main thread.
         */
        void onMessageReceived(String message);

        /**
         * Default methods do nothing, so a page call to a method the listener does not override is
         * dropped after the move to the main thread.
         */
        default void dismissHostPopup() {
        }

        default void expandHostPopup() {
        }

        default void onApplicationRequest() {
        }

        default void onWebViewError() {
        }

        default void onContentChanged() {
        }

        default void onStatusUpdate(String status) {
        }

        default void onPageTitleChanged(String title) {
        }

        default void onJavascriptMessage(String message) {
        }

        default void onFinishRequested() {
        }

        default void onNavigationRequested(String url) {
        }

        default void onUserActivity() {
        }

        default void setAllowTitleUpdate(boolean allow) {
        }

        /** The page's application finished starting and runs the session itself. */
        default void onApplicationReady() {
        }

        default void onPageReady() {
        }

        default void onTitleUpdated(String title) {
        }

        default void onUrlChanged(String url) {
        }

        default void onSessionChanged() {
        }

        default void onLoadingStarted() {
        }

        default void onLoadingFinished() {
        }
    }

    /**
     * A JavaScript expression, not a name: it is truthy only when both window.EpicPx and its
     * MobileIntegration exist. Scripts can therefore guard each call as INTEGRATION &&
     * INTEGRATION.fn and not throw on pages without the object. It is pasted in several times per
     * script and is evaluated again at each use.
     */
    private static final String INTEGRATION = "window.EpicPx && window.EpicPx.MobileIntegration";

    private final Activity activity;
    private final WebView webView;
    private final Listener listener;

    /**
     * All three references are held for the object's whole life; the activity supplies the main
     * thread for both directions.
     */
    public MyChartJavascriptInterface(Activity activity, WebView webView, Listener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    // ---- app asks the page

    /** The page's own path (with query), or null when it does not tell. */
    public void queryPageUrl(ValueCallback<String> callback) {
        // The script returns String(getPageUrl()), or null when the function is missing or throws.
        // The WebView hands back a JSON-quoted string, for example the text "/home?x=1" including
        // its quotes, which decodeString turns into /home?x=1.
        evaluate("(function(){try{return " + INTEGRATION + " && " + INTEGRATION + ".getPageUrl ? String("
                + INTEGRATION + ".getPageUrl()) : null;}catch(e){return null;}})()", result -> callback.onReceiveValue(decodeString(result)));
    }

    public void queryCanClose(MyChartWebViewFragment.OnAsyncActionCompleteListener<Boolean> callback) {
        queryFlag("canClose", callback);
    }

    public void queryCanFinishLater(MyChartWebViewFragment.OnAsyncActionCompleteListener<Boolean> callback) {
        queryFlag("canFinishLater", callback);
    }

    /** Asks the page to close its document; the page answers with close() when done. */
    public void closeDocument() {
        // On a page without closeDocument the script does nothing, so no close() reply follows in
        // that case.
        evaluate("(function(){if(" + INTEGRATION + " && " + INTEGRATION + ".closeDocument){" + INTEGRATION + ".closeDocument();}})()", null);
    }

    /** Asks the page to save its document for later; the page answers with close() when done. */
    public void finishLaterDocument() {
        evaluate("(function(){if(" + INTEGRATION + " && " + INTEGRATION + ".finishLaterDocument){" + INTEGRATION + ".finishLaterDocument();}})()", null);
    }

    private void queryFlag(String function, MyChartWebViewFragment.OnAsyncActionCompleteListener<Boolean> callback) {
        // The !! turns any result into a real boolean, so the script yields exactly true or false.
        // A missing function, a thrown error or a falsy return all give false, and any other text
        // the WebView passes back, null included, also counts as false. The callback therefore
        // always receives a non-null Boolean.
        evaluate("(function(){try{return !!(" + INTEGRATION + " && " + INTEGRATION + "." + function + " && "
                + INTEGRATION + "." + function + "());}catch(e){return false;}})()", result -> callback.onComplete("true".equals(result)));
    }

    private void evaluate(String script, ValueCallback<String> callback) {
        // evaluateJavascript must run on the UI thread; runOnUiThread runs it at once when already
        // there and queues it otherwise. A null callback discards the result.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, callback));
    }

    /** evaluateJavascript gives JSON: a string comes quoted and escaped, no value comes as null. */
    private static String decodeString(String json) {
        if (json == null || json.equals("null")) {
            return null;
        }
        try {
            // Wrapping the JSON value in brackets lets JSONArray parse a bare JSON string and undo
            // its escapes. optString gives a number or boolean as its text, and input that cannot
            // be parsed gives null.
            return new JSONArray("[" + json + "]").optString(0, null);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- page tells the app (called on the WebView's JavaScript thread)

    private void post(Runnable runnable) {
        // Every listener call is moved to the main thread. Calls from the page's single JavaScript
        // thread are queued in the order the page made them.
        activity.runOnUiThread(runnable);
    }

    @JavascriptInterface
    public void close() {
        post(listener::onCloseRequested);
    }

    @JavascriptInterface
    public void finish() {
        post(listener::onFinishRequested);
    }

    @JavascriptInterface
    public void dismissPopup() {
        post(listener::dismissHostPopup);
    }

    @JavascriptInterface
    public void expandPopup() {
        post(listener::expandHostPopup);
    }

    @JavascriptInterface
    public void applicationRequest() {
        post(listener::onApplicationRequest);
    }

    @JavascriptInterface
    public void error() {
        post(listener::onWebViewError);
    }

    @JavascriptInterface
    public void contentChanged() {
        post(listener::onContentChanged);
    }

    @JavascriptInterface
    public void postMessage(String message) {
        // The message is captured at the time of the call and delivered later on the main thread.
        post(() -> listener.onMessageReceived(message));
    }

    @JavascriptInterface
    public void updateStatus(String status) {
        post(() -> listener.onStatusUpdate(status));
    }

    @JavascriptInterface
    public void setTitle(String title) {
        post(() -> listener.onPageTitleChanged(title));
    }

    @JavascriptInterface
    public void javascriptMessage(String message) {
        post(() -> listener.onJavascriptMessage(message));
    }

    @JavascriptInterface
    public void navigate(String url) {
        post(() -> listener.onNavigationRequested(url));
    }

    @JavascriptInterface
    public void userActivity() {
        post(listener::onUserActivity);
    }

    @JavascriptInterface
    public void allowTitleUpdate(boolean allow) {
        // The flag is passed on exactly as the page gave it; the listener decides what it
        // controls.
        post(() -> listener.setAllowTitleUpdate(allow));
    }

    @JavascriptInterface
    public void applicationReady() {
        post(listener::onApplicationReady);
    }

    @JavascriptInterface
    public void pageReady() {
        post(listener::onPageReady);
    }

    @JavascriptInterface
    public void titleUpdated(String title) {
        post(() -> listener.onTitleUpdated(title));
    }

    @JavascriptInterface
    public void urlChanged(String url) {
        post(() -> listener.onUrlChanged(url));
    }

    @JavascriptInterface
    public void sessionChanged() {
        post(listener::onSessionChanged);
    }

    @JavascriptInterface
    public void loadingStarted() {
        post(listener::onLoadingStarted);
    }

    @JavascriptInterface
    public void loadingFinished() {
        post(listener::onLoadingFinished);
    }
}
