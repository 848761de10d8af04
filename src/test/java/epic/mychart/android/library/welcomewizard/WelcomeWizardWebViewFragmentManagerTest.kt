package epic.mychart.android.library.welcomewizard

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import epic.mychart.android.library.components.ComponentActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeWizardWebViewFragmentManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val calls = mutableListOf<String>()

    /** Answers [answers] by method name, recording those calls; other booleans false, other values null. */
    private inline fun <reified T> fake(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val answer = answers.toMap()[method.name]
            if (answer != null) { calls += method.name; answer(args ?: emptyArray()) } else if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as T

    /** The wizard page's title carries the org (ORG1 in the phonebook, org id ruid-1) and auth code to jump with. */
    @Test
    fun anOrgAndAuthCodeInThePageTitleJumpToThatOrg() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application,
            fake<IApplicationComponentAPI>("getAppContext" to { app }, "prepareForOrgJump" to { null }))
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef,
            fake<IMyChartRefComponentAPI>("fetchWebServiceData" to {
                @Suppress("UNCHECKED_CAST") (it[1] as OnWebServiceCompleteListener<List<IPEPhonebookEntry>>).onWebServiceComplete(listOf(fake<IPEPhonebookEntry>("getIdentifier" to { "ORG1" }, "getOrgId" to { "ruid-1" })))
            }))
        ContextProvider.getInstance().getUserContext(fake<IPEOrganization>(), fake<IPEUser>())
        val jump = ComponentName(app, ComponentActivity::class.java)
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(jump) }
            .addIntentFilterForActivity(jump, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("epichttp"); addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java,
            WelcomeWizardWebViewFragmentManager.createIntent(app, false, null)).setup().get()
        val webView = (activity.supportFragmentManager.fragments.single() as MyChartWebViewFragment).getWebView()!!
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, """{"authCode":"CODE","customerOrgId":"ORG1"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("fetchWebServiceData", "prepareForOrgJump"), calls.filter { it.endsWith("Data") || it.startsWith("prepare") })
        assertEquals("epichttp://tokenlogin?oauthtoken=CODE&orgid=ruid-1", shadowOf(app).nextStartedActivity.dataString)
    }
}
