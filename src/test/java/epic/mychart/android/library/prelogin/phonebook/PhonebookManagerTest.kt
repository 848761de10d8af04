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

/**
 * Each test gets a new server in startServer(), which stopServer() logs out of.
 */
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
    fun featuresFollowTheSignedInUsersFeatureSets() {
        // With no user set, the feature reads as unavailable, even though the organization entry
        // itself stays the same object throughout.
        val north = organization(load(PhonebookTestSupport.useCustomServer(server)).list, "1001")
        assertFalse(north.isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE))

        // The user carries one feature from each feature set. HAPPY_TOGETHER is in neither set, so
        // it stays unavailable while the two listed features turn on.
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
        // Rewinds the parcel to the start; without this the read would begin where the write
        // ended.
        parcel.setDataPosition(0)
        val copy = WebServer.CREATOR.createFromParcel(parcel)
        // Recycling after createFromParcel returns the parcel to the pool only once the copy has
        // been read out.
        parcel.recycle()

        assertEquals(lake.orgId, copy.orgId)
        assertEquals(lake.organizationName, copy.organizationName)
        assertEquals(lake.url, copy.url)
        assertEquals(lake.websiteName, copy.websiteName)
        // Both entries are asked for their login id label with the same null argument, so only
        // what the parcel carried is compared.
        assertEquals(lake.getLoginIdLabel(null), copy.getLoginIdLabel(null))
        assertEquals(lake.options, copy.options)
        assertEquals(lake.isOnboardingSecondaryLoginDisabled, copy.isOnboardingSecondaryLoginDisabled)
        assertEquals(lake.isPreloginBuildAvailable, copy.isPreloginBuildAvailable)
    }
}
