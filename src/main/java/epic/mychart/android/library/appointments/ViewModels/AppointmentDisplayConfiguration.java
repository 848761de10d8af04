/*
 * Picks the ordered list of detail sections for an appointment. A video visit gets VIDEO_VISIT
 * between the wait list offer and the time; every other appointment gets the same list without it.
 * Both lists are built once as static instances and handed out as unmodifiable lists, so callers
 * share them but cannot change them.
 */
package epic.mychart.android.library.appointments.ViewModels;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The order of the sections on the details screen for a kind of appointment. There is one shared
 * instance per kind, so an appointment of the same kind keeps the sections already built.
 */
public final class AppointmentDisplayConfiguration {

    private static final AppointmentDisplayConfiguration VIDEO = new AppointmentDisplayConfiguration(
            FutureDetailsSectionType.JUST_SCHEDULED_BANNER, FutureDetailsSectionType.WAIT_LIST_OFFER,
            FutureDetailsSectionType.VIDEO_VISIT, FutureDetailsSectionType.TIME_AND_WAIT_LIST,
            FutureDetailsSectionType.GET_READY, FutureDetailsSectionType.ACTIONS);
    private static final AppointmentDisplayConfiguration IN_PERSON = new AppointmentDisplayConfiguration(
            FutureDetailsSectionType.JUST_SCHEDULED_BANNER, FutureDetailsSectionType.WAIT_LIST_OFFER,
            FutureDetailsSectionType.TIME_AND_WAIT_LIST, FutureDetailsSectionType.GET_READY,
            FutureDetailsSectionType.ACTIONS);

    private final List<FutureDetailsSectionType> sections;

    /**
     * Arrays.asList wraps the varargs array, and unmodifiableList stops any caller from changing
     * the order that every appointment of this kind shares.
     */
    private AppointmentDisplayConfiguration(FutureDetailsSectionType... sections) {
        this.sections = Collections.unmodifiableList(Arrays.asList(sections));
    }

    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(Appointment appointment) {
        return appointment.isVideoVisit() ? VIDEO : IN_PERSON;
    }

    public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
        return sections;
    }
}
