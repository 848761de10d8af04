/*
 * Robolectric and Compose tests of a composable screen component. A small sample screen supplies a
 * title, a body that prints its top offset, and no back handling. Each test shows it as a fragment
 * in a bare FragmentActivity. One test reads the top bar's colour off a drawn bitmap while signed
 * in and again after logout, and another clicks Close. A rule registers the activity with the
 * package manager before the compose rule launches it.
 */
package com.brivitra.patientengagement.core.compose

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.springboard.MainScreenTestSupport
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A screen of the shell as an app component would write it. */
class VisitSummaryScreen : ComposableViewComponent() {
    @Composable
    override fun getTitle(): String = "Visit summary"

    @Composable
    override fun renderBody(topOffset: Float) {
        // The offset is printed so the tests can read the space left above the body.
        Text("Seen by Dr. Lee, offset $topOffset")
    }

    /**
     * This and consumesBackPress both answer false, so the screen takes no part in back handling.
     */
    override fun handleBackPressed(): Boolean = false

    override fun consumesBackPress(): Boolean = false
}

@RunWith(RobolectricTestRunner::class)
class ComposableViewComponentTest {

    private val composeRule = createAndroidComposeRule<FragmentActivity>()

    /** The host activity is a library class that the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // Runs in the outer rule, so the activity is known to the package manager before the
            // compose rule launches it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, FragmentActivity::class.java))
        }
    }).around(composeRule)

    /**
     * The support helpers wait through awaitCompose, set here to the rule's waitForIdle so they
     * also wait for composition.
     */
    private val server = StandInServer.start(0).also { StartTestSupport.awaitCompose = composeRule::waitForIdle }

    @After
    fun stop() = StartTestSupport.logOut(server)

    @Before
    fun showScreen() {
        composeRule.runOnUiThread {
            // commitNow on the UI thread attaches the screen before the test body runs. The
            // fragment is added, not replaced, so each call stacks one more screen.
            composeRule.activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, VisitSummaryScreen())
                .commitNow()
        }
    }

    @Test
    fun showsTitleAndBody() {
        composeRule.onNodeWithText("Visit summary").assertIsDisplayed()
        // No host bridge is registered, so the body keeps room for a toolbar.
        composeRule.onNodeWithText("Seen by Dr. Lee, offset 56.0").assertIsDisplayed()
    }

    /** Signed in from the launcher, the top bar takes North River's theme (its colour 2e7d32, faded, on the white screen); logged out, the default. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTopBarTakesTheSignedInOrganizationsTheme() {
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        // A fresh screen is added after signing in, because topBarColor reads the newest one.
        showScreen()
        assertEquals("c7dcc8", topBarColor())
        MainScreenTestSupport.views(main.get().window.decorView).filterIsInstance<Button>().single { it.text == "Log out" }.performClick()
        showScreen()
        assertEquals("246fb5", topBarColor())
    }

    /** The colour the newest screen draws at its top left, in its top bar. */
    private fun topBarColor(): String {
        composeRule.waitForIdle()
        val screen = composeRule.activity.supportFragmentManager.fragments.last().requireView()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        composeRule.runOnUiThread { screen.draw(Canvas(bitmap)) }
        // Masking with 0xffffff drops the alpha byte, so 0xffc7dcc8 gives "c7dcc8". toHexString
        // also drops leading zeros, so a colour whose red byte is zero gives fewer than six
        // digits.
        return Integer.toHexString(bitmap.getPixel(1, 1) and 0xffffff)
    }

    @Test
    fun closeFinishesTheActivity() {
        assertFalse(composeRule.activity.isFinishing)
        // Clicking the Close button finishes the host activity.
        composeRule.onNodeWithContentDescription("Close").performClick()
        assertTrue(composeRule.activity.isFinishing)
    }
}
