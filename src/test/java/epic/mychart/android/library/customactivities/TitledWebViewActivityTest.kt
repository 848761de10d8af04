package epic.mychart.android.library.customactivities

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.LoadingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class TitledWebViewActivityTest {
    private val page = "https://mychart.example.org/MyChart/Visit"

    private fun start(intent: Intent): Pair<TitledWebViewActivity, WebView> {
        val activity = Robolectric.buildActivity(TitledWebViewActivity::class.java, intent).setup().get()
        return activity to activity.findViewById<WebView>(R.id.WebView_WebView)!!
    }

    private fun intent(): Intent =
        TitledWebViewActivity.createIntent(ApplicationProvider.getApplicationContext(), page, arrayListOf("mychart.example.org"))!!

    @Test
    fun getLoadsTheUrlWithTheRequestHeaders() {
        val (activity, webView) = start(intent())
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("X-Epic-Locale"))
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun postDataIsPostedInsteadOfLoaded() {
        LoadingWebView.posted = null
        val (_, webView) = start(intent().putExtra("titled web post data", "token=abc&mode=video"))
        assertEquals(page to "token=abc&mode=video", LoadingWebView.posted)
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aPdfLinkOpensThePdfViewerInsteadOfTheWebView() {
        val (activity, webView) = start(intent())
        val pdf = "https://mychart.example.org/MyChart/Documents/letter.pdf"
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(pdf)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentActivity::class.java.name, started.component!!.className)
        assertEquals(PdfFragment::class.java.name, started.getStringExtra("ComponentActivity.fragmentClass"))
        assertEquals(Uri.parse(pdf), started.getBundleExtra("ComponentActivity.fragmentArgs")!!.getParcelable<Uri>("PdfFragment.uri"))
    }
}
