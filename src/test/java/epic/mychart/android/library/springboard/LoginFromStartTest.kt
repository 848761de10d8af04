package epic.mychart.android.library.springboard

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.UsernameStatus
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport.click
import epic.mychart.android.library.springboard.StartTestSupport.firstCard
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logOut
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** From the launcher: the first login card, its username lookup, the password login's outcomes and the token logins (Central, sign-up). */
@RunWith(RobolectricTestRunner::class)
class LoginFromStartTest {
    private val server = StandInServer.start(0)
    private val controller = launch(server)
    /**
     * A getter, so each use reads the controller's current activity.
     */
    private val activity get() = controller.get()
    private val card = firstCard(controller)
    /**
     * Captured at construction, so stop() can undo the context swap made by the expiry test.
     */
    private val appContext = MyChartManager.applicationContext

    @After
    fun stop() {
        MyChartManager.applicationContext = appContext
        logOut(server)
    }

    private fun state() = card.uiState.value
    /**
     * A getter, so the card's view is looked up afresh each time.
     */
    private val cardView get() = StartTestSupport.cardView(controller, card)

    /** Types the username and presses the keyboard's Done, which continues as the Continue button does. */
    private fun continueWith(username: String) {
        // Sending IME_ACTION_DONE to the typed field continues as the Continue button does.
        StartTestSupport.type(cardView, "username", username).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Waits for the username lookup to finish, for at most fifteen seconds; the caller's
        // asserts then judge the outcome.
        idleUntil { !state().usernameServiceLoading }
    }

    /** The message of the dialog the login screen shows once the username and password are sent. */
    private fun loginError(username: String, password: String): String {
        StartTestSupport.enterLogin(controller, username, password, card)
        return dialogText()
    }

    private fun dialogText(): String {
        // Fails unless a dialog is showing within fifteen seconds.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun theCardShowsItsOrganizationAndMovesBetweenLoginModes() {
        assertEquals(listOf("River Health SSO"), state().loginMethods.map { it.name })
        assertEquals("Scheduled maintenance on Sunday from 1 to 3 AM.", state().bannerInfo?.bannerText)
        assertEquals("North River Health" to "RiverChart username", state().orgName to state().usernameLabel)
        // The hex literal is too large for an Int, so it is a Long, and toInt() turns it into the
        // signed ARGB Int that getBrandedColor returns.
        assertEquals(0xff2e7d32.toInt(), state().theme.getBrandedColor(activity, BrandedColor.BAR_TINT_COLOR))
        // Records the mode after each action. It starts at OneField. Other ways gives Secondary,
        // and pressing it again returns to OneField. Continuing with a username the lookup knows
        // gives EpicID, other ways then gives Local, and Back returns to OneField.
        val modes = mutableListOf(state().loginMode)
        click(activity.window.decorView, activity.getString(R.string.wp_login_other_ways))
        modes += state().loginMode
        click(activity.window.decorView, activity.getString(R.string.wp_login_other_ways))
        modes += state().loginMode
        continueWith("nora.riley@mail.example")
        modes += state().loginMode
        click(activity.window.decorView, activity.getString(R.string.wp_login_other_ways))
        modes += state().loginMode
        activity.onBackPressedDispatcher.onBackPressed()
        modes += state().loginMode
        assertEquals(listOf(LoginMode.OneField, LoginMode.Secondary, LoginMode.OneField, LoginMode.EpicID, LoginMode.Local, LoginMode.OneField), modes)
    }

    @Test
    fun lakesideAsksForUsernameAndPasswordAtOnceAndItsOtherWaysLeaveTheFormOut() {
        // The lambda waits for a card whose login methods have loaded, so the checks below do not
        // see an empty list.
        val lakeside = StartTestSupport.card(controller, "Lakeside Clinics") { it.loginMethods.isNotEmpty() }
        val view = StartTestSupport.cardView(controller, lakeside)
        assertEquals(LoginMode.UsernamePassword, lakeside.uiState.value.loginMode)
        assertTrue(StartTestSupport.text(view).containsAll(listOf("Lakeside ID", "Lakeside passphrase")))
        click(view, activity.getString(R.string.wp_login_other_ways))
        assertEquals(LoginMode.Secondary, lakeside.uiState.value.loginMode)
        // Keeps only the on-screen texts that name one of the card's login methods, so the
        // comparison checks the order in which they appear on screen.
        assertEquals(listOf("Lakeside Staff Login", "Partner Clinics"), StartTestSupport.text(view).filter { it in lakeside.uiState.value.loginMethods.map { m -> m.name } })
        assertFalse("Lakeside ID" in StartTestSupport.text(view))
        click(view, activity.getString(R.string.wp_login_other_ways))
        // logIn returns the intent the start screen should receive next, and newIntent delivers
        // it.
        controller.newIntent(logIn(controller, "lwong", "lake-pass-8", lakeside)!!)
        assertTrue("Signed in as Leo Wong" in StartTestSupport.text(activity.window.decorView))
    }

