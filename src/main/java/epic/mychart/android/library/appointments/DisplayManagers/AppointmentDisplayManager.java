/*
 * Static, null-safe checks on an Appointment that decide what the screens show.
 * isECheckInAvailable builds on isIncludedInECheckIn and adds that the visit is not in the past,
 * so both share the same canceled, no-show and status rules.
 */
package epic.mychart.android.library.appointments.DisplayManagers;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Display rules for appointments.
 */
public final class AppointmentDisplayManager {

    /**
     * No instances: every check is static.
     */
    private AppointmentDisplayManager() {
    }

    /**
     * Whether a component appointment counts toward its visit's combined e-check-in status: it
     * must still take place (not canceled or a no-show) and have e-check-in offered at all.
     */
    public static boolean isIncludedInECheckIn(Appointment appointment) {
        // A null appointment is never included, which also makes isECheckInAvailable safe to call
        // with null.
        if (appointment == null || appointment.isCanceled() || appointment.isNoShow()) {
            return false;
        }
        Appointment.ECheckInStatus status = appointment.getEcheckInStatus();
        // Unknown and NotOffered are the only excluded statuses; any other status counts.
        return status != Appointment.ECheckInStatus.Unknown && status != Appointment.ECheckInStatus.NotOffered;
    }

    /** Whether the appointment has linked (component) appointments. */
    public static boolean hasLinkedAppointments(Appointment appointment) {
        return appointment != null && appointment.hasComponentAppointments();
    }

    /** Whether e-check-in is offered for the appointment and it is still to take place. */
    public static boolean isECheckInAvailable(Appointment appointment) {
        // The short-circuit returns false for null before isInPast is reached.
        return isIncludedInECheckIn(appointment) && !appointment.isInPast();
    }
}
