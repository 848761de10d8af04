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

    /** The wizard page's title carries the org (Lakeside, 1002 in the phonebook) and auth code to jump with. */
    @Test
    fun anOrgAndAuthCodeInThePageTitleJumpToThatOrg() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java,
            WelcomeWizardWebViewFragmentManager.createIntent(app, false, null)).setup().get()
        val webView = (activity.supportFragmentManager.fragments.single() as MyChartWebViewFragment).getWebView()!!
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, """{"authCode":"CODE","customerOrgId":"1002"}""")
        var jump: String? = null
        idleUntil { shadowOf(app).nextStartedActivity?.dataString?.also { jump = it }?.startsWith("epichttp") == true }
        assertEquals("epichttp://tokenlogin?oauthtoken=CODE&orgid=1002", jump)
    }
}
