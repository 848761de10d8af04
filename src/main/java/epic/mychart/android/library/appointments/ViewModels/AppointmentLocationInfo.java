/*
 * An immutable pair of an appointment and the device's location state: whether the app holds
 * location permission and whether location is turned on. Every section's update and each section
 * type's display rule receive it.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * An appointment together with the device's location state, from which the sections decide
 * whether and how they show.
 */
public class AppointmentLocationInfo {
    public final Appointment appointment;
    public final boolean hasLocationPermission;
    public final boolean locationEnabled;

    public AppointmentLocationInfo(Appointment appointment, boolean hasLocationPermission, boolean locationEnabled) {
        this.appointment = appointment;
        this.hasLocationPermission = hasLocationPermission;
        this.locationEnabled = locationEnabled;
    }
}
