/*
 * Hosts a WebView that shows either a signed-in patient web session built from web arguments or a
 * plain page from direct-URL arguments, and connects page events to the hosting component. Factory
 * methods store the arguments, a manager class and its saved arguments in a Bundle; onCreate
 * rebuilds the manager from them and registers broadcast receivers, and onCreateView configures
 * the WebView and starts loading. For sessions, login-token and URL web services pick the address,
 * loadUrl classifies it, and each class is routed to an in-view load, deep link, download,
 * external app or browser prompt. The pluggable manager is consulted at almost every step
 * (loading, errors, URI handling, back presses, closing), and closing first asks the page through
 * the JavaScript bridge.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IComponentHostPopup;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.broadcast.WebViewReloadBroadcastReceiver;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.web.MimeType;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager;
import com.brivitra.patientengagement.core.webview.WebViewGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A fragment that displays a webview and creates the communication layer between
 * the webview and the app.
 */
public class MyChartWebViewFragment extends Fragment implements IComponentFragment,
        MyChartWebViewClient.Client, MyChartJavascriptInterface.Listener,
        ExternalJumpDialogFragment.Listener, FileUtil.FileChooserTypeSelectionListener, WebActivityListener, IRemoteOrganizationSupport {

    /**
     * Bundle keys shared by the factory methods, putArguments, onSaveInstanceState and
     * restoreFromArguments; a value written under one key must be read back under the same key.
     */
    private static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_HIDE_BUTTON = "MyChartWebViewFragment.KEY_HIDE_BUTTON";
    private static final String KEY_CLOSE_ON_RESUME = "KEY_CLOSE_ON_RESUME";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    /**
     * The preference file and the flag inside it that remembers the user's "always open in
     * browser" choice from showOpenInBrowserDialog.
     */
    private static final String SHARED_PREF_IDENTIFIER = "MyChartWebViewFragment.Preferences";
    private static final String SHARED_PREF_ALWAYS_LAUNCH = SHARED_PREF_IDENTIFIER + "_Always_Launch";
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    private static final String KEY_DIRECTURL_ARGS = "MyChartWebViewFragment.KEY_DIRECTURL_ARGS";
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";
    private static final String KEY_SHOULD_REFRESH_WEBVIEWS = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_WEBVIEWS";
    private static final String KEY_GENERIC_LINK = "KEY_GENERIC_LINK";
    /**
     * Intent extra holding a list of Parameter objects; registerReceivers and
     * hasRemoteOrgParameter read it from the hosting activity's intent.
     */
    public static final String QUERY_PARAMETERS = "queryparameters";
    /**
     * Query parameter name that, when present and remote organizations are not enabled in the
     * manager, makes updateOrganizationInfo build a remote organization from the query parameters.
     */
    private static final String H2G_ORG_ID = "h2g_org_id";

    // Generic links that must not trigger an alerts and home page feed refresh
    private static final String[] KNOWN_GENERIC_EPICHTTP_LINKS = {"epichttp://medicalhistory", "epichttp://coveragedetails",
            "epichttp://insurance/coveragecard", "epichttp://insurance", "epichttp://app/implants",
            "epichttp://accountmanagement/sharemyrecord", "epichttp://continuingcare/viewlist",
            "epichttp://recordaccessed", "epichttp://authentication/oauth/review",
            "epichttp://app/immunization-details", "epichttp://growthcharts", "epichttp://app/community-resources",
            "epichttp://dayataglance", "epichttp://app/goals"};

    /**
     * Created in onCreateView and set to null in onDetach after being destroyed, so every use
     * checks for null first.
     */
    protected WebView webView;
    protected MyChartJavascriptInterface javascriptInterface;
    /**
     * Set when a session URL is about to load so that a login redirect seen during that load asks
     * for a login token instead of being treated as a load error; cleared once any page finishes
     * or an external navigation starts.
     */
    private boolean redirectPending;
    /**
     * When false, onDetach ends the web session once a real page has loaded.
     */
    private boolean keepSessionOnDetach = false;
    /**
     * Becomes true once any page other than about:blank finishes and stays true until loadUrl
     * starts a new load; onDetach only ends the session when it is set.
     */
    private boolean pageLoaded;
    /**
     * Last URL passed to loadUrl; reused to load, post, rebuild the reload address and find the
     * host whose cookies are cleared.
     */
    private String currentUrl;
    private MenuItem closeMenuItem;
    protected CoreWebViewDownloadManager downloadManager;
    protected MyChartWebViewFragmentManager fragmentManager;
    private boolean buttonHidden;
    /**
     * True while the page is navigating outside the app; several close paths skip closing the
     * component while it is set, and openInBrowser leaves closeOnResume false because of it.
     */
    private boolean externalJumpPending;
    private boolean printEnabled;
    private MyChartWebArgs webArgs;
    private DirectUrlArgs directUrlArgs;
    private MyChartWebViewClient webViewClient;
    private MyChartWebChromeClient chromeClient;
    /**
     * Set by closeOrFinish so later load errors and print requests are ignored while the fragment
     * is shutting down.
     */
    private boolean finishing;
    /**
     * Saved across recreation; when true, onCreateView skips loading and onResume refreshes the
     * home page and closes the component, e.g. after returning from the external browser.
     */
    private boolean closeOnResume;
    private boolean refreshAlertsAndFeed;
    private boolean refreshWebViews;
    private boolean allowTitleUpdate = false;

    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;

    /**
     * Starts as an empty, non-external organization so getOrganizationInfo is not null before web
     * arguments or query parameters are applied.
     */
    private PEOrganizationInfo organizationInfo = new PEOrganizationInfo("", "", "", 0, false);
    /**
     * Raw map filled from the activity's QUERY_PARAMETERS list; values are read back as strings by
     * updateOrganizationInfo.
     */
    private Map queryParameters = new HashMap<>();

    protected boolean ignoreBackPress = false;
    protected boolean pdfLoadedInWebView = false;

    /**
     * Given the WebView in onCreateView only when the manager asks to reload on broadcast;
     * registered for the fragment's lifetime in registerReceivers.
     */
    private final WebViewReloadBroadcastReceiver reloadReceiver = new WebViewReloadBroadcastReceiver();

    /**
     * Forwards only the action string of each broadcast to the manager; it is registered only when
     * the manager lists at least one action.
     */
    private final BroadcastReceiver managerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || fragmentManager == null) {
                return;
            }
            fragmentManager.onBroadcast(MyChartWebViewFragment.this, intent.getAction());
        }
    };
    /**
     * Overlay shown by showLoading and hidden by hideLoading; it swallows every touch so the user
     * cannot interact with a half-loaded page.
     */
    private View loadingView;

    /**
     * Convenience overload that never asks for an alerts/feed or WebView refresh on close.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle) {
        return newInstance(args, fragmentManager, title, buttonStyle, false);
    }

    /**
     * Opens a bare URL with the default manager, no initial title and a Close button.
     */
    public static MyChartWebViewFragment newInstanceForUrl(DirectUrlArgs args) {
        return newInstanceForDirectUrl(args, null, null, ButtonStyle.CLOSE);
    }

    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle, boolean shouldRefresh) {
        return newInstanceWithRefresh(args, fragmentManager, title, buttonStyle, shouldRefresh, false);
    }
    /**
     * Stores the web arguments and shared settings in the arguments Bundle and also assigns the
     * manager directly, though onCreate later replaces it with a new instance built from the
     * stored class and saved manager arguments. A null manager falls back to the default manager
     * class.
     */
    public static MyChartWebViewFragment newInstanceWithRefresh(MyChartWebArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle, boolean shouldRefresh, boolean shouldRefreshWebViews) {
        MyChartWebViewFragment frag = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);

        if (fragmentManager == null) {
            fragmentManager = new MyChartWebViewFragmentManager();
        }
        putArguments(bundle, fragmentManager, title, buttonStyle, shouldRefresh, shouldRefreshWebViews);

        frag.setArguments(bundle);
        frag.fragmentManager = fragmentManager;
        return frag;
    }

    /**
     * Creates a new instance for requesting given url
     * @param args Direct url arguments
     * @param manager MyChart web view fragment manager
     * @param title Fragment title
     * @param buttonStyle Cancel button style
     * @return MyChartWebViewFragment instance
     */
    public static MyChartWebViewFragment newInstanceForDirectUrl(DirectUrlArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle) {
        MyChartWebViewFragment frag = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable(KEY_DIRECTURL_ARGS, args);

        if (manager == null) {
            manager = new MyChartWebViewFragmentManager();
        }
        putArguments(bundle, manager, title, buttonStyle, false, false);
        frag.setArguments(bundle);
        frag.fragmentManager = manager;
        return frag;
    }

    /**
     * Only the manager's class and the Bundle from saveArgs are stored, so any manager state that
     * saveArgs does not write is lost when the fragment is recreated. The button style is stored
     * as its int value and read back through ButtonStyle.fromValue.
     */
    protected static void putArguments(@NonNull Bundle bundle, @NonNull MyChartWebViewFragmentManager fragmentManager, @Nullable String title, ButtonStyle buttonStyle, boolean shouldRefresh, boolean shouldRefreshWebViews) {

        bundle.putSerializable(KEY_MANAGER_CLASS, fragmentManager.getClass());
        bundle.putBundle(KEY_MANAGER_ARGS, fragmentManager.saveArgs());
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_BUTTON_STYLE, buttonStyle.getValue());

        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefresh);
        bundle.putBoolean(KEY_SHOULD_REFRESH_WEBVIEWS, shouldRefreshWebViews);
    }

    /**
     * A missing style key reads as 0 and so maps to NONE, the same as having no arguments at all.
     */
    private ButtonStyle getButtonStyle() {
        if (getArguments() == null) {
            return ButtonStyle.NONE;
        } else {
            return ButtonStyle.fromValue(getArguments().getInt(KEY_BUTTON_STYLE));
        }
    }


    /**
     * Inflate layout and set up UI
     *
     * @param inflater           LayoutInflater to be used
     * @param container          View container
     * @param savedInstanceState Saved instance state
     * @return Content view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_webview_fragment, container, false);
        webView = view.findViewById(R.id.wp_mychart_webview);
        // The layout holds the WebView, the loading overlay and the organization banner; the
        // Kotlin helper applies extra WebView configuration before the clients are attached in
        // setupWebView.
        MyChartWebViewFragmentKt.configureWebView(this, requireContext(), webView);

        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            // Reload broadcasts only reach this WebView when the manager opts in; otherwise the
            // receiver has no view to reload.
            if (manager.shouldReloadOnBroadcast()) {
                reloadReceiver.setWebView(webView);
            }
            if (manager.shouldDisableLayoutTransition()) {
                ((ViewGroup) view).setLayoutTransition(null);
            }
        }

        // Block touches from reaching the web view while loading
        loadingView = view.findViewById(R.id.wp_mychart_loading);
        loadingView.setOnTouchListener(MyChartWebViewFragment::consumeTouch);

        orgInfoView = view.findViewById(R.id.wp_mychart_orgInfoView);
        orgIconView = view.findViewById(R.id.wp_mychart_orgIcon);
        orgNameView = view.findViewById(R.id.wp_mychart_orgName);

        if (getButtonStyle() != ButtonStyle.NONE) {
            setHasOptionsMenu(true);
        }

        // When the fragment was recreated with closeOnResume set, nothing is loaded because
        // onResume closes the component anyway. Web arguments take precedence over direct-URL
        // arguments when both are present.
        if (!closeOnResume) {
            setupWebView();
            if (webArgs != null) {
                startWebSession();
            } else if (directUrlArgs != null) {
                loadUrl(directUrlArgs.getUrl(), directUrlArgs.getAllowedDomains(), false, null);
            }
        }

        // Unlike most calls here, this one does not check the manager for null;
        // restoreFromArguments guarantees one exists by this point.
        fragmentManager.onFragmentViewCreated(this);

        if (webView != null) {
            // The scroll listener can only be attached after the first layout, so this one-shot
            // layout listener removes itself and then installs it.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private void onScrollChanged() {
                    if (getHostComponent() == null) {
                        return;
                    }
                    // Any downward scroll collapses the host header; scrolling back to the top
                    // does not expand it again here.
                    if (webView.getScrollY() > 0) {
                        getHostComponent().setHeaderExpanded(false);
                    }
                }

                @Override
                public void onGlobalLayout() {
                    View currentWebView = webView;
                    if (currentWebView == null) {
                        return;
                    }
                    ViewTreeObserver viewTreeObserver = currentWebView.getViewTreeObserver();
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    viewTreeObserver.addOnScrollChangedListener(this::onScrollChanged);
                }
            });
        }

        return view;
    }

    /**
     * - Inflates the menu for print and close/finish buttons
     *
     * @param menu        Menu to inflate
     * @param menuInflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        if (printEnabled && menu.findItem(R.id.wp_mychartweb_print) == null) {
            menuInflater.inflate(R.menu.wp_mychart_print, menu);
        }
        switch (getButtonStyle()) {
            case CLOSE:
                if (menu.findItem(R.id.wp_mychartweb_close) == null) {
                    menuInflater.inflate(R.menu.wp_mychart_close, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_close);
                buttonHidden = false;
                break;
            case FINISH_LATER:
                if (menu.findItem(R.id.wp_mychartweb_finishlater) == null) {
                    menuInflater.inflate(R.menu.wp_mychart_finishlater, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_finishlater);
                buttonHidden = true;
                break;
            default:
                closeMenuItem = null;
                break;
        }
        if (closeMenuItem != null) {
            closeMenuItem.setVisible(!buttonHidden);
        }
        UiUtil.tintMenuItems(getContext(), menu, ContextProvider.getTheme());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * - Handles button click on close/finish button
     * - Prints content if clicked
     *
     * @param item Button clicked
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.wp_mychartweb_finishlater) {
            finishLater();
            return true;
        }
        if (item.getItemId() == R.id.wp_mychartweb_close) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.wp_mychartweb_print) {
            if (!finishing) {
                printPage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The print job is named from the brand name and the title, preferring the web-arguments title
     * over the activity title. Printing uses the activity's original base context and happens only
     * when the activity is a CoreActivity; an error is shown only when the WebView, activity title
     * or brand name is missing.
     */
    private void printPage() {
        Activity activity = getActivity();

        String mychartBrandName = getBrandName();
        if (webView != null && activity != null && activity.getTitle() != null && !StringUtils.isBlank(mychartBrandName)) {
            CharSequence documentTitle = activity.getTitle();

            // Use the page title as opposed to the static webview title
            if (webArgs != null && !StringUtils.isBlank(webArgs.getTitle())) {
                documentTitle = webArgs.getTitle();
            }

            if (activity instanceof CoreActivity) {
                Context context = ((CoreActivity) activity).getOriginalBaseContext();
                if (context == null) {
                    return;
                }

                String printJobName = getString(R.string.wp_webview_print_job_name, getBrandName(), documentTitle);
                PrintUtil.Companion.printWebView(context, webView, printJobName);
            }
        } else {
            Context context = getContext();
            if (context != null) {
                PrintUtil.showPrintError(context);
            }
        }
    }

    /**
     * Returns an empty string unless web arguments carry an organization with a non-blank brand
     * name, so printPage treats a missing brand as an error.
     */
    private String getBrandName() {
        return webArgs != null && webArgs.getUserContext().getOrganization() != null && !StringUtils.isBlank(webArgs.getUserContext().getOrganization().getMyChartBrandName()) ? webArgs.getUserContext().getOrganization().getMyChartBrandName() : "";
    }

    /**
     * Sets whether the print button should be displayed.
     *
     * @param enabled True if the print button should be displayed
     */
    private void setPrintEnabled(boolean enabled) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        printEnabled = enabled;
        if (enabled && webArgs != null) {
            setHasOptionsMenu(true);
            if (getHostComponent() != null && !fragmentManager.isPrintBlocked()) {
                Fragment fragment = PrintUtil.Companion.createPrintFragment(context, webArgs.getUserContext());
                if (fragment != null) {
                    getHostComponent().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        restoreFromArguments();
        Optional.ofNullable(getActivity()).ifPresent(this::registerReceivers);
    }

    /**
     * Only the button visibility, close-on-resume flag and the two refresh flags come from saved
     * state; the refresh flags are read again from the arguments in restoreFromArguments, which
     * overrides them.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            webArgs = savedInstanceState.getParcelable(KEY_WEBVIEW_ARGS);
            buttonHidden = savedInstanceState.getBoolean(KEY_HIDE_BUTTON);
            closeOnResume = savedInstanceState.getBoolean(KEY_CLOSE_ON_RESUME, false);
            refreshAlertsAndFeed = savedInstanceState.getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, false);
            refreshWebViews = savedInstanceState.getBoolean(KEY_SHOULD_REFRESH_WEBVIEWS);
        } else {
            buttonHidden = false;
        }
    }

    /**
     * Saves the web arguments, the button visibility and whether to close on resume.
     *
     * @param outState A Bundle or the like.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_WEBVIEW_ARGS, webArgs);
        outState.putBoolean(KEY_HIDE_BUTTON, buttonHidden);
        outState.putBoolean(KEY_CLOSE_ON_RESUME, closeOnResume);
    }

    /**
     * Passes file chooser results to the chrome client.
     *
     * @param requestCode Request code of activity result
     * @param resultCode  Received result code
     * @param data        Received data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient == null) {
            return;
        }
        FileChooserType type = FileChooserType.fromValue(requestCode);
        if (type != null && resultCode == Activity.RESULT_OK) {
            chromeClient.onFileReceived(type, data);
        } else {
            chromeClient.cancelUpload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        fragmentManager.onFragmentResumed(this);
        if (closeOnResume && webArgs != null) {
            Context context = getContext();
            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageAPI != null && context != null) {
                homePageAPI.refreshHomePage(context);
            }
            if (getHostComponent() != null) {
                getHostComponent().closeComponent(getId());
            }
        }
    }

    @Override
    public void onPause() {
        // If the activity is finishing, the WebView is pointed at about:blank instead of paused so
        // the current page stops running; that load does not count as a loaded page in
        // onPageFinished.
        super.onPause();
        fragmentManager.onFragmentPaused(this);
        if (webView != null) {
            if (getActivity() != null && getActivity().isFinishing()) {
                webView.loadUrl("about:blank");
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Enables web contents debugging for debuggable builds.
     *
     * @param context Calling context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Debugging of WebView contents is switched on process-wide whenever the application is
        // marked debuggable.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public void onDetach() {
        // For hosts that do not support direct URLs, cookies not on the allow list are expired;
        // otherwise the session is ended, but only after a real page has loaded. The web view
        // client is released and the WebView destroyed so nothing calls back into a detached
        // fragment.
        super.onDetach();
        if (webArgs != null) {
            Context context = getContext();
            if (!WebSessionManager.isDirectUrlSupported(webArgs.getUserContext())) {
                clearDisallowedCookies();
            } else if (!keepSessionOnDetach && context != null && pageLoaded) {
                WebSessionManager.endSession(context, webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            }
        }

        fragmentManager.onFragmentDetached(this);

        MyChartWebViewClient client = webViewClient;
        if (client != null) {
            client.release();
            webViewClient = null;
        }

        Optional.ofNullable(getContext()).ifPresent(this::unregisterReceivers);

        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UserContext userContext = directUrlArgs != null ? directUrlArgs.getUserContext() : null;
        if (webArgs != null) {
            userContext = webArgs.getUserContext();
        }
        if (userContext == null) {
            return;
        }
        FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, userContext);
    }

    /**
     * Query parameters from the activity's intent are applied here, after the arguments, so they
     * can replace the organization taken from the web arguments.
     */
    private void registerReceivers(FragmentActivity activity) {
        BroadcastManager.registerReceiver(activity, reloadReceiver, WebViewReloadBroadcastReceiver.getIntentFilter());
        List actions = fragmentManager.getBroadcastActions();
        if (actions != null && !actions.isEmpty()) {
            IntentFilter filter = BroadcastGlobalsKt.createIntentFilter(fragmentManager.getBroadcastActions());
            BroadcastManager.registerReceiver(activity, managerBroadcastReceiver, filter);
        }
        Optional.ofNullable(activity.getIntent()).map(MyChartWebViewFragment::getQueryParameters).ifPresent(this::applyQueryParameters);
    }

    /**
     * Must mirror registerReceivers: the manager receiver is unregistered only under the same
     * non-empty actions condition it was registered under.
     */
    private void unregisterReceivers(Context context) {
        BroadcastManager.unregisterReceiver(context, reloadReceiver);
        List actions = fragmentManager.getBroadcastActions();
        if (actions != null && !actions.isEmpty()) {
            BroadcastManager.unregisterReceiver(context, managerBroadcastReceiver);
        }
    }

    /**
     * JavaScript, DOM storage and mixed content in compatibility mode are enabled for the web app.
     * The "Android" bridge is added only for web-args sessions, once for each WebView.
     */
    private void setupWebView() {
        Activity activity = getActivity();
        if (activity == null || webView == null) {
            return;
        }
        chromeClient = new MyChartWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webViewClient = new MyChartWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (webArgs != null && getContext() != null) {
            javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
            webView.addJavascriptInterface(javascriptInterface, "Android");
        }
        if (directUrlArgs != null) {
            webViewClient.setAllowedDomains(directUrlArgs.getAllowedDomains());
            if (directUrlArgs.getHost() != null) {
                webViewClient.setHost(directUrlArgs.getHost());
            }
        }
        updateOrgInfoView();
    }

    /**
     * Pages opened only by direct URL are never printable; otherwise the application component
     * decides, and a missing component means no printing.
     */
    private boolean isPrintingAvailable() {
        if (webArgs == null && directUrlArgs != null) {
            return false;
        }
        IApplicationComponentAPI app = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (app == null) {
            return false;
        }

        return app.isPrintingAvailable();
    }

    @Nullable
    private static ArrayList getQueryParameters(@NonNull Intent intent) {
        return IntentCompat.getParcelableArrayListExtra(intent, QUERY_PARAMETERS, Parameter.class);
    }

    /**
     * Start of the close sequence: the manager prepares the session, then ensureWebSession may
     * reload the current path, and only then is the component closed in onAsyncSessionReady.
     */
    private void prepareSessionAndClose() {
        fragmentManager.prepareSession(this, this::onWebSessionPrepared);
    }

    private void onWebSessionPrepared(@SuppressWarnings("unused") Void result) {
        ensureWebSession(this::onAsyncSessionReady);
    }

    private void onAsyncSessionReady(@SuppressWarnings("unused") Object result) {
        if (getHostComponent() != null) {
            getHostComponent().closeComponent(getId());
        }
    }

    /**
     * When direct URLs are supported, or there is no JavaScript bridge, the listener completes at
     * once. Otherwise the page is asked for its current path on the UI thread and the WebView
     * reloads at that path before the listener runs.
     */
    private void ensureWebSession(OnAsyncActionCompleteListener listener) {
        if (webArgs != null && WebSessionManager.isDirectUrlSupported(webArgs.getUserContext())) {
            listener.onComplete(null);
        } else if (javascriptInterface != null && getActivity() != null && webArgs != null) {
            getActivity().runOnUiThread(() -> fetchPageUrl(listener));
        } else {
            listener.onComplete(null);
        }
    }

    private void fetchPageUrl(OnAsyncActionCompleteListener listener) {
        javascriptInterface.queryPageUrl(path -> reloadAtPath(listener, path));
    }

    /**
     * Rebuilds the address from the scheme and host of currentUrl plus the page's path, so the
     * reload stays on the current site. A blank path or URL skips the reload but still completes
     * the listener, so closing is never held up.
     */
    private void reloadAtPath(OnAsyncActionCompleteListener listener, String path) {
        if (webView != null && !StringUtils.isBlank(path) && !StringUtils.isBlank(currentUrl)) {
            Uri currentUri = Uri.parse(currentUrl);
            webView.loadUrl(currentUri.getScheme() + "://" + currentUri.getHost() + path);
        }
        listener.onComplete(null);
    }

    /**
     * Three outcomes: without network a dialog closes the component and finishes the host on OK or
     * dismiss; an external organization goes straight to the login-token request; otherwise a
     * session event is sent and onSessionCreated runs once the session queue completes. If the
     * dialog cannot be shown it is cancelled instead.
     */
    private void startWebSession() {
        if (webArgs == null || getContext() == null) {
            return;
        }

        fragmentManager.markLoading(this);

        if (!WebUtil.isNetworkAvailable(getContext())) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setTitle(R.string.wp_generic_networkerrortitle).setMessage(R.string.wp_generic_networkerror).setPositiveButton(R.string.wp_generic_ok, this::onNetworkErrorRetryCancel).setOnDismissListener(this::onNetworkErrorDismiss);

            Dialog dialog = alertBuilder.create();
            try {
                dialog.show();
            } catch (Exception ex) {
                dialog.cancel();
            }
        } else if (getOrganizationInfo() != null && getOrganizationInfo().isExternal()) {
            showLoginRedirect();
        } else {
            WebSessionManager.sendSessionEvent(getContext(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            WebSessionManager.addQueueCompleteListener(true, this::onSessionCreated);
        }
    }

    /**
     * A new URL is fetched only when a new session was created and canUseCurrentSession returns
     * true; every other combination, a missing service or a failure falls back to
     * showLoginRedirect.
     */
    private void onSessionCreated(boolean newSession) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        boolean needsRefresh = WebSessionManager.canUseCurrentSession(webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext(), getOrganizationInfo().isExternal());
        if (!newSession || !needsRefresh) {
            showLoginRedirect();
        } else {
            IWebService<GetMyChartUrlResponse> webService = WebSessionWebServiceAPI.createMyChartUrlService(webArgs);
            if (webService == null) {
                showLoginRedirect();
            } else {
                webService
                    .onSuccess(this::onMyChartUrlReceived)
                    .onFailure(this::onSessionFailed)
                    .run();
            }
        }

    }

    private void onNetworkErrorRetryCancel(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        if (getHostComponent() != null) {
            getHostComponent().closeComponent(getId());
            fragmentManager.finishHost(this);
        }
    }

    private void onNetworkErrorDismiss(@SuppressWarnings("unused") DialogInterface dialog) {
        if (getHostComponent() != null) {
            getHostComponent().closeComponent(getId());
            fragmentManager.finishHost(this);
        }
    }

    private void onSessionFailed(@SuppressWarnings("unused") WebServiceFailedException ex) {
        showLoginRedirect();
    }

    /**
     * A usable URL may enable printing and sets redirectPending so a login redirect during this
     * load requests a token instead of reporting an error. A blank URL or an error response asks
     * for a login token instead.
     */
    private void onMyChartUrlReceived(GetMyChartUrlResponse response) {
        fragmentManager.endRequest(this);

        if (StringUtils.isBlank(response.getUrl()) || response.hasError()) {
            showLoginRedirect();
        } else {
            if (isPrintingAvailable()) {
                setPrintEnabled(true);
            }
            redirectPending = true;
            loadUrl(response.getUrl(), response.getAllowedDomains(), false, "");
        }
    }

    private void onLoginTokenFailed(@SuppressWarnings("unused") WebServiceFailedException ex) {
        fragmentManager.endRequest(this);
        onLoadError();
    }

    /**
     * The manager may take over the URI; if it does not, the page loads in the view. Without web
     * arguments currentUrl loads at once; with them the load waits until the session queue
     * completes so the session cookies are in place.
     */
    private void loadMyChartUri(@NonNull Uri uri, boolean willLogin, boolean isPost, String postBody) {
        // Only a page outside the MyChart site (willLogin false) is an external one to the manager.
        if (!fragmentManager.shouldHandleUri(this, uri, !willLogin)) {
            if (webView != null) {
                externalJumpPending = false;

                if (webArgs == null) {
                    webView.loadUrl(currentUrl);
                } else {
                    fragmentManager.markLoading(this);
                    WebSessionManager.addQueueCompleteListener(true, success -> loadPostOrUrl(isPost, postBody, success));
                }
            }
        }
    }

    /**
     * Keen on loading a webpage with PostData
     * or without any PostData
     */
    private void loadPostOrUrl(boolean isPost, String postBody, @SuppressWarnings("unused") boolean success) {
        if (getActivity() != null && !getActivity().isFinishing() && webView != null) {
            fragmentManager.endRequest(this);
            if (isPost) {
                webView.postUrl(currentUrl, postBody.getBytes());
            } else {
                Map<String,String> headers = HttpHeaderFieldsManager.getInstance().getHeaders();
                webView.loadUrl(currentUrl, headers);
            }
        }
    }

    /**
     * Only navigations classified as another allowed site or a disallowed site are reported to the
     * manager as external; a missing client counts as internal.
     */
    @Override
    public boolean shouldOverrideUri(Uri uri, boolean isRedirect) {
        MyChartWebViewClient.Destination destination = webViewClient == null ? null : webViewClient.classify(uri, getContext());
        return fragmentManager.shouldHandleUri(this, uri, destination == MyChartWebViewClient.Destination.OtherAllowedWebsite
                || destination == MyChartWebViewClient.Destination.DisallowedWebsite);
    }

    @Override
    public void openPdf(@NonNull Uri uri, String mimeType) {
        MyChartWebViewFragmentKt.downloadFile(this, uri.toString(), null, null, mimeType, -1L);
    }

    /**
     * Every initial load goes through here: currentUrl and pageLoaded are reset, the client learns
     * the host (for web-args sessions) and allowed domains, and the classification chooses the
     * action. A blank or unparsable URL is a load error, while a missing web view client stops
     * after recording the URI.
     */
    private void loadUrl(String url, List allowedDomains, boolean isPost, String postBody) {
        if (StringUtils.isBlank(url)) {
            onLoadError();
            return;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            onLoadError();
            return;
        }

        currentUrl = url;

        pageLoaded = false;
        WebUtil.recordUri(uri);

        if (webViewClient == null) {
            return;
        }
        if (uri.getHost() != null && webArgs != null) {
            webViewClient.setHost(uri.getHost());
        }
        if (allowedDomains != null) {
            webViewClient.setAllowedDomains(allowedDomains);
        }

        WebSessionManager.handleNavigationUrl(uri);

        // For example, a URL on the session's own host is MyChartWebsite and loads in the view as
        // a login page, an epichttp link becomes a deep link, and a disallowed PDF is handed to an
        // external app like any other external link.
        switch (webViewClient.classify(uri, getContext())) {
            case MyChartWebsite:
                loadMyChartUri(uri, true, isPost, postBody);
                break;
            case EpicHttp:
                handleEpicHttpUri(uri);
                break;
            case OtherAllowedWebsite:
                loadMyChartUri(uri, false, isPost, postBody);
                break;
            case DisallowedWebsite:
                onDisallowedUri(uri, null);
                break;
            case AllowedPdf:
                openPdf(uri, MimeType.PDF.getRawValue());
                // The flag is set only when the PDF is the first thing this WebView was asked to
                // show, since the WebView reports no URL yet.
                if (webView != null && webView.getUrl() == null) {
                    pdfLoadedInWebView = true;
                }
                break;
            case DisallowedPdf:
            case ExternalApp:
                launchExternalApp(uri, false);
                break;
            case TrustedExternalApp:
                launchExternalApp(uri, true);
                break;
            case Error:
                onLoadError();
                break;
            case LoginRedirect:
                onLoginRedirect();
                break;
            case LoginRedirectAbandonCurrent:
                onLoginRedirectAbandon();
                break;
            default:
                break;
        }
    }

    /**
     * Links with no matching deep link, or no deep-link component, are ignored; matches go to the
     * manager together with the current organization.
     */
    @Override
    public void handleEpicHttpUri(@NonNull Uri uri) {
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            IDeepLink deepLink = deepLinkAPI.getDeepLink(uri);
            if (deepLink != null) {
                fragmentManager.handleDeepLink(this, deepLink, organizationInfo);
            }
        }
    }

    @Override
    public void launchExternalApp(Uri uri, boolean isTrusted) {
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null, isTrusted);
    }

    /**
     * Trusted targets run the action directly; otherwise a confirmation dialog targets this
     * fragment and calls back onExternalJumpAction. When the fragment is not added the request is
     * dropped.
     */
    private void showExternalJumpDialog(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs args, boolean skipDialog) {
        if (skipDialog) {
            onExternalJumpAction(action, uri, args);
            return;
        }

        FragmentManager fm = isAdded() ? getParentFragmentManager() : null;
        if (fm == null) {
            return;
        }

        ExternalJumpDialogFragment dialog = ExternalJumpDialogFragment.newInstance(action, uri, args);
        dialog.setTargetFragment(MyChartWebViewFragment.this, 0);
        dialog.show(fm, null);
    }

    @Override
    public void onLoginRedirectAbandon() {
        showLoginRedirect();
    }

    /**
     * A login redirect is expected only right after a session URL was loaded; at any other time it
     * is handed to the manager as a load error.
     */
    @Override
    public void onLoginRedirect() {
        if (redirectPending) {
            showLoginRedirect();
        } else {
            fragmentManager.handleLoadError(this);
        }
    }

    protected void showLoginRedirect() {
        requestLoginToken(false, false);
    }

    /**
     * beginRequest runs before the web-arguments check, so without web arguments a request is
     * opened with no matching endRequest here. The showPostLogin and refreshSession flags are
     * passed on to onLoginTokenReceived to limit retries.
     */
    private void requestLoginToken(boolean showPostLogin, final boolean refreshSession) {
        if (getActivity() == null || getActivity().isFinishing()){
            return;
        }

        fragmentManager.beginRequest(this);

        if (webArgs == null) {
            return;
        }

        fragmentManager.markLoading(this);
        redirectPending = false;

        IWebService<GetLoginTokenResponse> webService = WebSessionWebServiceAPI.createLoginTokenService(webArgs, getOrganizationInfo(), showPostLogin, refreshSession);
        if (webService != null) {
            webService
                    .onSuccess(response -> onLoginTokenReceived(showPostLogin, refreshSession, response))
                    .onFailure(this::onLoginTokenFailed)
                    .run();
        }
    }

    /**
     * The login URL is cached first. If login is still required and allowed, an external
     * organization retries once with showPostLogin, other organizations retry once with
     * refreshSession, and after that retry the login URL goes to onDisallowedUri, e.g.
     * (false,false) then (false,true) then onDisallowedUri. SSO post data in that case is
     * unsupported and closes the component. Otherwise the login URL loads, posted when SSO data
     * exists.
     */
    private void onLoginTokenReceived(boolean showPostLogin, boolean refreshSession, GetLoginTokenResponse response) {
        if (getContext() == null) {
            return;
        }
        WebViewDeepCache.cache(response.getLoginUrl());

        boolean canPrint = isPrintingAvailable();
        if (response.getOrganizationInfo() != null) {
            // The response's organization replaces the current one but keeps the
            // remote-organization flag already set from query parameters.
            boolean wasRemoteOrg = organizationInfo.isRemoteOrg();
            organizationInfo = response.getOrganizationInfo();
            organizationInfo.setRemoteOrg(wasRemoteOrg);
            updateOrgInfoView();
            // An external organization without redirect permission is never printable, even when
            // the application allows printing.
            if (organizationInfo != null && organizationInfo.isExternal() && !response.isRedirectAllowed()) {
                canPrint = false;
            }
        }

        if (response.requiresLogin() && fragmentManager.canRequireLogin()) {
            if (getOrganizationInfo() != null && getOrganizationInfo().isExternal() && !showPostLogin) {
                requestLoginToken(true, false);
            } else {
                fragmentManager.endRequest(this);
                if (response.hasSsoPostData()) {
                    ToastUtil.makeText(getContext(), R.string.wp_webview_not_supported, Toast.LENGTH_SHORT).show();
                    if (getHostComponent() != null) {
                        getHostComponent().closeComponent(getId());
                    }
                } else if (getActivity() != null) {
                    if (showPostLogin || refreshSession) {
                        onDisallowedUri(Uri.parse(response.getLoginUrl()), response);
                    } else {
                        requestLoginToken(false, true);
                    }
                }
            }
        } else {
            setPrintEnabled(canPrint);
            fragmentManager.endRequest(this);
            loadUrl(response.getLoginUrl(), response.getAllowedDomains(), response.hasSsoPostData(), response.getUriEncodedSsoPostData());
        }
    }

    /**
     * Marks the fragment as finishing, optionally refreshes alerts, the home feed and other
     * WebViews, then starts the close sequence on the UI thread.
     */
    @Override
    public void closeOrFinish() {
        if (getActivity() == null) {
            return;
        }
        finishing = true;
        if (refreshAlertsAndFeed) {
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefAPI != null) {
                myChartRefAPI.refreshAlertsAndHomePageFeed(getActivity());
            }
        }
        if (refreshWebViews) {
            Optional.ofNullable(getContext()).ifPresent(WebViewUtil::reloadWebViews);
        }
        getActivity().runOnUiThread(this::prepareSessionAndClose);
    }

    @Override
    public void onCloseRequested() {
        closeOrFinish();
    }

    private void openInBrowserFromDialog(Uri uri, @SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        openInBrowser(uri.toString());
    }

    /**
     * Declining the browser prompt closes the component unless an external jump is already in
     * progress.
     */
    private void cancelOpenInBrowser(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        if (getHostComponent() != null && !externalJumpPending) {
            getHostComponent().closeComponent(getId());
        }
    }

    /**
     * Dismissing the prompt also closes the component, except when choosing the browser set
     * closeOnResume, in which case onResume does the closing.
     */
    private void dismissOpenInBrowser(@SuppressWarnings("unused") DialogInterface dialog) {
        if (getHostComponent() != null && !closeOnResume && !externalJumpPending) {
            getHostComponent().closeComponent(getId());
        }
    }

    /**
     * The target is opened in a new task with URI read and write grants; if no activity can handle
     * it, a toast reports the missing browser.
     */
    private void launchExternalBrowser(Uri uri) {
        if (uri != null && getActivity() != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                getActivity().startActivity(i);
            } catch (Exception ex) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * An audit entry is written only when the application has a patient context. Unless an
     * external jump is pending, closeOnResume is set so the component closes when the user comes
     * back.
     */
    private void openInBrowser(String url) {
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationAPI != null && applicationAPI.getPatientContext() != null) {
            AuditUtil.logEvent(AuditUtil.createEntry(AuditUtil.E1MEntryType.ACTIVITY_OPENED_IN_BROWSER));
        }

        WebUtil.openUrlInBrowser(getActivity(), url);
        closeOnResume = !externalJumpPending;

    }

    /**
     * The yes listener runs at once, with a null dialog and 0 as the button, when the
     * always-launch preference is stored as true or accessibility is not enabled; otherwise a
     * dialog offers yes, always and no. The dismiss listener is attached only to that dialog.
     */
    public static void showOpenInBrowserDialog(Context context, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnClickListener noClickListener, DialogInterface.OnDismissListener dismissListener) {
        Context appContext = context;
        if (appContext == null) {
            return;
        }

        SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREF_IDENTIFIER, Context.MODE_PRIVATE);

        if (prefs.contains(SHARED_PREF_ALWAYS_LAUNCH) && prefs.getBoolean(SHARED_PREF_ALWAYS_LAUNCH, false) ||
                !AccessibilityUtil.isAccessibilityEnabled(appContext)) {
            yesClickListener.onClick(null, 0);
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext);
            alertBuilder
                    .setTitle(R.string.wp_mychart_feature_to_browser_title)
                    .setMessage(R.string.wp_mychart_feature_to_browser_message)
                    .setPositiveButton(R.string.wp_mychart_feature_to_browser_yes, yesClickListener)
                    .setNeutralButton(R.string.wp_mychart_feature_to_browser_yes_always, (dialog, which) -> saveAlwaysLaunchPreference(appContext, yesClickListener, dialog, which))
                    .setNegativeButton(R.string.wp_mychart_feature_to_browser_no, noClickListener)
                    .setOnDismissListener(dismissListener);
            alertBuilder.show();
        }
    }

    /**
     * The preference is committed synchronously before the yes listener runs, so later calls skip
     * the dialog.
     */
    private static void saveAlwaysLaunchPreference(Context appContext, DialogInterface.OnClickListener yesClickListener, DialogInterface dialog, int which) {
        SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREF_IDENTIFIER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_ALWAYS_LAUNCH, true);
        editor.commit();

        yesClickListener.onClick(dialog, which);
    }

    /**
     * Errors after closing has started are ignored so the manager does not react to pages torn
     * down during shutdown.
     */
    @Override
    public void onLoadError() {
        if (!finishing) {
            fragmentManager.handleLoadError(this);
        }
    }

    /**
     * The org-to-org jump manager gets the first chance; if it handles the jump, handleExternalUri
     * does nothing. URIs without a host are ignored.
     */
    @Override
    public void onDisallowedUri(Uri uri, GetLoginTokenResponse loginTokenResponse) {
        Context context = getContext();
        if (uri != null && !StringUtils.isBlank(uri.getHost()) && context != null) {
            MyChartOrgToOrgJumpManager.handleOrgJump(context, loginTokenResponse, webArgs, jumpHandled -> handleExternalUri(uri, jumpHandled));
        }
    }

    /**
     * Finish Later path: a closable document is closed, otherwise the page is asked whether it can
     * be finished later.
     */
    private void onCloseResult(Boolean canClose) {
        if (canClose) {
            javascriptInterface.closeDocument();
        } else {
            javascriptInterface.queryCanFinishLater(this::onFinishLaterResult);
        }
    }

    /**
     * If the page cannot finish later either, the fragment closes itself.
     */
    private void onFinishLaterResult(Boolean canFinish) {
        if (canFinish) {
            javascriptInterface.finishLaterDocument();
        } else {
            closeOrFinish();
        }
    }

    private void finishLater() {
        if (webArgs == null) {
            if (getHostComponent() != null) {
                getHostComponent().closeComponent(getId());
            }
            return;
        }
        MyChartJavascriptInterface jsInterface = javascriptInterface;
        if (jsInterface == null) {
            return;
        }
        jsInterface.queryCanClose(this::onCloseResult);
    }

    /**
     * Without a JavaScript bridge, such as for direct URLs, closing happens at once; otherwise the
     * page decides whether it closes its own document first.
     */
    protected void finish() {
        MyChartJavascriptInterface jsInterface = javascriptInterface;
        if (jsInterface == null) {
            closeOrFinish();
            return;
        }
        jsInterface.queryCanClose(this::onCloseConfirmed);
    }

    private void onCloseConfirmed(Boolean canClose) {
        if (canClose) {
            javascriptInterface.closeDocument();
        } else {
            closeOrFinish();
        }
    }

    /**
     * Close stays visible; Finish Later is shown only once the page confirms it can finish later.
     * Nothing happens before the menu item exists.
     */
    void updateActionButtonVisibility() {
        if (closeMenuItem == null) {
            return;
        }
        ButtonStyle buttonStyle = getButtonStyle();
        if (buttonStyle == ButtonStyle.FINISH_LATER) {
            MyChartJavascriptInterface jsInterface = javascriptInterface;
            if (jsInterface == null) {
                return;
            }
            jsInterface.queryCanFinishLater(this::onFinishLaterAvailable);
        } else if (buttonStyle == ButtonStyle.CLOSE) {
            buttonHidden = false;
            closeMenuItem.setVisible(true);
        }
    }

    /**
     * Keeps buttonHidden in step with the item so the saved state restores the same visibility.
     */
    private void onFinishLaterAvailable(Boolean available) {
        boolean visible = available;
        buttonHidden = !visible;
        closeMenuItem.setVisible(visible);
    }

    @Override
    public void onUserCanceledTypeSelection() {
        MyChartWebChromeClient client = chromeClient;
        if (client != null) {
            client.cancelUpload();
        }
    }

    /**
     * The chooser type's value doubles as the request code, which onActivityResult turns back into
     * the type.
     */
    @Override
    public void onUserChoseType(FileChooserType type) {
        MyChartWebChromeClient client = chromeClient;
        if (client != null) {
            Intent uploadIntent = client.getUploadIntent(type);
            if (uploadIntent != null) {
                try {
                    startActivityForResult(uploadIntent, type.getValue());
                } catch (Exception ex) {
                    // No activity available to pick the file: the page hears that none was chosen
                    client.cancelUpload();
                }
            }
        }
    }

    /**
     * Returns the WebView's current URL, which can differ from currentUrl after in-page navigation
     * or redirects.
     */
    public Uri getCurrentUri() {
        if (webView == null || webView.getUrl() == null) {
            return null;
        }
        return Uri.parse(webView.getUrl());
    }

    @Override
    public void setAllowTitleUpdate(boolean allow) {
        allowTitleUpdate = allow;
    }

    public boolean isTitleUpdateAllowed() {
        return allowTitleUpdate;
    }

    /**
     * The manager is built by reflection from the stored class, so every manager class needs a
     * public no-argument constructor; if that fails, the default manager is used. A generic link
     * argument is added to the web arguments as an epichttp parameter, and such a link cancels the
     * alerts and feed refresh when it matches the known list.
     */
    private void restoreFromArguments() {
        // Initialize fragment manager class
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_MANAGER_CLASS)) {
                Class managerClass = (Class) getArguments().getSerializable(KEY_MANAGER_CLASS);
                if (managerClass != null) {
                    try {
                        fragmentManager = (MyChartWebViewFragmentManager) managerClass.newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (fragmentManager != null) {
                        if (getArguments().containsKey(KEY_MANAGER_ARGS)) {
                            fragmentManager.restoreArgs(getArguments().getBundle(KEY_MANAGER_ARGS));
                        }
                    }
                }
            }
            if (webArgs == null) {
                webArgs = getArguments().getParcelable(KEY_WEBVIEW_ARGS);
            }
            if (getArguments().containsKey(KEY_GENERIC_LINK)) {
                if (webArgs != null) {
                    webArgs.addParameter(new Parameter("epichttp", getArguments().getString(KEY_GENERIC_LINK)));
                }
            }
            directUrlArgs = getArguments().getParcelable(KEY_DIRECTURL_ARGS);
            refreshAlertsAndFeed = getArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED) && !hasGenericLink(getArguments());
            refreshWebViews = getArguments().getBoolean(KEY_SHOULD_REFRESH_WEBVIEWS);
            setHostTitle(getArguments().getString(KEY_TITLE));
        }

        if (fragmentManager == null) {
            fragmentManager = new MyChartWebViewFragmentManager();
        }

        // Pass host progress visibility to host component
        if (getHostComponent() != null && fragmentManager != null) {
            // The host's progress indicator follows the manager's setting as soon as the fragment
            // is created.
            getHostComponent().setProgressVisible(fragmentManager.isProgressVisible());
        }
        updateOrganizationInfo();
    }

    public WebView getWebView() {
        return webView;
    }

    public MyChartWebViewFragmentManager getWebViewFragmentManager() {
        return fragmentManager;
    }

    /**
     * Also rewrites the arguments so the new manager class and its arguments survive recreation.
     */
    public void setWebViewFragmentManager(MyChartWebViewFragmentManager manager) {
        if (getArguments() != null) {
            getArguments().putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            getArguments().putBundle(KEY_MANAGER_ARGS, manager.saveArgs());
        }
        fragmentManager = manager;
    }

    public MyChartWebArgs getWebArgs() {
        return webArgs;
    }

    /**
     * Adds the JavaScript bridge if setupWebView ran without web arguments, then starts a session
     * with the new arguments.
     */
    public void setWebArgs(MyChartWebArgs webArgs) {
        this.webArgs = webArgs;
        if (getActivity() != null && webView != null && javascriptInterface == null) {
            javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
            webView.addJavascriptInterface(javascriptInterface, "Android");
        }
        updateOrgInfoView();
        startWebSession();
    }

    /**
     * Returns null before setupWebView has created the client or after onDetach released it.
     */
    public Set getAllowedHosts() {
        MyChartWebViewClient client = webViewClient;
        if (client != null) {
            return client.getAllowedHosts();
        }
        return null;
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    void showLoading() {
        View view = loadingView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    void hideLoading() {
        View view = loadingView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Has no effect until setupWebView has created the client.
     */
    public void setAllowExternalNavigation(boolean allow) {
        MyChartWebViewClient client = webViewClient;
        if (client == null) {
            return;
        }
        client.allowExternalNavigation = allow;
    }

    /**
     * The listener receives the script result as the string passed back by evaluateJavascript;
     * nothing happens when the WebView is gone.
     */
    public void evaluateScript(String script, OnAsyncActionCompleteListener<String> listener) {
        if (webView != null) {
            webView.evaluateJavascript(script, result -> {
                if (listener != null) {
                    listener.onComplete(result);
                }
            });
        }
    }

    /**
     * Matches the parameter name without regard to case, unlike applyQueryParameters, which
     * compares it exactly.
     */
    public boolean hasRemoteOrgParameter() {
        if (getActivity() != null && getActivity().getIntent() != null
                && getActivity().getIntent().hasExtra(QUERY_PARAMETERS)) {
            List parameters = getActivity().getIntent().getParcelableArrayListExtra(QUERY_PARAMETERS);
            if (parameters != null) {
                for (Parameter parameter : (List<Parameter>) parameters) {
                    if (parameter.getName().equalsIgnoreCase(H2G_ORG_ID)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Storing the title in the arguments lets updateHostTitle fall back to it when a page reports
     * a blank title.
     */
    public void setTitle(String title) {
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE, title);
        }
        setHostTitle(title);
    }

    private void updateHostTitle(final String title) {
        if (!StringUtils.isBlank(title)) {
            setHostTitle(title);
        } else {
            Optional.ofNullable(getArguments()).ifPresent(arguments -> {
                setHostTitle(arguments.getString(KEY_TITLE));
            });
        }

    }

    /**
     * HTML is stripped because titles can come from page content; a null title is ignored.
     */
    public void setHostTitle(final String title) {
        IComponentHost host = getHostComponent();
        if (host != null && title != null) {
            host.setTitle(StringUtils.stripHtml(title));
        }
    }

    /**
     * Matches by case-insensitive prefix, so a link that begins with an entry of the known list
     * plus a path or query still matches.
     */
    private boolean hasGenericLink(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey(KEY_GENERIC_LINK)) {
            return false;
        }
        String genericLinkString = Optional.ofNullable(bundle.getString(KEY_GENERIC_LINK)).orElse("");
        return Arrays.stream(KNOWN_GENERIC_EPICHTTP_LINKS)
                .anyMatch(linkToCheck -> StringUtils.startsWith(genericLinkString.toLowerCase(), linkToCheck, true));

    }

    /**
     * A URI on a different host than the current session goes through the external-app flow; a URI
     * on the same host, or when no host is known, goes through the open-in-browser prompt.
     */
    private void handleExternalUri(@NonNull Uri uri, boolean jumpHandled) {
        if (jumpHandled) {
            return;
        }

        String host = Optional.ofNullable(webViewClient).map(MyChartWebViewClient::getHost).orElse("");

        if (!StringUtils.isBlank(host) && !host.equalsIgnoreCase(uri.getHost())) {
            launchExternalApp(uri, false);
            return;
        }
        showOpenInBrowserDialog(getContext(), (d, w) -> openInBrowserFromDialog(uri, d, w), this::cancelOpenInBrowser, this::dismissOpenInBrowser);
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * The banner is shown only for an external organization with web arguments; it names the
     * organization, loads its icon, and opens the data source popup when tapped. A failed icon
     * load leaves the icon unchanged.
     */
    private void updateOrgInfoView() {
        if (getOrganizationInfo() == null || !getOrganizationInfo().isExternal() || getContext() == null || webArgs == null) {
            orgInfoView.setVisibility(View.GONE);
            return;
        }

        orgInfoView.setVisibility(View.VISIBLE);
        orgInfoView.setOnClickListener(this::onOrgInfoClicked);
        orgInfoView.setContentDescription(getOrganizationInfo().getOrganizationName());
        orgNameView.setText(getOrganizationInfo().getOrganizationName());

        ImageLoader.loadImage(getContext(), getOrganizationInfo(), new IImageLoaderListener() {
            @Override public void onImageLoaded(BitmapDrawable bitmap, IImageDataSource imageData) { orgIconView.setImageDrawable(bitmap); }
            @Override public void onImageLoadFailed(IImageDataSource imageData) {}
        });
    }

    private void onOrgInfoClicked(View v) {
        showH2GInfo();
    }

    /**
     * The popup lists the organization's details as parameters and is shown only when an activity
     * is available.
     */
    private void showH2GInfo() {
        PEOrganizationInfo organizationInfo = getOrganizationInfo();
        if (organizationInfo == null) {
            return;
        }
        List<Parameter> params = new ArrayList<>(OrganizationParameters.toParameterList(organizationInfo));
        DialogFragment popup;
        popup = H2GDataSourceFragment.newInstance(params, getResources().getString(R.string.wp_generic_h2g_info_for), true, false);
        FragmentManager supportFragmentManager = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
        if (supportFragmentManager != null) {
            popup.show(supportFragmentManager, "h2g2_pop_up");
        }
    }

    /**
     * The organization from the web arguments is kept unless there is an org-id query parameter
     * and remote organizations are not enabled; then a remote organization is built from that id
     * and the name, logo and payer parameters. A null organization falls back to an empty one.
     */
    private void updateOrganizationInfo() {
        if (webArgs != null) {
            organizationInfo = webArgs.getOrganizationInfo();
        }
        if (fragmentManager.isRemoteOrgEnabled() ||
                StringUtils.isBlank((String) queryParameters.get(H2G_ORG_ID))) {
            organizationInfo = organizationInfo != null
                    ? organizationInfo : new PEOrganizationInfo("", "", "", 0, false);
        } else {
            organizationInfo = new PEOrganizationInfo(
                    (String) queryParameters.get(H2G_ORG_ID),
                    (String) queryParameters.get("remoteOrgName"),
                    (String) queryParameters.get("remoteOrgLogoUrl"),
                    0,
                    true,
                    Boolean.parseBoolean((String) queryParameters.get("isPayviderPayer"))
            );
        }
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Duplicate names keep the first value seen, because merge returns the old value. The org-id
     * parameter is skipped when the manager enables remote organizations, so it cannot override
     * the organization then.
     */
    private void applyQueryParameters(List queryParameters) {
        if (queryParameters != null) {
            for (Parameter row : (List<Parameter>) queryParameters) {
                if (Objects.equals(row.getName(), H2G_ORG_ID) &&
                        fragmentManager.isRemoteOrgEnabled()) {
                    continue;
                }
                this.queryParameters.merge(row.getName(), row.getValue(),
                        (oldValue, newValue) -> oldValue);
            }
            updateOrganizationInfo();
        }
    }

    // Expires every cookie of the current host that is not on the allow list
    private void clearDisallowedCookies() {
        if (StringUtils.isBlank(currentUrl)) {
            return;
        }
        Uri uri = Uri.parse(currentUrl);
        String baseUrl = uri.getScheme() + "://" + uri.getHost();
        if (StringUtils.isBlank(baseUrl)) {
            return;
        }
        Set allowedCookies = CookieAllowListManager.getInstance().getAllowedCookieNames();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(baseUrl);
        if (!StringUtils.isBlank(cookies)) {
            for (String cookie : cookies.split(";")) {
                String[] cookieParts = cookie.split("=");
                if (cookieParts.length > 1) {
                    String cookieName = cookieParts[0].trim();
                    if (!allowedCookies.contains(cookieName)) {
                        cookieManager.setCookie(baseUrl, cookieName + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                    }
                }
            }
            cookieManager.flush();
        }
    }

    /**
     * The user context from web arguments is preferred; without any user context or context
     * nothing is downloaded. A toast confirms the download was queued.
     */
    private void downloadFile(FileDownloadArgs args) {
        UserContext userContext;
        if (webArgs != null) {
            userContext = webArgs.getUserContext();
        } else if (directUrlArgs != null) {
            userContext = directUrlArgs.getUserContext();
        } else {
            userContext = null;
        }
        if (userContext != null && getContext() != null) {
            DownloadManager.Request request = args.createDownloadRequest(getContext(), userContext);
            DownloadManager systemDownloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (systemDownloadManager != null) {
                systemDownloadManager.enqueue(request);
                Toast.makeText(getActivity(), getString(R.string.wp_core_mychartweb_download_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean isAllowedUri(Uri uri) {
        return fragmentManager.isAllowedUri(uri);
    }

    @Override
    public void dismissHostPopup() {
        if (getHostComponent() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getHostComponent()).dismissPopup();
        }
    }

    @Override
    public void expandHostPopup() {
        if (getHostComponent() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getHostComponent()).expandPopup();
        }
    }

    @Override
    public void onApplicationRequest() {
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationAPI != null) {
            applicationAPI.handleWebViewRequest();
        }
    }

    @Override
    public void onWebViewError() {
        fragmentManager.handleLoadError(this);
    }

    @Override
    public void onContentChanged() {
        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            manager.onContentChanged();
        }
    }

    @Override
    public void onMessageReceived(String message) {
        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            manager.onMessageReceived(message);
        }
    }

    @Override
    public void onPageLoadStart() {}

    @Override
    public void onExternalUriHandled(Uri uri) {
        if (!externalJumpPending && getHostComponent() != null) {
            getHostComponent().closeComponent(getId());
        }
    }

    /**
     * The manager sees every back press before the Kotlin helper handles it, and the press is
     * always reported as consumed.
     */
    @Override
    public boolean handleBackPressed() {
        fragmentManager.onBackPressed(this);
        MyChartWebViewFragmentKt.handleBack(this);
        return true;
    }

    @Override
    public void onNavigationRequested(String url) {
        fragmentManager.onNavigationRequested(this, url);
    }

    /**
     * Status updates can arrive off the main thread, so the host is updated on the UI thread.
     */
    @Override
    public void onStatusUpdate(String status) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                IComponentHost host = getHostComponent();
                if (host != null) {
                    host.updateStatus(status);
                }
            });
        }
    }

    @Override
    public boolean consumesBackPress() {
        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            return manager.consumesBackPress();
        }
        return false;
    }

    @Override
    public void onPageTitleChanged(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> updateHostTitle(title));
        }
    }

    /**
     * Only a crash of this fragment's own renderer closes it, followed by the global
     * render-process handling.
     */
    @Override
    public void onRenderProcessGone(WebView view) {
        if (view != webView) {
            return;
        }
        closeOrFinish();
        Context context = getContext();
        if (context != null) {
            WebViewGlobals.handleRenderProcessGone(context);
        }
    }

    /**
     * Pages opened without web arguments take the WebView's own title, since no session title
     * exists.
     */
    @Override
    public void onPageFinished(String url) {
        pageLoaded = pageLoaded || !url.equalsIgnoreCase("about:blank");
        redirectPending = false;
        IComponentHost host = getHostComponent();
        if (webArgs == null && host != null) {
            if (webView != null) {
                host.setTitle(webView.getTitle());
            }
        }
        fragmentManager.onPageFinished(this);
    }

    /**
     * Marks an external jump so close paths leave the component open, and clears redirectPending
     * so the new site is not treated as a login redirect.
     */
    @Override
    public void onExternalNavigation(String url) {
        externalJumpPending = true;
        redirectPending = false;
    }

    @Override
    public void onUserActivity() {
        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            manager.onUserActivity();
        }
    }

    @Override
    public void onJavascriptMessage(String message) {
        MyChartWebViewFragmentManager manager = fragmentManager;
        if (manager != null) {
            manager.onJavascriptMessage(this, message);
        }
    }

    @Override
    public void onFinishRequested() {
        fragmentManager.finishHost(this);
    }

    /**
     * For LAUNCH_APP the target opens externally and the component closes unless an external jump
     * is pending; DOWNLOAD_FILE queues the file with the system download manager.
     */
    @Override
    public void onExternalJumpAction(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs args) {
        switch (action) {
            case LAUNCH_APP:
                launchExternalBrowser(uri);
                if (!externalJumpPending && getHostComponent() != null) {
                    getHostComponent().closeComponent(getId());
                }
                break;
            case DOWNLOAD_FILE:
                downloadFile(args);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldInterceptNavigation() {
        return fragmentManager.shouldInterceptNavigation();
    }

    /**
     * A hosting parent fragment takes precedence over the activity; null means no host, and
     * callers skip host updates.
     */
    protected IComponentHost getHostComponent() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }

    public enum ButtonStyle {
        NONE(0),
        CLOSE(1),
        FINISH_LATER(2);

        private final int _value;

        ButtonStyle(int value) {
            _value = value;
        }

        /**
         * Maps 0, 1 and 2 to NONE, CLOSE and FINISH_LATER; any other value returns null.
         */
        private static ButtonStyle fromValue(int value) {
            return value != 0 ? value != 1 ? value != 2 ? null : FINISH_LATER : CLOSE : NONE;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Callback used for async steps such as the close sequence and script evaluation; the result
     * can be null.
     */
    public interface OnAsyncActionCompleteListener<T> {
        void onComplete(T result);
    }
}
