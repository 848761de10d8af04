/*
 * Opens the appointment details screen for a given appointment ID against a StandInServer and
 * checks the text it shows. The first test accepts a wait-list offer on appointment 9001, and the
 * screen replaces it with the booked appointment. The second test follows the cancel and video
 * buttons of appointment 9002 into web pages and checks each page's loaded address.
 */
package epic.mychart.android.library.appointments.ViewModels

import android.widget.Button
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.MainScreenTestSupport.open
import epic.mychart.android.library.springboard.MainScreenTestSupport.press
import epic.mychart.android.library.springboard.MainScreenTestSupport.shows
import epic.mychart.android.library.springboard.MainScreenTestSupport.views
import epic.mychart.android.library.springboard.StartTestSupport.text
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.springboard.WebTestSupport.online
import epic.mychart.android.library.springboard.WebTestSupport.page
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An appointment opened from the main screen by its CSN: AppointmentDetailsViewModel loads it from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppointmentDetailsViewModelTest {
    private val server = StandInServer.start(0)

    @After fun stop() {
        // Logging out after each test keeps the session from reaching the next test.
        StartTestSupport.logOut(server)
    }

    @Test
    fun showsTheAppointmentAndAcceptsItsWaitListOffer() {
        val screen = open(server, ComponentActivity::class.java, "Appointment details", "Appointment ID", "9001").get()
        // The screen's whole text is the assertion message, so a failure shows what was displayed.
        assertTrue(text(screen.window.decorView).toString(), shows(screen, "Office Visit", "Main Clinic", "555-0199", "Keep this time"))
        views(screen.window.decorView).filterIsInstance<Button>().single { it.text == "Take the earlier time" }.performClick()
        // The server books the offered appointment (9002), which the screen then shows.
        assertTrue(text(screen.window.decorView).toString(), shows(screen, "Video Visit"))
        // Once the offer is taken, its "Keep this time" choice is gone.
        assertFalse("Keep this time" in text(screen.window.decorView))
    }

    @Test
    fun aVideoVisitsCancelAndVideoButtonsOpenItsPages() {
        // online() is called before the screen opens, for the web pages that the buttons start.
        online()
        val screen = open(server, ComponentActivity::class.java, "Appointment details", "Appointment ID", "9002").get()
        assertTrue(text(screen.window.decorView).toString(), shows(screen, "Cancel appointment", "Start video visit"))
        // Each page's session comes from the stand-in's login-token (or MyChart URL) answer for its destination and appointment.
        for ((button, mode) in listOf("Cancel appointment" to "cancelappointment", "Start video visit" to "videovisit")) {
            // Each button starts a new ComponentActivity; the URL last loaded by its web page is
            // read from its shadow.
            val loaded = shadowOf(page(press(screen, button, ComponentActivity::class.java).get())).lastLoadedUrl
            // Both pages sit under the server's /northriver/ path and end with their own mode and
            // the appointment's csn, 9002.
            assertTrue(loaded, loaded.startsWith(server.url("/northriver/")) && loaded.endsWith("mode=$mode&csn=9002"))
        }
    }
}
