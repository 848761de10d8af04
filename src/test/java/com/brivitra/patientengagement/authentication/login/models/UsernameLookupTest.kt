package com.brivitra.patientengagement.authentication.login.models

import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J4: "Continue" with a username asks the organization's central prelogin service and picks EpicID or Local mode. */
@RunWith(RobolectricTestRunner::class)
class UsernameLookupTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() = server.stop()

    @Test
    fun continueLooksUpTheUsernameAndPicksEpicIdOrLocal() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, hostBridge())
        val context = PhonebookTestSupport.useCustomServer(server)
        val north = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
        val org = OrganizationLogin(north).apply { loadRemoteResources(context, "en-US", null) }
        idleUntil { org.loginMethods.isNotEmpty() }
        assertEquals(listOf("River Health SSO"), org.loginMethods.map { it.name })
        val model = OrganizationCardViewModel().apply { setOrganization(context, org) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        model.setLoginMode(activity, LoginMode.OneField) // the one-field (username first) card
        model.setUsername("nora.riley@mail.example", LoginMode.OneField)
        model.onContinueButtonSelected(activity, activity.supportFragmentManager)
        idleUntil { !model.uiState.value.usernameServiceLoading }
        assertEquals(LoginMode.EpicID, model.uiState.value.loginMode)
        assertEquals(OrganizationCardViewModel.UsernameStatus.EPIC_ID, model.uiState.value.usernameStatus)

        model.onBackPressed(activity)
        model.setUsername("someone.else@mail.example", LoginMode.OneField)
        model.onContinueButtonSelected(activity, activity.supportFragmentManager)
        idleUntil { !model.uiState.value.usernameServiceLoading }
        assertEquals(LoginMode.Local, model.uiState.value.loginMode)
        assertEquals(OrganizationCardViewModel.UsernameStatus.LOCAL, model.uiState.value.usernameStatus)
        idleUntil { server.auditEntries().isNotEmpty() }
        assertEquals(listOf("CentralBack"), server.auditEntries().map { it["event"] })
    }
}
