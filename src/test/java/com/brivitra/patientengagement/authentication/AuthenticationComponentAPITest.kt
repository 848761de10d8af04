package com.brivitra.patientengagement.authentication

import android.content.Context
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginWebServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.PatientAccountSync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationComponentAPITest {
    private lateinit var server: StandInServer
    private lateinit var context: Context

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        context = PhonebookTestSupport.useCustomServer(server)
        val host = MyChartRefComponentAPI()
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, host)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, host)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, AuthenticationComponentAPI(context))
    }

    @After
    fun stop() = server.stop()

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun favouritesAreTheLoginScreensSavedOrgsAndRemovingOneDropsItsRestrictedToken() {
        val entries = PhonebookTestSupport.load(context).list
        listOf("1002", "1001").forEach { OrganizationLoginHelper.addFavorite(context, OrganizationLogin(PhonebookTestSupport.organization(entries, it), false)) }
        val api = getAuthenticationComponentAPI()!!
        assertEquals(listOf("1002", "1001"), api.favoritedOrgs.map { it.orgId })

        context.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit()
            .putString("Preference_RestrictedAccessToken_PreloginCovidStatus", "1001^nriley").commit()
        assertFalse(api.hasRestrictedAccessToken(PreloginCovidStatus, "1002"))
        MyChartRefComponentAPI().removeFavoriteOrganization(context, "1002")
        assertTrue(api.hasRestrictedAccessToken(PreloginCovidStatus, "1001"))
        MyChartRefComponentAPI().removeFavoriteOrganization(context, "1001")
        assertFalse(api.hasRestrictedAccessToken(PreloginCovidStatus, "1001"))
        assertEquals(emptyList<String>(), api.favoritedOrgs.map { it.orgId })
    }

    @Test
    fun fullFeatureAccessLoadsTheRemoteSubjectsAndFailsWithoutTheServer() {
        val north = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
        var response: AuthenticateResponse? = null
        LoginWebServiceAPI.performLogin(LoginRequest(north, "nriley", "river-pass-1", LoginRequest.AuthType.PASSWORD, false, false, null, false),
            { response = it }) { throw AssertionError(it) }.run()
        await { response != null }
        PatientAccountSync.onInitialLogin(context, response!!, north)
        val statuses = mutableListOf<FeatureLoadStatus>()

        getAuthenticationComponentAPI()!!.getFullFeatureAccessInformation(context) { statuses += it }
        await { statuses.isNotEmpty() }
        assertEquals(listOf(FeatureLoadStatus.FULLY_LOADED), statuses)
        assertEquals(listOf("NR-1001-21", "LK-1002-31"), FeatureFlags.getPatientPersons().map { it.identifier })

        server.stop()
        getAuthenticationComponentAPI()!!.getFullFeatureAccessInformation(context) { statuses += it }
        await { statuses.size == 2 }
        assertEquals(FeatureLoadStatus.FAILED, statuses[1])
        assertEquals(FeatureLoadStatus.FAILED, FeatureFlags.getFeatureLoadStatus("LK-1002-31"))
    }
}
