package epic.mychart.android.library.welcomewizard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeWizardWebViewFragmentManagerTest {
    private val server = StandInServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = StartTestSupport.logOut(server)

    /** A patient without the home page gets the wizard once the main screen shows; its title carries the org (Lakeside, 1002 in the phonebook) and auth code to jump with. */
    @Test
    fun theWizardOpensAfterLoginAndAnOrgAndAuthCodeInItsTitleJumpToThatOrg() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        val wizard = shadowOf(app).nextStartedActivity
        assertEquals(ComponentActivity::class.java.name, wizard.component?.className)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, wizard).setup().get()
        val webView = (activity.supportFragmentManager.fragments.single() as MyChartWebViewFragment).getWebView()!!
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, """{"authCode":"CODE","customerOrgId":"1002"}""")
        var jump: String? = null
        idleUntil { shadowOf(app).nextStartedActivity?.dataString?.also { jump = it }?.startsWith("epichttp") == true }
        assertEquals("epichttp://tokenlogin?oauthtoken=CODE&orgid=1002", jump)
    }

    /** A user who is not a patient gets no wizard. */
    @Test
    fun aUserWhoIsNotAPatientGetsNoWizard() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "dmorgan", "river-pass-2"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
