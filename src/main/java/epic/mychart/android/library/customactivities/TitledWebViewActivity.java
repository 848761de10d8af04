package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.location.LocationHelper;
import epic.mychart.android.library.location.interfaces.LocationListener;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AppNavigator;
import epic.mychart.android.library.utilities.FileUriBuilder;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.RegistrationHelper;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.WebAppFeatures;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * An Activity which handles JavaScript and displays a WebView with a title.
 */
public class TitledWebViewActivity extends TitledMyChartActivity implements
        FileUtil.FileChooserTypeSelectionListener, LocationListener, MyChartJavascriptInterface.Listener {
    // Intent extras
    private static final String STRING_WEBURL = "titled web url";
    /**
     * These extra keys are the launch contract; callers must use the same strings.
     */
    private static final String STRING_BTNTYPE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button";
    private static final String STRING_TITLE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title";
    private static final String STRING_ALLOWEDHOSTS = "titled web allowed hosts";
    private static final String STRING_POSTDATA = "titled web post data";
    private static final String STRING_ISLIMITED = "is WebRTC";

    private static final String WEBADDRESS_FINAL_PAGE = "inside.asp";
    /**
     * This matches a title containing a 4xx or 5xx code bounded by non-digits or the ends. "404
     * Not Found" and "Error 503" match, but "Error 5034" and "Room 404a" differ: the first does
     * not match, and the second does because "a" is a non-digit.
     */
    private static final String INTERNET_PATTERN = "(^|.*\\D)[45]\\d\\d(\\D.*|$)";
    private static final String INTERNET_ERROR = "Service Unavailable";

    // Saved state keys
    private static final String STRING_BASEURL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl";
    private static final String STRING_OUTURL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl";
    private static final String STRING_LOADONCE = "epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce";
    private static final String STRING_POST = "epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata";
    private static final String STRING_ALLOWED = "epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts";

    protected WebView webView = null;
    protected boolean didLoadOnce = false; // Keeps track of whether or not the web view has loaded the page, yet.
    protected ArrayList allowedHosts = null; // The hosts this page is allowed to access.
    protected String postData = null;
    protected String baseUrl; // The base url for the page. Put post data into this url.
    protected String outUrl; // The url offered to be opened outside the app.
    protected int button; // The menu button shown in the toolbar.
    protected String customTitle = null;
    protected String geoOrigin = null; // For use with Location Services.
    protected GeolocationPermissions.Callback geoCallback = null; // For use with Location Services.
    protected boolean showPrint = false;
    protected boolean skipNextOverride = false; // When set, the next handled url is not stopped in shouldOverrideUrlLoading (...);

    /**
     * Kept so the mode is applied when the WebView is created later.
     */
    private int cacheMode = WebSettings.LOAD_NO_CACHE;

    protected boolean pendingFlag = false;

    private boolean permissionRequestDone = false;
    private boolean isWebRtc = false;
    private boolean showWebRtcWarning = false;
    private boolean openLinksExternally = false;
    private HttpURLConnection resourceConnection;
    private ValueCallback filePathCallback;
    private Uri pendingMediaUri;
    private String[] acceptTypes;

    private final ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> onLocationSettingsResult(result));
    private final ActivityResultLauncher<Intent> pdfLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> finishOnPdfResult(result));
    private final ActivityResultLauncher<Intent> imageTakerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onImageTakerResult(result));
    private final ActivityResultLauncher<Intent> imageChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onImageChooserResult(result));
    private final ActivityResultLauncher<Intent> videoTakerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onVideoTakerResult(result));
    private final ActivityResultLauncher<Intent> videoChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onVideoChooserResult(result));
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onFileChooserResult(result));

    /**
     * Creates the correct Intent for this Activity.
     * @param ctx The current context.
     * @param url The URL to fill the WebView with.
     * @return If successful, returns an Intent of this type; otherwise, null.
     */
    public static Intent createIntent(Context ctx, String url, ArrayList allowedHosts) {
        if (ctx != null && !TextUtil.isNullOrEmpty(url)) {
            Intent toReturn = new Intent(ctx, TitledWebViewActivity.class);
            toReturn.putExtra(STRING_WEBURL, url);
            toReturn.putExtra(STRING_BTNTYPE, 1);

            if (allowedHosts != null) {
                toReturn.putExtra(STRING_ALLOWEDHOSTS, allowedHosts);
            }

            return toReturn;
        }

        return null;
    }

    /**
     * Intercepts requests whose URL contains .pdf or 'webblobfile.asp?'. Returns an empty response for PDFs
     * and the fetched content for HTML.
     * @param request A WebResourceRequest object which may or may not be a file
     * @return If successful, returns a WebResourceResponse, otherwise null
     */
    private WebResourceResponse getInterceptedResponse(WebResourceRequest request) {
        final Uri pdfUri = request.getUrl();
        String url = pdfUri.toString().toLowerCase();
        if (url.contains("webblobfile.asp?") || url.contains(".pdf")) {
            String fileType = fetchContentType(pdfUri);
            if (fileType == null) {
                return null;
            }
            if (isPdfMimeType(fileType)) {
                return new WebResourceResponse(null, null,
                    new ByteArrayInputStream(new byte[0]));
            } else if (isHtmlMimeType(fileType)) {
                // Only one intercepted HTML connection is tracked at a time. Any earlier one is
                // disconnected before it is replaced. The stream handed to the WebView stays open
                // until onPageFinished closes it.
                if (resourceConnection != null) {
                    resourceConnection.disconnect();
                }
                try {
                    resourceConnection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                    resourceConnection.setRequestMethod("GET");
                    resourceConnection.connect();
                    if (resourceConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        return new WebResourceResponse(fileType, null, resourceConnection.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Issues a HEAD request to find the content type of the given URI.
     * @param pdfUri The URI requested by the WebView
     * @return The content type if the request succeeded, otherwise null
     */
    private String fetchContentType(Uri pdfUri) {
        // Returns null on any non-200 status or I/O failure. The connection is always
        // disconnected, whatever the outcome.
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(pdfUri.toString()).openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return urlConnection.getContentType();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Displays a warning dialog reminding the patient to end his/her video call before leaving the page.
     * @param context The context of the webview.
     * @param item The menuItem that may be selected if the patient leaves.
     */
    private void showLeaveVideoWarning(final Context context, final MenuItem item) {
        if (context != null && context instanceof Activity) {
            DialogHelper.showConfirmDialog(context,
                    getString(R.string.wp_leaving_video_visit_warning_title),
                    getString(R.string.wp_leaving_video_visit_warning_message),
                    getString(R.string.wp_leaving_video_visit_warning_leave_button),
                    getString(R.string.wp_leaving_video_visit_warning_stay_button),
                    new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            webView.stopLoading(); // Stop any further actions on the web page.
                            webView.destroy();

                            // Then log out as if we were in the hamburger menu.
                            if (item == null) {
                                ((Activity) context).finish();
                            } else if (item.getItemId() == R.id.myc_postloginmenu_logout) {
                                performLogout();
                            }
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            // No-op (just go back to the web page)
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
        }
    }

    /**
     * Ignored when no user is logged in. Otherwise the page is granted or denied location
     * depending on whether settings were turned on.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (FeatureFlags.getCurrentUser() == null || !FeatureFlags.getCurrentUser().isLoggedIn()) {
            return;
        }
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Location settings were enabled, so let's start updating location again.
            allowGeolocation();
        } else {
            denyGeolocation();
        }
    }

    /**
     * The PDF screen returning closes this activity too, but only while a user is logged in.
     */
    private void finishOnPdfResult(ActivityResult result) {
        if (FeatureFlags.getCurrentUser() == null) {
            return;
        }
        if (!FeatureFlags.getCurrentUser().isLoggedIn()) {
            return;
        }
        finish();
    }

    private void onImageTakerResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.ImageTaker, result);
    }

    private void onImageChooserResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.ImageChooser, result);
    }

    private void onVideoTakerResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.VideoTaker, result);
    }

    private void onVideoChooserResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.VideoChooser, result);
    }

    private void onFileChooserResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.FileChooser, result);
    }

    /**
     * Results arriving when no user is logged in are ignored. Otherwise the page's callback gets
     * exactly one value: the chosen URI, or an empty array for cancel or no data. It is then
     * cleared so it is never invoked twice.
     */
    private void handleFileChooserResult(FileChooserType fileChooserType, ActivityResult result) {
        if (FeatureFlags.getCurrentUser() == null) {
            return;
        }
        if (!FeatureFlags.getCurrentUser().isLoggedIn()) {
            return;
        }
        if (fileChooserType == null || result.getResultCode() != RESULT_OK) {
            resetFileChooser();
            return;
        }
        if (filePathCallback == null) {
            Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT).show();
            return;
        }

        final Uri uri;
        // Capture results are read from the URI created before the camera was launched, not from
        // the result intent.
        if (fileChooserType == FileChooserType.ImageTaker || fileChooserType == FileChooserType.VideoTaker) {
            uri = pendingMediaUri;
        } else {
            uri = (result.getData() != null) ? result.getData().getData() : null;
        }
        if (uri != null) {
            filePathCallback.onReceiveValue(new Uri[]{uri});
        } else {
            filePathCallback.onReceiveValue(new Uri[0]);
        }
        filePathCallback = null;
        acceptTypes = null;
    }

    /**
     * The positive button opens the URL through a view intent, and the negative button only
     * dismisses the dialog.
     */
    public static void showExternalLinkDialog(String url, FragmentActivity activity, String title, String message) {
        final Intent intent = IntentUtil.getViewIntent(Uri.parse(url));
        AlertUtil.AlertDialogFragment externalDialog = AlertUtil.makeAlertDialog(activity, ContextProvider.getTheme(), title, message, true);
        externalDialog.setPositiveButton(activity.getString(R.string.wp_generic_continue),
                (dialog, which) -> startIntentAfterDialog(activity, intent, dialog, which));
        externalDialog.setNegativeButton(activity.getString(R.string.wp_generic_stay_here), null);
        externalDialog.show(activity.getSupportFragmentManager(), null);
    }

    static private void startIntentAfterDialog(FragmentActivity activity, Intent intent, DialogInterface dialogInterface, int which) {
        activity.startActivity(intent);
    }

    private boolean isHtmlMimeType(String mimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase("text/html");
    }

    private boolean isPdfMimeType(String mimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase("application/pdf");
    }

    /**
     * Returns false without storing anything when the page gives no accept types, so the WebView
     * uses its default handling. When the accept types map to no chooser type, a toast is shown
     * and true is still returned.
     */
    private boolean startFileChooser(ValueCallback filePathCallback, String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return false;
        }
        this.filePathCallback = filePathCallback;
        this.acceptTypes = acceptTypes;

        Set<FileChooserType> acceptedChooserTypes = FileUtil.getChooserTypesForAcceptTypes(acceptTypes);
        if (acceptedChooserTypes.isEmpty()) {
            Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
        } else {
            FileUtil.showChooserTypePicker(this, acceptedChooserTypes);
        }
        return true;
    }

    private void resetFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
        acceptTypes = null;
    }

    /**
     * Called to determine if the given path is a url that can be downloaded.
     * @param url the url in question
     * @return true if url can be downloaded, false otherwise
     */
    protected boolean isDownloadableUrl(String url) {
        return WebUtil.isExternalUrl(url, allowedHosts) || url.toLowerCase().endsWith(".txt");
    }

    /**
     * Get whether or not to show the Epic logo instead of the custom org logo, Toolbar title, or show cursor.
     * @return true if the Epic Logo should be shown.
     */
    public boolean shouldShowEpicLogo() {
        return isWebRtc && getApplicationContext().getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    /**
     * Launches the activity to prompt user to turn location settings on.
     */
    @Override
    public void onLocationResolutionRequired(ResolvableApiException resolution) {
        IntentSenderRequest intentSenderRequest =
                new IntentSenderRequest.Builder(resolution.getResolution().getIntentSender()).build();
        locationSettingsLauncher.launch(intentSenderRequest);
    }

    /**
     * True if zoom controls should be enabled.  False otherwise.
     *  WARNING:
     *    If this is false, then disable zooming through other means, such as a CSS white-space tag
     *    or fitting the width to the screen
     * @return true for enabled zoom controls, false otherwise.
     */
    protected boolean shouldShowZoomControls() {
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Method to override if the Activity type needs more customization and order of operations.
     * @return The WebChromeClient used in setUpWebView(). By default, it will return a WebChromeClient.
     */
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                onProgressUpdated(view, newProgress); // Notifies derived classes of the progress.
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestLocationPermission(TitledWebViewActivity.this, origin, callback);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                if (TitledWebViewActivity.this.actionBar != null) {
                    TitledWebViewActivity.this.actionBar.setIcon(new BitmapDrawable(TitledWebViewActivity.this.getResources(), icon));
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title that looks like an HTTP error code, or reads "Service Unavailable",
                // closes the activity. Otherwise a non-empty customTitle takes priority over the
                // page title.
                if (title.matches(INTERNET_PATTERN) || title.equalsIgnoreCase(INTERNET_ERROR)) {
                    showServerError();
                } else if (TextUtil.isNullOrEmpty(customTitle)){
                    TitledWebViewActivity.this.setTitle(title);
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The flag is reset for each new web permission request. Whichever callback fires
                // first grants the already-allowed permissions, and any later callback for the
                // same request does nothing.
                permissionRequestDone = false;
                PermissionUtil.requestWebPermissions(TitledWebViewActivity.this, request.getResources(), new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        // Grant permissions if requestedPermissions already granted
                        if (!permissionRequestDone) {
                            com.brivitra.patientengagement.core.permissions.PermissionUtil.grantAllowedPermissions(TitledWebViewActivity.this, request);
                        }
                        permissionRequestDone = true;
                    }

                    @Override
                    public void onDeniedPermanently() {
                        // Grant permissions if requestedPermissions already granted
                        if (!permissionRequestDone) {
                            com.brivitra.patientengagement.core.permissions.PermissionUtil.grantAllowedPermissions(TitledWebViewActivity.this, request);
                        }
                        permissionRequestDone = true;
                    }

                    @Override
                    public void onCanceled() {
                        // Grant permissions if requestedPermissions already granted
                        if (!permissionRequestDone) {
                            com.brivitra.patientengagement.core.permissions.PermissionUtil.grantAllowedPermissions(TitledWebViewActivity.this, request);
                        }
                        permissionRequestDone = true;
                    }

                    @Override
                    public void onGranted() {
                        // Grant permissions if requestedPermissions already granted
                        if (!permissionRequestDone) {
                            com.brivitra.patientengagement.core.permissions.PermissionUtil.grantAllowedPermissions(TitledWebViewActivity.this, request);
                        }
                        permissionRequestDone = true;
                    }

                });
            }

            // With openLinksExternally set, beforeunload prompts are confirmed without asking the
            // user.
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if (openLinksExternally) {
                    result.confirm();
                    return true;
                }
                return super.onJsBeforeUnload(view, url, message, result);
            }

            // Returns false when the page gives no accept types, so the WebView falls back to its
            // default handling.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                return startFileChooser(filePathCallback, fileChooserParams.getAcceptTypes());
            }
        };
    }

    @Override
    protected boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        if (isWebRtc && webView != null && showWebRtcWarning) {
            confirmLeaveVideoCall(null);
            return true;
        }

        return super.handleBackPressed();
    }

    /**
     * Asks the embedded page whether a video call is still connected. If not, the WebView is closed right away;
     * otherwise the user is warned before leaving.
     * @param item The MenuItem to be selected if the user leaves, or null when the activity is ending.
     */
    private void confirmLeaveVideoCall(final MenuItem item) {
        // Query embedded web page for current status.
        webView.evaluateJavascript("window.IsConnectedToVideoCall()", new ValueCallback<String>() {
            // evaluateJavascript hands back the result JSON-encoded, so a boolean false arrives as
            // the string "false". Anything else, including "true" or "null" when the page does not
            // define the function, is treated as a live call and shows the warning instead of
            // leaving.
            @Override
            public void onReceiveValue(String callState) {
                if (callState != null && callState.equals("false")) {
                    webView.stopLoading(); // Stop further action
                    webView.destroy();

                    // Log out if there's a menu item selected. (Otherwise, it's a back button press/end of activity.)
                    if (item == null) {
                        finish();
                    } else if (item.getItemId() == R.id.myc_postloginmenu_logout) {
                        performLogout();
                    }
                } else {
                    showLeaveVideoWarning(webView.getContext(), item);
                }
            }
        });
    }

    /**
     * Method to override if the Activity type needs more customization and order of operations.
     * @return The WebViewClient used in setUpWebView(). By default, it will return a WebViewClient.
     */
    protected WebViewClient createWebViewClient() {
        return new CoreWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageFinishedLoad(view, url);
                // free up the resources that were allocated for PDF interception
                if (resourceConnection != null) {
                    try {
                        resourceConnection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    resourceConnection.disconnect();
                }
                if (isFinalPage(Uri.parse(url))) {
                    showServerError();
                }
            }

            // This is true only on the primary host, for "inside.asp" with none of mode, action or
            // moworkflow set, or for "home" unless moworkflow is "completeandclose". For example,
            // .../inside.asp is final but .../inside.asp?mode=x is not, and
            // .../home?moworkflow=CompleteAndClose is not. Reaching a final page closes the
            // activity with the server error toast.
            private boolean isFinalPage(Uri parseUri) {
                if (!isPrimaryHost(parseUri)) {
                    return false;
                }

                String lastPathSegment = parseUri.getLastPathSegment();
                String mode = null;
                String action = null;
                String moworkflow = null;
                // Query parameters can only be read from hierarchical URIs; for opaque ones they
                // stay null.
                if (parseUri.isHierarchical()) {
                    mode = parseUri.getQueryParameter("mode");
                    action = parseUri.getQueryParameter("action");
                    moworkflow = parseUri.getQueryParameter("moworkflow");
                }

                if (StringUtils.isNullOrWhiteSpace(lastPathSegment)) {
                    return false;
                }

                boolean finalSegmentIsFinalPage = lastPathSegment.equalsIgnoreCase(WEBADDRESS_FINAL_PAGE)
                        && mode == null && action == null && moworkflow == null;
                boolean isHomePage = lastPathSegment.equalsIgnoreCase("home")
                        && (moworkflow == null || !moworkflow.equalsIgnoreCase("completeandclose"));

                return finalSegmentIsFinalPage || isHomePage;
            }

            private boolean isPrimaryHost(Uri parseUri) {
                if (parseUri == null) {
                    return false;
                }

                if (parseUri.getHost() == null) {
                    return false;
                }

                return parseUri.getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onWebError(view, errorCode, description, failingUrl);
            }

            // Only failures of the base URL itself, compared ignoring case, are forwarded to
            // onWebError here. Failures of subresources do not reach it through this override.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (baseUrl != null && request.getUrl() != null && request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onWebError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                if (baseUrl != null && request.getUrl() != null && request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onHttpError(view, request, response);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageStarting(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                if (isSameHost(request)) {
                    WebResourceResponse response = getInterceptedResponse(request);
                    Uri uri = request.getUrl();
                    if (response != null) {
                        if (isHtmlMimeType(response.getMimeType())) {
                            return response;
                        }

                        // stop the loading to avoid re-rendering pdf results in error pages
                        new Handler(getMainLooper()).post(view::stopLoading);
                        PdfFragment newFrag = PdfFragment.newInstance(uri, null, true);
                        pdfLauncher.launch(ComponentActivity.makeIntent(TitledWebViewActivity.this,
                                newFrag));
                        return response;
                    }
                    if (DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString()
                            .equalsIgnoreCase(uri.getQueryParameter("mode"))) {
                        String deepLink = "epichttp://" + DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString() + "?" + uri.getQuery();
                        if (DeepLinkManager.execute(TitledWebViewActivity.this, deepLink) == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                            new Handler(getMainLooper()).post(view::stopLoading);
                            return new WebResourceResponse(null, null,
                                    new ByteArrayInputStream(new byte[0]));
                        }
                    }
                }

                // Check the web cache to see if we have an offline copy.
                WebResourceResponse cachedCopy = WebViewDeepCache.overrideWebViewRequest(request, true);
                if (cachedCopy != null) {
                    return cachedCopy;
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    webView.requestFocus(View.FOCUS_DOWN);
                }
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                onSslError(view, handler, error);
            }

            // Links the user tapped go to the external-link dialog when openLinksExternally is
            // set. All other navigations go through handleUrlLoading, and returning false lets the
            // WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (request.hasGesture() && openLinksExternally) {
                    showExternalLinkDialog(url, (FragmentActivity) view.getContext(), "",
                            view.getContext().getString(R.string.wp_web_gotobrowser, url, MyChartManager.getApplicationName(view.getContext())));
                    return true;
                }
                if (TitledWebViewActivity.this.handleUrlLoading(view, url)) {
                    // skipNextOverride is one-shot: the URL is still taken from the WebView, but
                    // loading is not stopped, and the flag clears so later URLs are stopped again.
                    if (skipNextOverride) {
                        skipNextOverride = false;
                    } else {
                        view.stopLoading();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Applies the given cache mode to the WebView's settings.
     * @param newValue the new cache mode setting to apply
     */
    protected void applyCacheMode(int newValue) {
        this.cacheMode = newValue;
        if (webView != null) {
            webView.getSettings().setCacheMode(newValue);
        }
    }

    /**
     * Returns whether or not a back button should be added to the ActionBar. By default, it returns true.
     *
     * @return True if a back button should be added to the ActionBar; false if it should not be.
     */
    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    /**
     * Returns whether or not this Activity will handle a hardware back button. By default, it returns false
     * during a WebRTC session.
     *
     * @return Whether or not a hardware back button can be used.
     */
    @Override
    protected boolean allowsBackNavigation()
    {
        return !isWebRtc;
    }

    @Override
    public void onPageReady() {

    }

    protected void onProgressUpdated(WebView view, int newProgress) {
        // Default implementation does nothing.
    }

    /**
     * outUrl is cleared, and the activity closes only if no page has loaded yet; a page already
     * shown stays open.
     */
    @Override
    protected void onLoadFailed() {
        outUrl = "";
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    public void onOpenInBrowserConfirmed() {
        WebUtil.openUrlInBrowser(this, outUrl);
        outUrl = "";
        if (!didLoadOnce) {
            finish();
        }
    }

    protected void onHelpRequested() {
        // No Help buttons by default.
    }

    /**
     * Enabling print at once opens the print screen when a patient is selected.
     * invalidateOptionsMenu rebuilds the menu so the print item is added.
     */
    protected void setPrintEnabled(boolean printEnabled) {
        this.showPrint = printEnabled;
        if (printEnabled) {
            if (FeatureFlags.getCurrentPatient() != null) {
                Fragment dummyFrag = PrintUtil.Companion.createPrintFragment(this, FeatureFlags.getCurrentPatient());
                if (dummyFrag != null) {
                    startActivity(ComponentActivity.makeIntent(this, dummyFrag));
                }
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    protected Object getSavedResult() {
        return null;
    }

    @Override
    protected void onPrepareLayout() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_view_with_toolbar;
    }

    @Override
    protected void restoreSavedState(Bundle savedInstanceState) {
        baseUrl = savedInstanceState.getString(STRING_BASEURL);
        outUrl = savedInstanceState.getString(STRING_OUTURL);
        didLoadOnce = savedInstanceState.getBoolean(STRING_LOADONCE);
        postData = savedInstanceState.getString(STRING_POST);
        allowedHosts = (ArrayList) savedInstanceState.getSerializable(STRING_ALLOWED);
    }

    @Override
    protected void onNavigationMenuItemSelected(MenuItem item) {
        if (isWebRtc && webView != null && showWebRtcWarning) {
            confirmLeaveVideoCall(item);
        }
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it. False is
     * returned only for http/https URLs that are neither downloadable nor a .pdf. Only that path
     * marks didLoadOnce.
     */
    protected boolean handleUrlLoading(final WebView view, final String url) {
        Uri uri = Uri.parse(url);

        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                // checked before openPdfIfNeeded so didLoadOnce is not set
                if (isDownloadableUrl(url)) {
                    outUrl = url;
                    showAlertDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url, getString(R.string.app_name));
                    return true;
                }
                else if (openPdfIfNeeded(uri)) {
                    return true;
                }
            }
            else if (scheme != null && scheme.startsWith("epichttp")) {
                IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                if (api != null) {
                    api.tryOpenUrl(view.getContext(), url);
                }
                return true;
            }
            // Other schemes are handed to the app's navigator.
            else {
                AppNavigator.openFeature(this, FileUriBuilder.build(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }
        }

        didLoadOnce = true;
        return false;
    }

    protected boolean isToolbarMenuEnabled() {
        return true;
    }

    /**
     * Checks if the given URI points to a PDF and, if so, opens it in the in-app PDF viewer.
     * If you override this, you must handle the navigation (to the PDF screen or outside the app) yourself, or it will never happen.
     * @param uri The URI being checked
     * @return Returns {@code true} if you wish to open the pdf and don't want any other webView actions to occur. If this method returns {@code false} then the default webView actions will occur.
     */
    protected boolean openPdfIfNeeded(Uri uri) {
        if (uri.toString().toLowerCase().endsWith(".pdf")) {
            PdfFragment newFrag = PdfFragment.newInstance(uri, null, true);
            startActivity(ComponentActivity.makeIntent(getBaseContext(), newFrag));
            return true;
        }
        return false;
    }

    /**
     * Called if the WebView detects a kind of HTTP error
     * @param view The WebView that encountered the HTTP error
     * @param request The WebResourceRequest that caused the HTTP error
     * @param errorResponse The WebResourceResponse that constitutes the HTTP error
     */
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }

    /**
     * Called if the WebView detects an SSL error
     * @param view The WebView that encountered the SSL error
     * @param handler A SSLErrorHandler that can be used to handle the SSL error
     * @param error The SSLError that occurred
     */
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error) {

    }

    /**
     * Called if the WebView encounters any sort of error in public WebClient methods.
     * @param view The WebView that encountered the error
     * @param errorCode The error code that indicates the kind of error. Possible values will match the ones used in
     *                  onReceivedError(WebView, WebResourceRequest, WebResourceError)
     * @param description A description of the type of error that occurred.
     * @param failingUrl The url that the error occurred on
     */
    protected void onWebError(WebView view, int errorCode, String description, String failingUrl) {

    }

    /**
     * Called when a page has been finished loading
     * @param view The WebView that has finished loading the page
     * @param url The URL of the page that was just finished loading
     */
    protected void onPageFinishedLoad(WebView view, String url) {
        didLoadOnce = true;
    }

    /**
     * Called when a page is starting to load
     * @param view The WebView that is starting to load the page
     * @param url The URL of the page that is starting to load
     * @param icon A bitmap of the favicon of the page (if loaded, null otherwise)
     */
    protected void onPageStarting(WebView view, String url, Bitmap icon) {

    }

    /**
     * Shows an error telling the user that something is wrong with the server and closes the activity.
     */
    protected void showServerError() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Checks whether the url passed in is for the same host as the one that is currently loading in this WebView
     * @return true if the url passed in is for the same host on the current webpage
     */
    private boolean isSameHost(WebResourceRequest request) {
        if (request == null) {
            return false;
        }

        if (request.getUrl() == null) {
            return false;
        }

        if (request.getUrl().getHost() == null) {
            return false;
        }

        return request.getUrl().getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showPrint) {
            if (menu.findItem(R.id.wp_mychartweb_print) == null) {
                this.getMenuInflater().inflate(R.menu.wp_mychart_print, menu);
            }
        }

        // Each check avoids inflating the same item twice when the menu is rebuilt. Type 1 is
        // Close (set by createIntent), 2 is Finish Later, 3 is Help, and 4 is Back.
        if (isToolbarMenuEnabled()) {
            switch (button) {
                case 1:
                    if (menu.findItem(R.id.wp_webview_close) == null) {
                        this.getMenuInflater().inflate(R.menu.wp_web_view_close, menu);
                    }
                    break; // Close done.
                case 2:
                    if (menu.findItem(R.id.wp_webview_finishlater) == null) {
                        this.getMenuInflater().inflate(R.menu.wp_web_view_finish_later, menu);
                    }
                    break; // Finish Later done.
                case 3:
                    if (menu.findItem(R.id.wp_webview_help) == null) {
                        this.getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
                    }
                    break; // Help done.
                case 4:
                    if (menu.findItem(R.id.wp_webview_back) == null) {
                        this.getMenuInflater().inflate(R.menu.wp_web_view_back, menu);
                    }
                    break; // Back done.
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty allowed-host list is treated like no list: the field is left as it was. The button
     * type defaults to 0, which adds no toolbar button.
     */
    protected void readIntentExtras(Intent baseIntent) {
        String url = baseIntent.getStringExtra(STRING_WEBURL);
        baseUrl = RegistrationHelper.normalizeUrl(url);
        customTitle = baseIntent.getStringExtra(STRING_TITLE);
        button = baseIntent.getIntExtra(STRING_BTNTYPE, 0);
        showWebRtcWarning = baseIntent.getBooleanExtra("show popup warning for embedded WebRTC", false);
        ArrayList<String> allowedHostsExtras = baseIntent.getStringArrayListExtra(STRING_ALLOWEDHOSTS);
        if (allowedHostsExtras != null && !allowedHostsExtras.isEmpty()) {
            allowedHosts = new ArrayList(allowedHostsExtras.size());
            allowedHosts.addAll(allowedHostsExtras);
        }

        this.postData = baseIntent.getStringExtra(STRING_POSTDATA);
        // Limited (WebRTC) mode logs the user out as soon as the extras are read. onDestroy
        // refreshes the session again when the activity ends.
        if (baseIntent.getBooleanExtra(STRING_ISLIMITED, false)) {
            isWebRtc = true;
            IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (api != null) {
                api.logout();
            }
        }
        if (baseIntent.getBooleanExtra("open links externally", false)) {
            openLinksExternally = true;
        }
    }

    @Override
    protected void setUpWebView() {
        // Error checking the base url
        if (TextUtil.isNullOrEmpty(baseUrl))
        {
            finish(); // No url? Kill the activity.
            return;
        }

        // Check to see if we're trying to access a host not allowed by MyChart
        if (WebUtil.isExternalUrl(baseUrl, allowedHosts))
        {
            outUrl = baseUrl;
            showAlertDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no,
                    baseUrl, getString(R.string.app_name));
            return; // Don't try setting up the web view
        }

        // If we do have a custom title, make sure that it's being set on the page.
        if (!TextUtil.isNullOrEmpty(customTitle)){
            setTitle(customTitle);
        }

        webView = findViewById(R.id.WebView_WebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(isJavaScriptEnabled());
        settings.setBuiltInZoomControls(shouldShowZoomControls());
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // This applies the stored mode to the new WebView, including any value set before the
        // WebView existed.
        applyCacheMode(cacheMode);

        MyChartJavascriptInterface mcji = new MyChartJavascriptInterface(this, webView, this);

        // Page scripts reach the interface under the name "Android", so renaming it changes the
        // page-side API.
        webView.addJavascriptInterface(mcji, "Android");

        WebChromeClient wcc = createWebChromeClient();
        if (wcc != null) {
            webView.setWebChromeClient(wcc);
        }

        WebViewClient wvc = createWebViewClient();
        if (wvc != null) {
            webView.setWebViewClient(wvc);
        }


        // Post data is sent with postUrl, which adds none of the WebAppFeatures request headers;
        // only the GET path sends them. The bytes use the platform default charset.
        if (TextUtil.isNullOrEmpty(postData)) {
            webView.loadUrl(baseUrl, WebAppFeatures.getRequestHeaders());
        } else {
            webView.postUrl(baseUrl, postData.getBytes());
        }

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void checkScrollState() {
                if (appBar != null && brandingLogo != null && webView.getScrollY() > 0 && !isHeaderCollapsed && !shouldShowEpicLogo()) {
                    // Compress logo into toolbar
                    isHeaderCollapsed = true;
                    appBar.setExpanded(false, true);
                }
            }

            // The listener removes itself on the first layout so the scroll listener is added only
            // once. Once collapsed, isHeaderCollapsed stays true and the header is not collapsed
            // again here.
            @Override
            public void onGlobalLayout() {
                webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                webView.getViewTreeObserver().addOnScrollChangedListener(() -> checkScrollState());
            }
        });

        if (shouldShowEpicLogo()) {
            brandingLogo.setVisibility(View.GONE);
            brandingHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Get whether JavaScript should be enabled on the web view.
     *
     * @return Whether JavaScript should be enabled on the web view.
     */
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    // Geolocation stuff.
    @Override
    public void allowGeolocation() {
        try {
            if (geoCallback != null && geoOrigin != null) {
                // Access is granted for this origin without remembering it, so the page is asked
                // again next time. Updates stop once the page has been answered.
                geoCallback.invoke(geoOrigin, true, false);
                LocationHelper.getInstance(this).stopUpdates(this);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void denyGeolocation() {
        if (geoCallback != null && geoOrigin != null) {
            geoCallback.invoke(geoOrigin, false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getCurrentUser());
        if (userContext != null) {
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, userContext);
        }
    }

    public void requestLocationPermission(MyChartActivity activity, final String origin, final GeolocationPermissions.Callback callback) {
        PermissionUtil.requestPermission(activity, PermissionGroup.LOCATION, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        // Reject geolocation if no access to location service
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public void onDeniedPermanently() {
                        // Reject geolocation if no access to location service
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public void onCanceled() {
                        callback.invoke(origin, false, false);
                    }

                    // The WebView callback and origin are kept only once permission is granted.
                    // Location updates start only if location services are already on.
                    @Override
                    public void onGranted() {
                        // Now we are good to go with geolocation
                        geoCallback = callback;
                        geoOrigin = origin;

                        if (AccountSettingsHelper.checkLocationServicesEnabled(TitledWebViewActivity.this, true)) {
                            LocationHelper.getInstance(TitledWebViewActivity.this).startUpdates(TitledWebViewActivity.this, TitledWebViewActivity.this);
                        }
                    }
                });
    }

    @Override
    public void onApplicationReady() {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null) {
            api.clearSession();
        }
    }

    @Override
    public void onMessageReceived(String message) {

    }

    @Override
    public void onTitleUpdated(String title) {

    }

    @Override
    public void onUrlChanged(String url) {

    }

    @Override
    public void onSessionChanged() {

    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    protected void onResumeHook() {

    }

    /**
     * Wraps up the WebView and gracefully closes it.
     */
    protected void closeWebView() {
        // A live WebRTC session with the warning enabled asks the page first; otherwise the
        // activity closes at once.
        if (isWebRtc && webView != null && showWebRtcWarning) {
            confirmLeaveVideoCall(null);
        } else {
            finish();
        }
    }

    /**
     * Quickly ends the web view.
     */
    protected void finishLater() {
        finish();
    }

    /**
     * Removes the margin at the bottom of the WebView and extends it to the height of the AppBarLayout so we
     * can overlay the AppBarLayout over the WebView.
     *
     * @param appBarLayout The MyChartActivity AppBarLayout
     * @param offset The vertical offset being scrolled
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        super.onOffsetChanged(appBarLayout, offset);
        if (webView != null) {
            if (appBarLayout != null) {
                // The bottom margin is the app bar height plus its vertical offset. For example,
                // with a 200 px bar scrolled by -80, the margin is 120 px.
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + offset);
                webView.requestLayout();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.wp_webview_close) {
            closeWebView();
        } else if (id == R.id.wp_webview_finishlater) {
            finishLater();
        } else if (id == R.id.wp_webview_help) {
            onHelpRequested();
        } else if (id == R.id.wp_webview_back) {
            backPressedCallback.handleOnBackPressed();
        } else if (id == R.id.wp_mychartweb_print){
             printPage();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void printPage() {
        Context context = getOriginalBaseContext();
        if (context == null) {
            return;
        }
        if (webView == null || StringUtils.isNullOrWhiteSpace(getTitle())) {
            PrintUtil.showPrintError(this);
            return;
        }
        String name = getString(R.string.wp_webview_print_job_name, WebServer.getOrDefaultInstance().getMyChartBrandName(), getTitle());
        PrintUtil.Companion.printWebView(context, webView, name);
    }

    @Override
    protected void onSaveState(Bundle toSave) {
        toSave.putString(STRING_BASEURL, baseUrl);
        toSave.putString(STRING_OUTURL, outUrl);
        toSave.putBoolean(STRING_LOADONCE, didLoadOnce);

        // postData is only saved when present; restoring a missing key yields null, which means a
        // plain GET.
        if (postData != null) {
            toSave.putString(STRING_POST, postData);
        }

        toSave.putSerializable(STRING_ALLOWED, allowedHosts);
    }

    @Override
    protected boolean canHandleObject(Object returnedObject) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isWebRtc) {
            IApplicationComponentAPI api =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (api != null) {
                api.refreshSession();
            }
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public void onLoginFailed() {
        outUrl = ""; // Gotta clear out the outurl before we kill the activity.
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            readIntentExtras(intent);
        }
    }

    /**
     * Focuses the Web View.
     */
    private void focusWebView() {
        if (webView != null) {
            webView.requestFocus();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                runOnUiThread(this::focusWebView);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onUserChoseType(FileChooserType type) {
        if (type == null) {
            return;
        }

        switch (type) {
            case ImageTaker:
                // If no capture URI could be created, the page is answered with an empty result
                // instead of launching the camera.
                pendingMediaUri = FileUtil.createImageCaptureUri(this);
                if (pendingMediaUri != null) {
                    imageTakerLauncher.launch(FileUtil.getImageCaptureIntent(pendingMediaUri));
                } else {
                    resetFileChooser();
                }
                return;
            case VideoTaker:
                pendingMediaUri = FileUtil.createVideoCaptureUri(this);
                if (pendingMediaUri != null) {
                    videoTakerLauncher.launch(FileUtil.getVideoCaptureIntent(pendingMediaUri));
                } else {
                    resetFileChooser();
                }
                return;
            case ImageChooser:
                imageChooserLauncher.launch(FileUtil.getImageChooserIntent(acceptTypes));
                return;
            case VideoChooser:
                videoChooserLauncher.launch(FileUtil.getVideoChooserIntent(acceptTypes));
                return;
            case FileChooser:
                fileChooserLauncher.launch(FileUtil.getFileChooserIntent());
                return;
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        resetFileChooser();
    }
}
