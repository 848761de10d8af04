package epic.mychart.android.library.appointments.Models

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.util.Base64
import android.util.Xml
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.google.gson.Gson
import epic.mychart.android.library.general.FeatureFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppointmentTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun barcode() = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, it) }.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

    // The shape Appointment.parseFromXml reads: elements in the 2014 service namespace, names in any case.
    private fun xml(body: String) = """<Appointment xmlns="urn:mychart:service:2014"
        xmlns:i="http://www.w3.org/2001/XMLSchema-instance"><DAT>55.1</DAT><Csn>9001</Csn>$body</Appointment>"""

    private fun parse(xml: String) = Appointment().apply {
        val parser = Xml.newPullParser().apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true) }
        parser.setInput(StringReader(xml)); parser.nextTag(); parseFromXml(parser, "Appointment")
    }

    private val full = xml("""<Date>8/14/2026 1:30:00 PM</Date>
        <Location><TimeZoneID>America/Chicago</TimeZoneID></Location>
        <VisitType><Name>Office Visit</Name></VisitType>
        <PrimaryProvider><Name>Dr. Reyes</Name><LocationName>Suite 4</LocationName></PrimaryProvider>
        <PrimaryDepartment><Name>Main Clinic</Name><Latitude>43.07</Latitude><Longitude>-89.4</Longitude>
          <CanCheckIn>false</CanCheckIn></PrimaryDepartment>
        <IsCanceled>true</IsCanceled><CancelDirectAllowed>true</CancelDirectAllowed>
        <CancelRequestAllowed>true</CancelRequestAllowed><CanReschedule>true</CanReschedule>
        <CanJoinVideoVisit>true</CanJoinVideoVisit><Copay i:nil="true"/>
        <AdditionalActions><string>PAY</string><string>MAP</string></AdditionalActions>
        <Barcode>${barcode()}</Barcode><BarcodeKey>K1</BarcodeKey>
        <orgInfo><OrganizationID>ORG1</OrganizationID></orgInfo>""")

    @After fun signOut() = FeatureFlags.setCurrentUser(null)

    @Test
    fun parsesTitlesStatusRightsAndPlace() {
        FeatureFlags.setCurrentUser(Gson().fromJson("""{"featureInformation":{"enabledFeatures":["APPTCANCEL"]}}""",
            MyChartUser::class.java))
        val appointment = parse(full)
        assertEquals("Office Visit", appointment.getDisplayName(context))
        assertEquals("Canceled", appointment.statusDisplay.getText(context))
        assertEquals("Main Clinic", appointment.locationName)
        assertTrue(appointment.canCancelRequest() && appointment.canReschedule() && appointment.canJoinVideoVisit())
        assertFalse(appointment.canCancelDirect() || appointment.canCheckIn()) // no APPTDIRCANCEL; department says no
        assertEquals(43.07, appointment.latLng.latitude, 1e-9)
        assertEquals("America/Chicago", appointment.appointmentTimeZone.id)
        assertEquals(listOf("PAY", "MAP"), appointment.allAdditionalActions)
        assertEquals(3, appointment.barcodeBitmap.width)
        assertEquals("ORG1", appointment.organizationInfo.organizationID)
    }

    @Test
    fun survivesParcel() {
        val parcel = Parcel.obtain()
        parse(full).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Appointment.CREATOR.createFromParcel(parcel)
        assertEquals(parse(full), copy)
        assertEquals("Office Visit", copy.getDisplayName(context))
        assertTrue(copy.isCanceled && copy.canReschedule())
        assertEquals("Suite 4", copy.provider.locationName)
        assertEquals(2, copy.barcodeBitmap.height)
        assertEquals(parse(full).dateTimeWithAmPm, copy.dateTimeWithAmPm)
    }

    @Test
    fun dateDoesNotSwallowTheElementsAfterIt() {
        // Gap finding A-1: without the break after "date", the location parser would read on from here.
        val appointment = parse(xml("<Date>8/14/2026 1:30:00 PM</Date><IsNoShow>true</IsNoShow>"))
        val expected = Calendar.getInstance().apply { clear(); set(2026, 7, 14, 13, 30, 0) }.time
        assertEquals(expected, appointment.dateTimeWithAmPm)
        assertEquals("No Show", appointment.statusDisplay.getText(context))
        assertEquals(TimeZone.getDefault(), appointment.appointmentTimeZone)
    }
}
