package epic.mychart.android.library.prelogin.phonebook

import android.os.Parcel
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.load
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.organization
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhonebookManagerTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start(0)
    }

    @After
    fun stopServer() {
        StartTestSupport.logOut(server)
    }

    @Test
    fun loadsBothOrganizationsFromTheCustomServerThenFromTheCache() {
        val context = PhonebookTestSupport.useCustomServer(server)

        val loaded = load(context)
        assertEquals(listOf("1001", "1002"), loaded.list.entries.map { it.orgId })
        assertFalse(loaded.fromCache)

        val north = organization(loaded.list, "1001")
        assertEquals("North River Health", north.organizationName)
        assertEquals("RiverChart", north.myChartBrandName)
        assertEquals("2001", north.dxoId)
        assertEquals("NORTHRIVER", north.websiteName)
        assertEquals("555-0101", north.supportPhoneNumber)
        assertTrue(north.url.startsWith(server.url("/northriver")))
        assertTrue(north.isPreloginBuildAvailable)
        assertFalse(north.isOnboardingSecondaryLoginDisabled)

        val lake = organization(loaded.list, "1002")
        assertEquals("Lakeside Clinics", lake.organizationName)
        assertEquals("CA", lake.country)
        assertFalse(lake.isPreloginBuildAvailable)
        // TURNOFFONBOARDINGSECONDARYLOGIN sets its own flag and leaves the app-review card alone.
        assertTrue(lake.isOnboardingSecondaryLoginDisabled)
        assertFalse(lake.isAppReviewCardDisabled)

        assertTrue(load(context).fromCache)
    }

    @Test
    fun featuresFollowTheSignedInUsersFeatureSets() {
        val north = organization(load(PhonebookTestSupport.useCustomServer(server)).list, "1001")
        assertFalse(north.isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE))

        FeatureFlags.setCurrentUser(MyChartUser().apply {
            available2017Features = setOf(EpicServicesAvailable2017.SHARE_EVERYWHERE)
            available2024Features = setOf(EpicServicesAvailable2024.MYCHART_CENTRAL)
        })
        assertTrue(north.isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE))
        assertTrue(north.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL))
        assertFalse(north.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER))
    }

    @Test
    fun parcelRoundTripKeepsTheOrganization() {
        val lake = organization(load(PhonebookTestSupport.useCustomServer(server)).list, "1002")
        val parcel = Parcel.obtain()
        lake.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = WebServer.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(lake.orgId, copy.orgId)
        assertEquals(lake.organizationName, copy.organizationName)
        assertEquals(lake.url, copy.url)
        assertEquals(lake.websiteName, copy.websiteName)
        assertEquals(lake.getLoginIdLabel(null), copy.getLoginIdLabel(null))
        assertEquals(lake.options, copy.options)
        assertEquals(lake.isOnboardingSecondaryLoginDisabled, copy.isOnboardingSecondaryLoginDisabled)
        assertEquals(lake.isPreloginBuildAvailable, copy.isPreloginBuildAvailable)
    }
}
