/*
 * The video visit section. update stores the appointment, and refresh derives two values from it:
 * whether the visit can be joined (through the shared join check) and the appointment's reason it
 * cannot be joined. refresh can be called again on its own to re-check the stored appointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The video visit section: whether the visit can be joined now, and why not otherwise.
 */
public class VideoVisitViewModel extends FutureDetailSectionViewModel {

    public final PEChangeObservable<Boolean> canJoin = new PEChangeObservable<>(false);
    public final PEChangeObservable<Appointment.TelemedicineCannotJoinReason> cannotJoinReason = new PEChangeObservable<>(null);
    @Nullable
    private Appointment appointment;

    public VideoVisitViewModel() {
    }

    @Override
    public void update(AppointmentLocationInfo info) {
        appointment = info.appointment;
        refresh();
    }

    public void refresh() {
        canJoin.setValue(TelemedicineJoinHelper.canJoin(appointment));
        // The reason is read from the appointment whether or not canJoin came out true; it is null
        // when no appointment is stored.
        cannotJoinReason.setValue(appointment == null ? null : appointment.getCannotJoinReason());
    }
}
