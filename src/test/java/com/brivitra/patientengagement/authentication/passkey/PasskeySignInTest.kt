package com.brivitra.patientengagement.authentication.passkey

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.runWithLooper
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.PasskeyCreationResult
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.CredentialProviderStandIn
import epic.mychart.android.library.accountsettings.AccountSettingsHelper
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J6: passkey sign-in from the login card and passkey creation, with the stand-in credential provider. */
@RunWith(RobolectricTestRunner::class)
class PasskeySignInTest {
    private val server = StandInServer.start(0)
    private val events = mutableListOf<Intent>()
    private lateinit var context: Context
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        context = PhonebookTestSupport.useCustomServer(server)
        CredentialProviderStandIn.install(context)
        AccountSettingsHelper.setPushTokenProvider(null) // no push service: the login offers no push setup screen
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        BroadcastManager.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { events += intent }
        }, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")
    }

    @After
    fun stop() = StartTestSupport.logOut(server)

    /** The organization with its login configuration, being its own MyChart Central. */
    private fun org(orgId: String): OrganizationLogin {
        val entry = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, orgId)
        entry.preloginConfig = MyChartCentralPreloginConfig(entry, null, null)
        val org = OrganizationLogin(entry).apply { loadRemoteResources(context, "en-US", null) }
        idleUntil { org.preloginFeatures != null }
        return org
    }

    private fun card(org: OrganizationLogin) = OrganizationCardViewModel().apply { setOrganization(context, org) }

    /** The login's outcome: its first event after START_LOGIN. */
    private fun loginEvent(): LoginHelper.LoginEventCode {
        idleUntil { events.size > 1 }
        return LoginHelper.getEventCode(events[1]).also { events.clear() }
    }

    @Test
    fun aPasskeyCreatedForTheSignedInUserSignsInFromTheLoginCard() {
        LoginHelper.performUsernamePasswordLogin(org("1001"), "ksato", "river-pass-12", false)
        assertEquals(LoginHelper.LoginEventCode.LOGIN_SUCCESS, loginEvent())
        assertEquals(PasskeyCreationResult.SUCCESS, runWithLooper { PasskeyUtilities.createPasskey(activity, FeatureFlags.getUserContext()!!) })

        val card = card(org("1001"))
        assertTrue(card.uiState.value.showSecondaryPasskeyButton)
        card.onPasskeySelected(activity)
        assertEquals(LoginHelper.LoginEventCode.LOGIN_SUCCESS, loginEvent())
        assertEquals("NR-1001-12", FeatureFlags.getUserContext()!!.user!!.identifier)
    }

    @Test
    fun withoutAPasskeyTheCardReportsNoneAndWherePasskeysAreOffItOffersNone() {
        val org = org("1001")
        assertEquals(PasskeyUtilities.CredentialResult.NoPasskeysError,
            runWithLooper { LoginHelper.tryPasskeyAuthentication(org, activity, {}, null) })
        val north = card(org)
        assertTrue(north.uiState.value.showSecondaryPasskeyButton)
        north.onPasskeySelected(activity)
        idleUntil { !north.uiState.value.showSecondaryPasskeyButton }
        assertFalse(north.uiState.value.showSecondaryPasskeyButton)
        assertFalse(card(org("1002")).uiState.value.showSecondaryPasskeyButton)
    }
}
