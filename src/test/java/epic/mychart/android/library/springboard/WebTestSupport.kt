/*
 * Supports tests that reach MyChart web pages from the main screen. online marks the device as
 * connected, and openFromMainScreen signs in and opens a screen through MainScreenTestSupport.
 * page waits until that screen's web view has loaded a URL, and follow asks the app's
 * WebViewClient whether it takes a link. LoadingWebView replaces Robolectric's WebView shadow, so
 * tests can read the last web view that loaded or posted, and the posted body, from its companion.
 */
package epic.mychart.android.library.springboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.PrintUtil
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** The MyChart pages of the main screen, with the page side played through Robolectric's WebView. */
object WebTestSupport {
    /** The device has an internet connection. */
    fun online() {
        // Robolectric's ConnectivityManager shadow reports whatever capabilities are set for the
        // active network.
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Only the internet capability is added; every other capability stays unset.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Signs nriley in from the launcher and presses the main screen's button [label]; the screen it opened, shown after [pressed] ran. */
    fun openFromMainScreen(server: StandInServer, label: String, pressed: () -> Unit = {}): ActivityController<ComponentActivity> {
        online()
        return MainScreenTestSupport.open(server, ComponentActivity::class.java, label, pressed = pressed)
    }

    /** The page shown in the activity, once it has loaded a URL (past the print notice a user's first page shows). */
    fun page(activity: ComponentActivity): WebView {
        var webView: WebView? = null
        assertTrue(idleUntil {
            // When the print notice is the only fragment, back dismisses it on each try so the web
            // fragment can take its place.
            if (activity.supportFragmentManager.fragments.singleOrNull() is PrintUtil.PrintNoticeFragment) activity.onBackPressedDispatcher.onBackPressed()
            webView = activity.supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().firstOrNull()?.getWebView()
            // The wait ends only once the shadow has recorded a loaded URL; a web view that exists
            // but has loaded nothing keeps it going.
            webView?.let { shadowOf(it).lastLoadedUrl } != null
        })
        return webView!!
    }

    /** The user follows a link to [url] on the page; whether the app took it over. */
    fun follow(webView: WebView, url: String): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    })
}

/** Robolectric's WebView, also keeping the last one that loaded or posted a page (the background session's is hidden) and what it posted. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    /**
     * The WebView this shadow belongs to, filled in by Robolectric.
     */
    @RealObject
    private lateinit var real: WebView

    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        // Calls the parent shadow first, so lastLoadedUrl still records the URL.
        super.loadUrl(url, additionalHttpHeaders)
        last = real
    }

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // The parent is not called here; the body is decoded as a string in the platform's default
        // charset.
        posted = url to String(postData)
        last = real
    }

    /**
     * Shared by every web view in the process; each later load or post overwrites them.
     */
    companion object {
        var last: WebView? = null
        var posted: Pair<String, String>? = null
    }
}
