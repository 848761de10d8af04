package epic.mychart.android.library.appointments.ViewModels

import android.content.Context
import android.os.Looper
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.appointments.Models.Appointment
import epic.mychart.android.library.appointments.Services.AppointmentService
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionType.ACTIONS
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionType.GET_READY
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionType.JUST_SCHEDULED_BANNER
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionType.TIME_AND_WAIT_LIST
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionType.WAIT_LIST_OFFER
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.sharedmodel.OrganizationInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppointmentDetailsViewModelTest {
    private lateinit var server: StandInServer
    private lateinit var context: Context

    @Before fun signIn() {
        server = StandInServer.start(0)
        context = PhonebookTestSupport.useCustomServer(server)
        WebServer.current = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
    }

    @After fun stop() {
        WebServer.current = null
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun loadsTheAppointmentIntoSectionsAndRights() {
        val vm = AppointmentDetailsViewModel()
        val monitored = mutableListOf<Appointment?>()
        vm.arrivalMonitorEvent.observe { monitored += it }
        vm.initialize("9001", true, null, null, null, false, false)
        vm.refresh(context)
        waitFor { vm.appointment != null }

        assertEquals("55.1", vm.appointment!!.secondaryId)
        assertEquals(listOf(JUST_SCHEDULED_BANNER, WAIT_LIST_OFFER, TIME_AND_WAIT_LIST, GET_READY, ACTIONS),
            vm.sectionManager.sections.map { it.sectionType })
        assertEquals(listOf(WAIT_LIST_OFFER, TIME_AND_WAIT_LIST, ACTIONS),
            vm.sectionManager.sections.filter { it.viewModel != null }.map { it.sectionType })
        val offer = vm.sectionManager.sections.first { it.sectionType == WAIT_LIST_OFFER }.viewModel as WaitListOfferSectionViewModel
        assertEquals("OFFER-1", offer.offer.value!!.offerId)
        val actions = vm.sectionManager.sections.first { it.sectionType == ACTIONS }.viewModel as AppointmentActionsViewModel
        assertEquals(true, actions.canReschedule.value)
        // Nobody signed in holds APPTCANCEL, so the request right falls back to calling the department.
        assertEquals(AppointmentService.AppointmentCancellationType.CALL, actions.cancellationType.value)
        val calls = mutableListOf<Appointment?>()
        vm.callCancelEvent.observe { calls += it }
        vm.handleChangeAppointment(AppointmentService.ChangeAppointmentType.CANCEL)
        assertEquals(listOf(vm.appointment), calls)
        assertEquals(listOf<Appointment?>(null), monitored) // no arrival monitoring for it
        assertEquals(false, vm.loadingObservable.value)
    }

    @Test
    fun unknownAppointmentPublishesTheOrganization() {
        val vm = AppointmentDetailsViewModel()
        val organization = OrganizationInfo()
        var published: Any? = Unit
        vm.organizationInfoEvent.observe { published = it }
        vm.initialize("404", false, organization, null, null, false, false)
        vm.refresh(context)
        waitFor { published !== Unit }

        assertSame(organization, published)
        assertNull(vm.appointment)
        assertEquals(0, vm.sectionManager.sections.size())
    }
}
