/*
 * Drives a start-video button through two observables. visible is true for a video visit that is
 * neither canceled nor past; enabled is true when the shared join check says the visit can be
 * joined. setAppointment stores the appointment and refreshes, refresh can be called again to
 * re-check the stored appointment, and reset clears the appointment so both values become false.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The "start video visit" button: shown for a video visit still to come, enabled when it can be joined.
 */
public class StartVideoButtonViewModel {

    public final PEChangeObservable<Boolean> visible = new PEChangeObservable<>(false);
    public final PEChangeObservable<Boolean> enabled = new PEChangeObservable<>(false);
    @Nullable
    private Appointment appointment;

    public void setAppointment(Context context, Appointment appointment) {
        this.appointment = appointment;
        refresh();
    }

    public void refresh() {
        Appointment appointment = this.appointment;
        visible.setValue(appointment != null && appointment.isVideoVisit() && !appointment.isCanceled() && !appointment.isInPast());
        // canJoin returns false for a null appointment, so after reset enabled is false without a
        // separate check.
        enabled.setValue(TelemedicineJoinHelper.canJoin(appointment));
    }

    public void reset() {
        appointment = null;
        refresh();
    }
}
