package epic.mychart.android.library.appointments.DisplayManagers;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Display rules for appointments.
 */
public final class AppointmentDisplayManager {

    private AppointmentDisplayManager() {
    }

    /**
     * Whether a component appointment counts toward its visit's combined e-check-in status: it
     * must still take place (not canceled or a no-show) and have e-check-in offered at all.
     */
    public static boolean isIncludedInECheckIn(Appointment appointment) {
        if (appointment == null || appointment.isCanceled() || appointment.isNoShow()) {
            return false;
        }
        Appointment.ECheckInStatus status = appointment.getEcheckInStatus();
        return status != Appointment.ECheckInStatus.Unknown && status != Appointment.ECheckInStatus.NotOffered;
    }
}
