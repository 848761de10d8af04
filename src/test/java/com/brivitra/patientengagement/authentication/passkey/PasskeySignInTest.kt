package com.brivitra.patientengagement.authentication.passkey

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.PasskeyCreationResult
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.runWithLooper
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.StartTestSupport.card
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport.logOut
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J6 from the launcher: MyChart Central's card signs in with a passkey of the stand-in credential provider. */
@RunWith(RobolectricTestRunner::class)
class PasskeySignInTest {
    private val server = StandInServer.start(0)
    private val controller = launch(server)

    @After
    fun stop() = logOut(server)

    private fun central() = card(controller, "MyChart Central") { it.showSecondaryPasskeyButton }

    @Test
    fun aPasskeyCreatedForTheSignedInUserSignsInFromTheCentralCard() {
        val central = central()
        assertEquals(DeepLinkMainActivity::class.java.name, logIn(controller, "ksato", "river-pass-12", central)?.component?.className)
        assertEquals(PasskeyCreationResult.SUCCESS, runWithLooper { PasskeyUtilities.createPasskey(controller.get(), FeatureFlags.getUserContext()!!) })
        FeatureFlags.setCurrentUser(null)

        central.onPasskeySelected(controller.get())
        assertTrue(idleUntil { FeatureFlags.getUserContext()?.user?.identifier == "MC-1000-12" })
        assertEquals(DeepLinkMainActivity::class.java.name, shadowOf(controller.get().application).nextStartedActivity?.component?.className)
    }

    @Test
    fun withoutAPasskeyTheCentralCardHidesItAndAnOrgWithPasskeysOffOffersNone() {
        val central = central()
        central.onPasskeySelected(controller.get())
        assertTrue(idleUntil { !central.uiState.value.showSecondaryPasskeyButton })
        assertFalse(card(controller, "Lakeside Clinics") { it.loginMethods.isNotEmpty() }.uiState.value.showSecondaryPasskeyButton)
    }
}
