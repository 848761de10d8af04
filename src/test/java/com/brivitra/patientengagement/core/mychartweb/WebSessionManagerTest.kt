package com.brivitra.patientengagement.core.mychartweb

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.annotation.Config
import epic.mychart.android.library.springboard.LoadingWebView
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.utilities.PrintUtil
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.MainScreenTestSupport
import epic.mychart.android.library.springboard.WebTestSupport.follow
import epic.mychart.android.library.springboard.WebTestSupport.openFromMainScreen
import epic.mychart.android.library.springboard.WebTestSupport.page
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebSessionManagerTest {
    private val server = StandInServer.start(0)
    /**
     * Ends with a slash, so page paths are appended directly to build the URLs checked below.
     */
    private val site = server.url("/northriver/")

    @After
    fun stop() {
        StartTestSupport.logOut(server)
        WebSessionManager.resetSessionState()
    }

    /**
     * Waits until the newest fragment is the confirm dialog, keeping it through also. It then
     * presses the positive button and idles the looper so the confirmed action runs.
     */
    private fun confirm(activity: ComponentActivity) {
        var dialog: ExternalJumpDialogFragment? = null
        assertTrue(idleUntil { (activity.supportFragmentManager.fragments.lastOrNull() as? ExternalJumpDialogFragment).also { dialog = it } != null })
        (dialog!!.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPageFromTheMainScreenLogsInLoadsRoutesItsLinksPrintsAndCloses() {
        val activity = openFromMainScreen(server, "Billing").get()
        // The print notice comes up over the page first, and back dismisses it before the web view
        // is read.
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.singleOrNull() is PrintUtil.PrintNoticeFragment })
        activity.onBackPressedDispatcher.onBackPressed()
        val webView = page(activity)
        val loaded = shadowOf(webView).lastLoadedUrl
        // The first load is a token login that lands on the accounts mode, for the Billing button
        // pressed above.
        assertTrue(loaded, loaded.startsWith(site + "TokenLogin?token=") && loaded.endsWith("&mode=accounts"))

        // A link within the organization's site answers false from follow. Every link followed
        // below answers true and is routed elsewhere.
        assertFalse(follow(webView, site + "Billing/Details"))
        // A link to a page naming another organization of the user (Lakeside, 1002) opens it under that organization's banner.
        assertTrue(follow(webView, "epichttp://medications?h2g_org_id=1002"))
        val launcher = shadowOf(activity).nextStartedActivity
        assertEquals(DeepLinkMainActivity::class.java.name, launcher.component!!.className)
        Robolectric.buildActivity(DeepLinkMainActivity::class.java, launcher).setup() // the main screen opens the linked page over it
        // The page that the main screen opened for the link; it is checked to load medications for
        // organization 1002 under that organization's banner.
        val linked = Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(shadowOf(page(linked)).lastLoadedUrl.contains("&mode=medications&h2g_org_id=1002"))
        assertTrue(MainScreenTestSupport.shows(linked, "Lakeside Clinics"))
        // The PDF needs confirming, after which exactly one request is handed to the download
        // manager.
        assertTrue(follow(webView, site + "Documents/statement.pdf"))
        confirm(activity)
        val downloads = activity.getSystemService(DownloadManager::class.java)!!
        assertEquals(1, shadowOf(downloads).requestCount)
        // An outside link also needs confirming, and then goes to a plain ACTION_VIEW intent.
        assertTrue(follow(webView, "https://www.example.org/help"))
        confirm(activity)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.example.org/help", browser.action to browser.dataString)
        // A file source that no app on the device opens: the page hears that no file was chosen.
        var chosen: Array<Uri>? = emptyArray()
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent, so the source picked below cannot open.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { chosen = it }, null)
        val sources = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the source at position 1 of the chooser list.
        sources.performItemClick(sources.adapter.getView(1, null, sources), 1, 1)
        assertNull(chosen)

        assertTrue(shadowOf(activity).clickMenuItem(R.id.wp_mychartweb_print))
        assertTrue(shadowOf(activity).clickMenuItem(R.id.wp_mychartweb_close))
        // Close runs script on the page and waits for the answers. These two replies, false and
        // then an empty string, let the activity finish.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        assertTrue(idleUntil { activity.isFinishing })
    }

    /** The user follows a link on [page] to a page of MyChart Central (1000), whose pages need their own sign-in; the launcher that opened it. */
    private fun followToCentral(page: ComponentActivity, launcher: ActivityController<DeepLinkMainActivity>? = null): ActivityController<DeepLinkMainActivity> {
        assertTrue(follow(page(page), "epichttp://medications?h2g_org_id=1000"))
        val link = shadowOf(page).nextStartedActivity
        val main = launcher?.apply { newIntent(link) } ?: Robolectric.buildActivity(DeepLinkMainActivity::class.java, link).setup()
        Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        return main
    }

    @Test
    fun aLinkToAnOrganizationNeedingItsOwnSignInJumpsThereOnlyWhenTheRedirectIsAllowed() {
        // nriley's pages may jump there: his session ends and Central's card comes up.
        val main = followToCentral(openFromMainScreen(server, "Billing").get())
        // Picks the first started intent whose data is an epichttp link, skipping the others
        // started by the jump.
        val jump = StartTestSupport.nextStarted(main.get().application) { it.dataString?.startsWith("epichttp") == true }
        assertEquals("epichttp://tokenlogin?orgid=1000", jump?.dataString)
        // There is no current user, because the first user's session ended with the jump.
        assertEquals(null, FeatureFlags.getCurrentUser())
        main.newIntent(jump)
        assertTrue(MainScreenTestSupport.shows(main.get(), "One login for all your organizations."))
        // dmorgan's may not: Central's sign-in page opens in the browser, and he stays signed in.
        main.newIntent(StartTestSupport.logIn(main, "dmorgan", "river-pass-2"))
        // The launcher from the first half is reused, so the link goes to the running main screen.
        followToCentral(MainScreenTestSupport.press(main.get(), "Billing", ComponentActivity::class.java).get(), main)
        val browser = StartTestSupport.nextStarted(main.get().application) { it.action == Intent.ACTION_VIEW }
        assertEquals(server.url("/mychartcentral/Login"), browser?.dataString)
        assertEquals("Dan Morgan", FeatureFlags.getCurrentUser()?.nickname)
    }

    /** The page shown in [webView] has finished loading [url]. */
    private fun finish(webView: WebView, url: String) {
        // A load is completed by calling the client's onPageFinished directly, then idling so the
        // session manager's reactions run.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The LoadingWebView shadow exposes the last such web view created, and that is how the
     * background session's views are found.
     */
    @Test
    @Config(shadows = [LoadingWebView::class])
    fun theBackgroundSessionLogsInPingsAndLogsOut() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Billing is pressed before the welcome wizard (which showed the print notice) closes and loads the patients' features again.
        val controller = openFromMainScreen(server, "Billing") {
            val wizard = Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(context as Application).nextStartedActivity).setup().get()
            val webView = page(wizard)
            shadowOf(webView).webChromeClient.onReceivedTitle(webView, "{}")
            // Waits until the features of every patient are fully loaded.
            assertTrue(idleUntil { FeatureFlags.getUserContext()!!.patients.all { it.featureLoadStatus == FeatureLoadStatus.FULLY_LOADED } })
            // The web session tool is on (the first of the recorded tools).
            context.getSharedPreferences("com.brivitra.patientengagement.core.tooltips", 0).edit().putBoolean("web session", true).commit()
        }
        // The background view first loads the home mode, and finishing that load makes the session
        // active.
        assertTrue(idleUntil { LoadingWebView.last?.let { shadowOf(it).lastLoadedUrl }.orEmpty().endsWith("mode=home") })
        finish(LoadingWebView.last!!, site + "Home")
        assertTrue(idleUntil { WebSessionManager.hasActiveSession })
        val webView = page(controller.get())
        // With the session active, the visible page loads the accounts page directly, not the
        // token login seen in the first test.
        assertEquals(site + "inside.asp?mode=accounts", shadowOf(webView).lastLoadedUrl)
        finish(webView, site + "inside.asp?mode=accounts")

        // Moving the main looper's clock on thirty seconds brings a new background view, which
        // loads KeepAlive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(idleUntil { LoadingWebView.last != webView })
        assertEquals(site + "KeepAlive", shadowOf(LoadingWebView.last!!).lastLoadedUrl)
        finish(LoadingWebView.last!!, site + "KeepAlive")

        // A session cookie is set so the test can show that logout clears it.
        CookieManager.getInstance().setCookie(site, "MyChartSession=1")
        // Destroying the last page starts the background logout.
        controller.pause().stop().destroy()
        assertTrue(idleUntil { shadowOf(LoadingWebView.last!!).lastLoadedUrl == site + "Logout" })
        finish(LoadingWebView.last!!, site + "Logout")
        assertFalse(WebSessionManager.hasActiveSession)
        // Logout has ended the session and removed the cookie set above.
        assertFalse(CookieManager.getInstance().getCookie(site).orEmpty().contains("MyChartSession=1"))
    }
}
