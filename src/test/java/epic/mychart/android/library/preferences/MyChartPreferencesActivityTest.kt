/*
 * Drives the settings screen, which is built with Compose and reached through the main screen's
 * Settings button. Every click scrolls its row into view where needed, clicks it and drains the
 * main looper, so dialogs, toasts and window flags are settled before the asserts run. One test
 * toggles screenshots and checks that FLAG_SECURE follows, opens About, clears the WebView cache
 * and sets a custom server address. The other picks a date for the last terms consent and checks
 * that the onboarding API stores it and the row shows it.
 */
package epic.mychart.android.library.preferences

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brivitra.patientengagement.core.component.util.getOnboardingComponentAPI
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.MainScreenTestSupport.open
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The preferences screen from the main screen's Settings button (the whole catalog: the Application registered the host bridge). */
@RunWith(RobolectricTestRunner::class)
class MyChartPreferencesActivityTest {
    /**
     * An empty compose rule launches no activity of its own; the screens come from Robolectric,
     * and the rule still finds the Compose content they show.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in the initializer, so StartTestSupport's awaitCompose hook already uses this rule's
     * waitForIdle when a test's open() runs.
     */
    private val server = StandInServer.start(0).also { StartTestSupport.awaitCompose = compose::waitForIdle }

    @After fun stop() {
        StartTestSupport.logOut(server)
    }

    /**
     * Pass scroll = false for dialog buttons, because performScrollTo fails on a node with no
     * scrollable ancestor.
     */
    private fun click(text: String, scroll: Boolean = true) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun toggleAboutCacheClearAndCustomServerUrl() {
        val screen = open(server, MyChartPreferencesActivity::class.java, "Settings").get()
        // Starting from screenshots disallowed, the first click clears FLAG_SECURE and the second
        // click sets it again.
        click("Allow screenshots")
        assertTrue(MyChartManager.getMyChartManager().isScreenshotEnabledInternal)
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        click("Allow screenshots")
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        click("About")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The About dialog's message begins with the version line.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 1.0\n"))
        ShadowDialog.getLatestDialog().dismiss()

        click("Clear WebView cache")
        assertEquals("Cleared WebView Cache", ShadowToast.getTextOfLatestToast())

        val url = server.url("/other/phonebook.xml")
        click("Custom server address")
        // hasSetTextAction matches the dialog's one editable field; onNode fails if it matches
        // more than one.
        compose.onNode(hasSetTextAction()).performTextReplacement(url)
        compose.onNodeWithText("OK").performClick()
        assertEquals(url, MyChartManager.getMyChartManager().customServerUrlValue)
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK, WebServer.getCustomServerType())
        // The row afterwards shows the new address.
        compose.onNodeWithText(url).assertExists()
    }

    @Test
    fun documentDateRowTakesThePickedDay() {
        open(server, MyChartPreferencesActivity::class.java, "Settings")
        click("Last terms of use consent")
        // Clicks the first clickable node whose text contains " 15, ", that is, the 15th of
        // whichever month the picker shows.
        compose.onAllNodes(hasText(" 15, ", substring = true) and hasClickAction()).onFirst().performClick()
        click("OK", scroll = false)
        // Confirming the picker must leave a stored instant.
        val picked = getOnboardingComponentAPI()!!.getLastEulaConsentInstant()
        assertNotNull(picked)
        // The row shows the stored instant in its toString() form.
        compose.onNodeWithText(picked.toString()).assertExists()
    }
}
