/*
 * Opens the in-app browser from the banner text on the login card, then checks its first load, its
 * link handling and its close action. The intent recorded by the main screen is used to build
 * TitledWebViewActivity. A PDF link is intercepted and handed to a ComponentActivity that hosts
 * PdfFragment, while the web view keeps its page. An outside link raises an alert, and the close
 * menu item finishes the activity.
 */
package epic.mychart.android.library.customactivities

import android.net.Uri
import android.webkit.WebView
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.springboard.WebTestSupport.follow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login card's "more info" banner link opens the in-app browser, which loads the page, routes its links and closes. */
@RunWith(RobolectricTestRunner::class)
class TitledWebViewActivityTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() = StartTestSupport.logOut(server)

    @Test
    fun theBannersMoreInfoLoadsInTheInAppBrowserRoutesItsLinksAndCloses() {
        val main = StartTestSupport.launch(server)
        // Waiting for the first card puts the banner on screen before it is clicked.
        StartTestSupport.firstCard(main)
        StartTestSupport.click(main.get().window.decorView, "Scheduled maintenance on Sunday from 1 to 3 AM.")
        val intent = shadowOf(main.get()).nextStartedActivity
        val activity = Robolectric.buildActivity(TitledWebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.WebView_WebView)!!
        val page = server.url("/northriver/maintenance")
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // The first load carries an X-Epic-Locale header and registers a JavaScript interface
        // named "Android".
        assertTrue(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("X-Epic-Locale"))
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null)

        val pdf = server.url("/northriver/letter.pdf")
        // follow returns true for a handled link; lastLoadedUrl stays the maintenance page, so the
        // PDF never loads in the web view.
        assertTrue(follow(webView, pdf))
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentActivity::class.java.name, started.component!!.className)
        assertEquals(PdfFragment::class.java.name, started.getStringExtra("ComponentActivity.fragmentClass"))
        // The PDF's address reaches the fragment as a Uri under "PdfFragment.uri" in the fragment
        // arguments.
        assertEquals(Uri.parse(pdf), started.getBundleExtra("ComponentActivity.fragmentArgs")!!.getParcelable<Uri>("PdfFragment.uri"))

        assertTrue(follow(webView, "https://elsewhere.example/news"))
        // A link outside the server is also handled, and it surfaces an alert dialog fragment
        // instead of loading.
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is AlertUtil.AlertDialogFragment } })
        activity.onOptionsItemSelected(shadowOf(activity).optionsMenu.findItem(R.id.wp_webview_close))
        assertTrue(activity.isFinishing)
    }
}
