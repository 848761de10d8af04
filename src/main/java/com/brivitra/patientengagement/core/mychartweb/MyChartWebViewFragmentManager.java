/*
 * Supplies the default behaviour of a MyChart web page screen as overridable hooks that the
 * fragment calls through its life: view creation and resume, page loads and server requests,
 * navigation choices, back presses, broadcasts, page messages and closing. Most defaults act
 * directly on the fragment: they show or hide the loading overlay, stop loading, reload, or close
 * through the host component. A subclass changes one step by overriding its hook. The only state
 * is the args bundle, which restoreArgs copies in and saveArgs copies out. MyChartWebWorkflowStep
 * reads a page URL's workflow step so a caller can tell when a workflow asks to close.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The hooks through which a feature customises a {@link MyChartWebViewFragment}. The fragment
 * rebuilds its manager by reflection, so every subclass needs a public no-arg constructor, and
 * only the state in {@link #saveArgs()} carries over.
 * <p>
 * Subclasses may override the hooks under either of their names: the fragment calls
 * onFragmentViewCreated, onPageFinished, shouldHandleUri and prepareSession, which pass on to
 * onWebViewAttached, onPageLoaded, shouldOverrideUrlLoading / shouldLoadInWebView and
 * canClose / onClose; the chrome client reports page titles to onTitleChanged.
 */
public class MyChartWebViewFragmentManager {

    /**
     * Log tag of the page-event hooks at the end of the class.
     */
    private static final String TAG = "MyChartWebViewManager";

    /**
     * Never null: it starts empty, and restoreArgs replaces a null bundle with an empty one.
     */
    private Bundle args = new Bundle();

    public MyChartWebViewFragmentManager() {
    }

    // ---- state carried across recreation

    /** The state to rebuild this manager with; subclasses add theirs to the bundle. */
    public Bundle saveArgs() {
        // Returns a copy, so a caller that adds to the returned bundle does not change the
        // manager's own args.
        return new Bundle(args);
    }

    /** The same as {@link #saveArgs()}. */
    public Bundle toBundle() {
        return saveArgs();
    }

