package epic.mychart.android.library.preferences

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.prelogin.WebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyChartPreferencesActivityTest {

    private val composeRule = createAndroidComposeRule<MyChartPreferencesActivity>()

    /** The stores read through MyChartManager's context, which the Application sets at start. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            MyChartManager.applicationContext = ApplicationProvider.getApplicationContext<Context>()
            val bridge = MyChartRefComponentAPI()
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, bridge)
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, bridge)
        }
    }).around(composeRule)

    @Test
    fun showsTheFullCatalogAndTheAboutDialog() {
        listOf("General", "Allow screenshots", "Testing", "Use custom server", "Custom server address", "App mode", "Demo mode")
            .forEach { composeRule.onNodeWithText(it).assertExists() }
        // With the app's components set up the full catalog shows.
        composeRule.onNodeWithText("Custom locale").assertExists()

        composeRule.onNodeWithText("About").performScrollTo().performClick()
        composeRule.waitForIdle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun customServerToggleAndUrlReachWebServer() {
        val url = "http://127.0.0.1:8080/phonebook.xml"
        composeRule.onNodeWithText("Use custom server").performScrollTo().performClick()
        composeRule.onNodeWithText("Custom server address").performScrollTo().performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput(url)
        composeRule.onNodeWithText("OK").performClick()

        val manager = MyChartManager.getMyChartManager()
        assertTrue(manager.isCustomServerEnabled)
        assertEquals(url, manager.customServerUrlValue)
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK, WebServer.getCustomServerType())
        // The row shows the stored address.
        composeRule.onNodeWithText(url).assertExists()
    }
}
