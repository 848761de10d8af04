package com.brivitra.patientengagement.authentication

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2021
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.models.RestrictedAccessOrganization
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthenticationComponentAPITest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
    }

    @Test
    fun fullFeatureAccessLoadsTheRemoteSubjectsAndFailsWithoutTheServer() {
        val main = launch(server)
        logIn(main, "nriley", "river-pass-1")
        val statuses = mutableListOf<FeatureLoadStatus>()

        // Each callback is appended to statuses, so the list records every answer in order and its
        // size tells how many loads have answered.
        getAuthenticationComponentAPI()!!.getFullFeatureAccessInformation(main.get()) { statuses += it }
        idleUntil { statuses.isNotEmpty() }
        assertEquals(listOf(FeatureLoadStatus.FULLY_LOADED), statuses)
        // The load also fills the patient list, compared here by identifier and in order.
        assertEquals(listOf("NR-1001-01", "NR-1001-21", "LK-1002-31"), FeatureFlags.getPatientPersons().map { it.identifier })

        // With the server stopped, the second load cannot reach it. Its callback reports FAILED,
        // and the stored status of the patient checked afterwards is FAILED too.
        server.stop()
        getAuthenticationComponentAPI()!!.getFullFeatureAccessInformation(main.get()) { statuses += it }
        idleUntil { statuses.size == 2 }
        assertEquals(FeatureLoadStatus.FAILED, statuses[1])
        assertEquals(FeatureLoadStatus.FAILED, FeatureFlags.getFeatureLoadStatus("LK-1002-31"))
    }

    @Test
    fun aRestrictedAccessOrganizationOffersEachCovidFeatureByItsOwnFlag() {
        // The user's available set holds only COVID_TEST_RESULTS. The organization therefore
        // answers false for the prelogin COVID status and true for test results, so the two
        // features do not share one flag.
        val user = MyChartUser().apply { available2021Features = setOf(EpicServicesAvailable2021.COVID_TEST_RESULTS) }
        val organization = RestrictedAccessOrganization(user, WebServer())
        val features = listOf(SupportedFeature.PRELOGIN_COVID_STATUS, SupportedFeature.COVID_TEST_RESULTS)
        assertEquals(listOf(false, true), features.map { organization.isFeatureAvailable(it) })
    }
}