    public void restoreArgs(Bundle bundle) {
        // Copies the bundle in too, so later changes to the caller's bundle do not reach the
        // manager.
        args = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    // ---- view and lifecycle

    /** Calls {@link #onWebViewAttached}. */
    public void onFragmentViewCreated(MyChartWebViewFragment fragment) {
        onWebViewAttached(fragment);
    }

    /** The fragment's WebView exists; the loading overlay shows until the first page has loaded. */
    public void onWebViewAttached(MyChartWebViewFragment fragment) {
        fragment.showLoading();
    }

    /** Rechecks the close / finish-later button, since the page may have changed while away. */
    public void onFragmentResumed(MyChartWebViewFragment fragment) {
        fragment.updateActionButtonVisibility();
    }

    /** Persists the page's cookies while the app is in the background. */
    public void onFragmentPaused(MyChartWebViewFragment fragment) {
        // CookieManager.flush writes the cookies held in memory to storage, so the page's cookies
        // survive if the process ends in the background.
        CookieManager.getInstance().flush();
    }

    /** Stops any load still running before the fragment's WebView is destroyed. */
    public void onFragmentDetached(MyChartWebViewFragment fragment) {
        fragment.stopLoading();
    }

    /** Calls {@link #onPageLoaded}. */
    public void onPageFinished(MyChartWebViewFragment fragment) {
        onPageLoaded(fragment);
    }

    /** A page finished loading; by default the loading overlay goes. */
    public void onPageLoaded(MyChartWebViewFragment fragment) {
        fragment.hideLoading();
    }

    /** The page's title changed; it becomes the host's title when the page allows it. */
    public void onTitleChanged(MyChartWebViewFragment fragment, String title) {
        // When the fragment does not allow title updates, the host keeps its title and the new one
        // is dropped.
        if (fragment.isTitleUpdateAllowed()) {
            fragment.setHostTitle(title);
        }
    }

    public boolean shouldReloadOnBroadcast() {
        return true;
    }

    public boolean shouldDisableLayoutTransition() {
        return false;
    }

    /** Whether the host shows its own progress indicator beside the page's loading overlay. */
    public boolean isProgressVisible() {
        return false;
    }

    // ---- loading

    public void markLoading(MyChartWebViewFragment fragment) {
        // Shows the overlay; beginRequest goes through here, so overriding this changes what every
        // request start does.
        fragment.showLoading();
    }

    /** A server request for the page starts. */
    public void beginRequest(MyChartWebViewFragment fragment) {
        markLoading(fragment);
    }

    /** A server request for the page ended. */
    public void endRequest(MyChartWebViewFragment fragment) {
        // Hides the overlay directly rather than through onPageLoaded, so a subclass's
        // onPageLoaded override is not called when a request ends.
        fragment.hideLoading();
    }

    /** Whether a login token answer that needs a login is followed up; otherwise its page loads as is. */
    public boolean canRequireLogin() {
        return true;
    }

    /** The page could not be loaded: a toast tells so and the screen closes. */
    public void handleLoadError(MyChartWebViewFragment fragment) {
        // Order: the overlay is hidden first; the toast shows only while the fragment has a
        // context, so a detached fragment gets none; the screen then closes through
        // closeWithoutReload whether or not the toast showed.
        fragment.hideLoading();
        Context context = fragment.getContext();
        if (context != null) {
            ToastUtil.makeText(context, R.string.wp_mychartweb_load_error, Toast.LENGTH_LONG).show();
        }
        closeWithoutReload(fragment);
    }

    // ---- navigation

    /** Calls {@link #shouldOverrideUrlLoading}: true when the manager took care of the URI. */
    public boolean shouldHandleUri(MyChartWebViewFragment fragment, Uri uri, boolean isExternalBrowserUrl) {
        return shouldOverrideUrlLoading(fragment, uri, isExternalBrowserUrl);
    }

    /**
     * An external URI the manager does not want in the WebView ({@link #shouldLoadInWebView})
     * opens in an external app; true then.
     */
    public boolean shouldOverrideUrlLoading(MyChartWebViewFragment fragment, Uri url, boolean isExternalBrowserUrl) {
        // All three conditions must hold. A URI meant for the WebView, a null URI, or one that
        // shouldLoadInWebView accepts gives false and leaves the URI to the fragment. With the
        // default shouldLoadInWebView, which is always true, nothing is opened externally here.
        if (isExternalBrowserUrl && url != null && !shouldLoadInWebView(url)) {
            fragment.launchExternalApp(url, false);
            return true;
        }
        return false;
    }

    /** Whether the URI loads in the WebView; by default everything the fragment lets through does. */
    public boolean shouldLoadInWebView(Uri url) {
        return true;
    }

    /** Whether a URI outside the allowed domains may still load in the WebView. */
    public boolean isAllowedUri(Uri uri) {
        return false;
    }

    /** Whether every navigation inside the page is stopped and reported instead of loaded. */
    public boolean shouldInterceptNavigation() {
        return false;
    }

    /** The page asks to go to a URL: it loads in the WebView, whose client routes it. */
    public void onNavigationRequested(MyChartWebViewFragment fragment, String url) {
        WebView webView = fragment.getWebView();
        // A missing WebView or a null URL is ignored.
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    /** Opens an in-app (epichttp://) link through the host app. */
    public void handleDeepLink(MyChartWebViewFragment fragment, IDeepLink deepLink, PEOrganizationInfo organizationInfo) {
        // Nothing happens when the host app exposes no IMyChartRefComponentAPI or the fragment has
        // no context; this default does not use the organization info.
        IMyChartRefComponentAPI api = ComponentAPIGlobalsKt.getMyChartRefComponentAPI();
        Context context = fragment.getContext();
        if (api == null || context == null) {
            return;
        }
        Intent intent = api.createDeepLinkIntent(context, deepLink);
        // If the API builds no intent for the link, the page stays as it is.
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    /** Whether the page may show another organization named by launch parameters. */
    public boolean isRemoteOrgEnabled() {
        return false;
    }

    // ---- closing

    /** Whether the screen may close now. */
    public boolean canClose() {
        return true;
    }

    /**
     * Calls {@link #canClose} and {@link #onClose}; the listener is told to go on with the close
     * only when it may.
     */
    public void prepareSession(MyChartWebViewFragment fragment, MyChartWebViewFragment.OnAsyncActionCompleteListener<Void> listener) {
        // When canClose says no, the loading overlay is hidden and the listener is never called,
        // so the close the fragment started does not go on.
        if (!canClose()) {
            fragment.hideLoading();
            return;
        }
        // onClose runs before the listener, so a subclass's closing work is done before the
        // fragment continues.
        onClose(fragment);
        listener.onComplete(null);
    }

    /** The screen is closing; the loading overlay goes. */
    public void onClose(MyChartWebViewFragment fragment) {
        fragment.hideLoading();
    }

    /** Closes the screen at once, without reloading the page's own URL first. */
    public void closeWithoutReload(MyChartWebViewFragment fragment) {
        // The host closes the component by the fragment's id; a fragment with no host component
        // stays open.
        IComponentHost host = fragment.getHostComponent();
        if (host != null) {
            host.closeComponent(fragment.getId());
        }
    }

    /** Ends the activity that shows the page. */
    public void finishHost(MyChartWebViewFragment fragment) {
        // A fragment with no activity finishes nothing.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public boolean isPrintBlocked() {
        return false;
    }

    // ---- back and page events

    /** Whether the page handles back presses (going back in its history) rather than the host. */
    public boolean consumesBackPress() {
        return true;
    }

    /** A back press reached the page; a load still running is stopped first. */
    public void onBackPressed(MyChartWebViewFragment fragment) {
        fragment.stopLoading();
    }

    /** The local broadcast actions the manager hears through {@link #onBroadcast}. */
    public List<String> getBroadcastActions() {
        // Returns a new empty list on each call, so by default the manager hears no broadcasts; a
        // subclass returns its actions here.
        return new ArrayList<>();
    }

    /** One of {@link #getBroadcastActions()} was sent: the page reloads. */
    public void onBroadcast(MyChartWebViewFragment fragment, String action) {
        // Every action reloads the page; this default does not look at the action itself.
        fragment.reload();
    }

    /**
     * This hook and the three below it only write to the debug log by default, with message text
     * as it is.
     */
    public void onContentChanged() {
        Log.d(TAG, "Page content changed");
    }

    public void onMessageReceived(String message) {
        Log.d(TAG, "Page message: " + message);
    }

    public void onUserActivity() {
        Log.d(TAG, "User activity on the page");
    }

    public void onJavascriptMessage(MyChartWebViewFragment fragment, String message) {
        Log.d(TAG, "JavaScript message: " + message);
    }

    /**
     * Where a MyChart workflow page stands, as its URL tells in the workflowStep query parameter
     * (any case); a URL without one, or with a step not listed here, is at NONE.
     */
    public enum MyChartWebWorkflowStep {
        NONE,
        /** The workflow is done and the page asks the app to close it. */
        COMPLETE_AND_CLOSE;

        private static final String QUERY_PARAMETER = "workflowstep";

        public static MyChartWebWorkflowStep fromUrl(Uri url) {
            // Parameter names are compared ignoring case: ?WorkflowStep=complete_and_close gives
            // COMPLETE_AND_CLOSE. The URI must be hierarchical, because Uri.getQueryParameterNames
            // throws on an opaque one.
            for (String name : url.getQueryParameterNames()) {
                if (QUERY_PARAMETER.equalsIgnoreCase(name)) {
                    // getQueryParameter takes the first value under that exact name. A null value
                    // matches no step, and a value that names no step lets the loop try the next
                    // parameter.
                    String value = url.getQueryParameter(name);
                    for (MyChartWebWorkflowStep step : values()) {
                        if (step.name().equalsIgnoreCase(value)) {
                            return step;
                        }
                    }
                }
            }
            // Reached when there is no workflowstep parameter or none whose value is a step name,
            // as with ?workflowStep=done.
            return NONE;
        }
    }
}