    @Test
    fun continuePicksEpicIdOrLocalRefusesABlankUsernameAndReportsAFailedLookup() {
        // A username of only a space is refused, and the toast names the organization's username
        // label.
        continueWith(" ")
        assertEquals("Please enter your RiverChart username.", ShadowToast.getTextOfLatestToast())
        continueWith("nora.riley@mail.example")
        assertEquals(LoginMode.EpicID, state().loginMode)
        assertEquals(UsernameStatus.EPIC_ID, state().usernameStatus)
        activity.onBackPressedDispatcher.onBackPressed()
        continueWith("someone.else@mail.example")
        assertEquals(LoginMode.Local, state().loginMode)
        assertEquals(UsernameStatus.LOCAL, state().usernameStatus)
        activity.onBackPressedDispatcher.onBackPressed()
        // With the server stopped, the lookup fails and the no-network message appears in a
        // dialog.
        server.stop()
        continueWith("nora.riley@mail.example")
        assertEquals(activity.getString(R.string.wp_login_no_network), dialogText())
    }

    @Test
    fun aWrongPasswordOrEpicIdPasswordShowsItsError() {
        assertEquals(activity.getString(R.string.wp_login_error_invalid_credentials), loginError("nriley", "wrong"))
        // The error dialog is dismissed and Back is pressed, so the second attempt starts from the
        // card again.
        ShadowDialog.getLatestDialog().dismiss()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.wp_login_error_invalid_credentials), loginError("nora.riley@mail.example", "wrong"))
    }

    @Test
    fun aBrandedAppPastItsExpiryDateRefusesTheLogin() {
        val base = appContext.resources
        // Reports the branded-app flag as true and replaces the expiry date with a past one; every
        // other lookup goes to the real resources. Only the one-argument getString is overridden.
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getBoolean(id: Int) = id == R.bool.wp_config_branded_app || base.getBoolean(id)
            override fun getString(id: Int) = if (id == R.string.wp_config_expiration_date) "2020-01-01T00:00:00Z" else base.getString(id)
        }
        // The wrapped context serves the altered resources; stop() restores the original.
        MyChartManager.applicationContext = object : ContextWrapper(appContext) {
            override fun getResources() = resources
        }
        assertEquals(activity.getString(R.string.wp_login_error_expired_library), loginError("nriley", "river-pass-1"))
    }

    @Test
    fun anEpicIdSignsInAtMyChartCentralAndThenAtTheOrganizationWithCentralsAccessToken() {
        controller.newIntent(logIn(controller, "nora.riley@mail.example", "central-pass-1", card)!!)
        // The account id asserted is the organization's, which the second sign-in returns.
        assertEquals("NR-1001-01", FeatureFlags.getCurrentUser()?.accountId)
        assertTrue("Signed in as Nora Riley" in StartTestSupport.text(activity.window.decorView))
    }

    @Test
    fun theSignUpPagesNewAccountSignsInWithItsLoginTokenAndOpensThePagesDeepLink() {
        click(cardView, activity.getString(R.string.wp_account_management_sign_up))
        val signUp = Robolectric.buildActivity(AccountManagementWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Redirects are not followed, so the 303 and its Location header can be checked and handed
        // to the WebView.
        val form = URL(server.url("/northriver/signup")).openConnection() as HttpURLConnection // the page's form, as the browser posts it
        form.instanceFollowRedirects = false
        form.doOutput = true
        // A form-encoded body in which "+" encodes a space, as a browser would post it.
        form.outputStream.use { it.write("username=kim.lee&password=kim-pass-1&nickname=Kim+Lee&deeplink=medications".toByteArray()) }
        assertEquals(303, form.responseCode)
        // Loads the redirect target in the sign-up WebView; follow returns true once that page has
        // been handled.
        assertTrue(WebTestSupport.follow(signUp.findViewById<WebView>(R.id.WebView_WebView)!!, form.getHeaderField("Location")))
        assertTrue(signUp.isFinishing)
        // Delivers the activity the sign-up flow started to the start screen, which signs in with
        // that intent's token.
        controller.newIntent(StartTestSupport.nextStarted(activity.application)!!)
        assertEquals("1001-SU-1", FeatureFlags.getCurrentUser()?.accountId)
        // The screen opened after sign-in carries the deep link's destination in its fragment
        // arguments.
        val page = shadowOf(activity.application).nextStartedActivity.getBundleExtra("ComponentActivity.fragmentArgs")!!
        assertEquals("medications", page.getParcelable<MyChartWebArgs>("MyChartWebViewFragment.KEY_WEBVIEW_ARGS")!!.destination)
    }

    @Test
    fun theStepsTheUsersDataAsksForOpenTheirScreens() {
        // Each pair is a user whose data asks for one step. The loop logs in, builds the activity
        // named by the returned intent, records its class and title, tears it down, waits for the
        // login to be released and presses Back, so the next login starts from the card.
        val shown = listOf("sterms" to "river-pass-9", "vtwofactor" to "river-pass-10", "tpark" to "river-old-pass", "whomepage" to "river-pass-11")
            .map { (username, password) ->
                val next = logIn(controller, username, password)!!
                @Suppress("UNCHECKED_CAST")
                val step = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
                val screen = "${step.get().javaClass.simpleName}: ${step.get().title}"
                step.get().finish()
                step.destroy()
                // The next logIn starts only after LoginHelper's alreadyLoggingIn flag has
                // cleared.
                assertTrue(idleUntil { !LoginHelper.alreadyLoggingIn })
                activity.onBackPressedDispatcher.onBackPressed()
                screen
            }
        assertEquals(listOf("OnboardingStepActivity: Terms and conditions", "TwoFactorActivity: Patient Portal",
            "PasswordChangeActivity: Change password", "OnboardingStepActivity: Log in faster"), shown)
    }
}
