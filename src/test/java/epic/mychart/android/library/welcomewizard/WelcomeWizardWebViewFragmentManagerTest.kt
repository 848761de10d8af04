/*
 * Checks when the welcome wizard opens after sign-in and how its web page drives the app. Each
 * test instance starts its own server, init marks the device online, and logOut ends every test.
 * The wizard tests sign in through the launcher and take the ComponentActivity intent the login
 * started. They then build that activity themselves and read its web view through
 * WebTestSupport.page.
 */
package epic.mychart.android.library.welcomewizard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.springboard.WebTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeWizardWebViewFragmentManagerTest {
    private val server = StandInServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    init {
        WebTestSupport.online() // the wizard's page loads over the network
    }

    @After
    fun stop() = StartTestSupport.logOut(server)

    /**
     * A patient without the home page gets the wizard once the main screen shows; an org (Lakeside, 1002 in the
     * phonebook) and auth code in its title jump there, ending the session being left, and sign in that org's user;
     * an empty title before them is passed over.
     */
    @Test
    fun theWizardOpensAfterLoginAndAnOrgAndAuthCodeInItsTitleSignInAtThatOrg() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        // The wizard is the next activity started after the main screen's intent was delivered.
        val wizard = shadowOf(app).nextStartedActivity
        assertEquals(ComponentActivity::class.java.name, wizard.component?.className)
        // Robolectric does not launch started intents by itself, so the test builds the wizard
        // activity from its intent.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, wizard).setup().get()
        val webView = WebTestSupport.page(activity)
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "") // a page without a title changes nothing
        // A JSON title carrying an auth code and an organization id makes the wizard start an
        // epichttp token login link built from those two values.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, """{"authCode":"tok-lwong-oauth","customerOrgId":"1002"}""")
        // Other started activities are passed over until the epichttp link appears.
        val jump = StartTestSupport.nextStarted(app) { it.dataString?.startsWith("epichttp") == true }
        assertEquals("epichttp://tokenlogin?oauthtoken=tok-lwong-oauth&orgid=1002", jump?.dataString)
        // The link goes to the launcher first; the activity it then starts is delivered too, which
        // reaches the main screen for the 1002 organization's user.
        main.newIntent(jump)
        main.newIntent(StartTestSupport.nextStarted(app)!!)
        val text = StartTestSupport.text(main.get().window.decorView)
        assertTrue(text.toString(), "Signed in as Leo Wong" in text)
    }

    /** The wizard's own page loads in it for a user whose allowed hosts lack the site, and its home page closes it. */
    @Test
    fun theWizardsPageLoadsInItAndItsHomePageClosesIt() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val webView = WebTestSupport.page(activity)
        // The wizard mode travels as a query parameter of the loaded URL.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("&mode=welcomewizard&"))
        // The app takes over the link to the site's Home page, and doing so finishes the wizard.
        assertTrue(WebTestSupport.follow(webView, server.url("/northriver/Home")))
        assertTrue(idleUntil { activity.isFinishing })
    }

    /** A user who is not a patient gets no wizard. */
    @Test
    fun aUserWhoIsNotAPatientGetsNoWizard() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "dmorgan", "river-pass-2"))
        // No activity at all was started after this login.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
