package epic.mychart.android.library.preferences

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import epic.mychart.android.library.customobjects.MyChartManager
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
        }
    }).around(composeRule)

    @Test
    fun showsTheWholeCatalogAndTheAboutDialog() {
        // The Application registered the host bridge as the application component: the whole catalog shows.
        listOf("General", "Allow screenshots", "Testing", "Use custom server", "Custom server address", "App mode", "Demo mode", "Custom locale")
            .forEach { composeRule.onNodeWithText(it).assertExists() }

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
