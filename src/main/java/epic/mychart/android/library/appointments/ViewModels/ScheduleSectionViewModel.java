/*
 * Holds only the callbacks of the schedule view: scheduling, opening a linked appointment,
 * e-check-in from the section, and showing a name with a title and subtitle. The private
 * constructor keeps the class from being instantiated.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The schedule of an appointment and its linked appointments; its taps go to the listener.
 */
public final class ScheduleSectionViewModel {

    private ScheduleSectionViewModel() {
    }

    public interface ScheduleActionListener {
        void onSchedule(Appointment appointment);

        void onAppointmentSelected(Appointment appointment);

        void onECheckInFromSection(Appointment appointment);

        void onShowName(String title, String subtitle);
    }
}
