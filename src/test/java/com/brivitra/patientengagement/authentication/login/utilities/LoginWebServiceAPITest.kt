package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginWebServiceAPITest {
    private lateinit var server: StandInServer
    private lateinit var north: IPEPhonebookEntry

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        north = PhonebookTestSupport.organization(PhonebookTestSupport.load(PhonebookTestSupport.useCustomServer(server)).list, "1001")
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Success stores the response, and the failure callback throws so that an error answer fails
     * the test. run starts the request, and idleUntil runs the loopers until a response arrives.
     * The final throw covers a wait that ended without one.
     */
    private fun login(username: String, secret: String): AuthenticateResponse {
        var result: AuthenticateResponse? = null
        LoginWebServiceAPI.performLogin(LoginRequest(north, username, secret, AuthType.PASSWORD, false, false, null, false), { result = it }) {
            throw AssertionError(it)
        }.run()
        PhonebookTestSupport.idleUntil { result != null }
        return result ?: throw AssertionError("no answer for $username")
    }

    @Test
    fun passwordLoginsAnswerTheStatusOfTheUsersData() {
        val signedIn = login("nriley", "river-pass-1")
        assertEquals(LoginStatus.Success, signedIn.loginStatus)
        assertEquals("Nora Riley", signedIn.userData.nickname)

        // Each account here gets a different non-success status, so each failure case is exercised
        // once.
        assertEquals(LoginStatus.Failed, login("nriley", "wrong").loginStatus)
        assertEquals(LoginStatus.PasswordExpired, login("tpark", "river-old-pass").loginStatus)
        assertEquals(LoginStatus.LoginInactive, login("ainactive", "river-pass-4").loginStatus)
        assertEquals(LoginStatus.LoginDeleted, login("bdeleted", "river-pass-5").loginStatus)
        assertEquals(LoginStatus.LoginExpired, login("cexpired", "river-pass-6").loginStatus)
    }

    @Test
    fun aUserOfAnotherHomeOrganizationIsSignedInThereAfterOneRedirect() {
        val response = login("jchen", "lake-pass-7")
        assertEquals(LoginStatus.Success, response.loginStatus)
        // The login is made on the 1001 entry, yet after the redirect the response is a success
        // with an empty homeUrl.
        assertEquals("", response.userData.homeUrl)
    }
}
