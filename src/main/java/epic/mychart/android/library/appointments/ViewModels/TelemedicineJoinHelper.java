/*
 * The join check shared by the video sections. It is true only when the appointment is non-null,
 * video visits are available in the app, and the appointment can start its visit now. The null
 * check comes first, so callers may pass an appointment that has been cleared.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;

/**
 * Whether the patient can join an appointment's video visit from here.
 */
public final class TelemedicineJoinHelper {

    private TelemedicineJoinHelper() {
    }

    /** Video visits are available here and this one can be started now. */
    public static boolean canJoin(Appointment appointment) {
        return appointment != null && TelemedicineUtil.isTelemedicineAvailable() && appointment.canStartVideoVisit();
    }
}
