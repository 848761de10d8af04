package com.brivitra.patientengagement.authentication.passkey

import android.widget.Button
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.onboarding.OnboardingStepActivity
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.MainScreenTestSupport.views
import epic.mychart.android.library.springboard.StartTestSupport.card
import epic.mychart.android.library.springboard.StartTestSupport.cardView
import epic.mychart.android.library.springboard.StartTestSupport.click
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport.logOut
import epic.mychart.android.library.springboard.StartTestSupport.nextStarted
import epic.mychart.android.library.springboard.StartTestSupport.text
import epic.mychart.android.library.springboard.StartTestSupport.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** From the launcher, a MyChart Central account creates a passkey at its password login's "Log in faster" step, and its e-mail typed on Central's card then signs in with that passkey of the stand-in credential provider. */
@RunWith(RobolectricTestRunner::class)
class PasskeySignInTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() = logOut(server)

    @Test
    fun aCentralAccountCreatesAPasskeyAtLogInFasterAndSignsInWithItByTypingItsEpicIdOnCentralsCard() {
        val app = RuntimeEnvironment.getApplication()
        val first = launch(server)
        var central = card(first, "MyChart Central") { it.showSecondaryPasskeyButton }
        // No passkey yet: the Epic ID step asks for the password, and the login's "Log in faster" step offers to create one.
        val step = Robolectric.buildActivity(OnboardingStepActivity::class.java, logIn(first, "kai.sato@mail.example", "river-pass-12", central)).setup().get()
        views(step.window.decorView).filterIsInstance<Button>().single { it.text == app.getString(R.string.wp_onboarding_create_passkey) }.performClick()
        assertEquals(DeepLinkMainActivity::class.java.name, nextStarted(app)?.component?.className)
        getApplicationComponentAPI()!!.logout(app) {}
        // Drains every intent started so far, so the main screen started by the passkey sign-in
        // below is the next one read.
        while (shadowOf(app).nextStartedActivity != null) Unit

        val next = Robolectric.buildActivity(DeepLinkMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup() // the device keeps its passkeys
        central = card(next, "MyChart Central") { it.showSecondaryPasskeyButton }
        val view = cardView(next, central)
        // Only the e-mail is typed, with no password, so continuing has to sign in with the stored
        // passkey.
        type(view, "username", "kai.sato@mail.example")
        click(view, app.getString(R.string.wp_core_generic_continue))
        // Sign-in is shown by the user context taking that account's identifier.
        assertTrue(idleUntil { FeatureFlags.getUserContext()?.user?.identifier == "MC-1000-12" })
        assertEquals(DeepLinkMainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // The card's text finally contains the log-in-with-passkey string.
        assertTrue(idleUntil { app.getString(R.string.wp_login_log_in_with_passkey) in text(view) })
    }
}
