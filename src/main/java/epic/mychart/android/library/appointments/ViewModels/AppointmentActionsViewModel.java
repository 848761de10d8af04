/*
 * Works out which actions an appointment offers and publishes them as three observables for the
 * view: reschedule, the kind of cancellation, and check-in. The owning screen calls update with
 * each new appointment state, and the view uses the listener interface to report the patient's
 * taps back. Reschedule and check-in are offered only for an upcoming appointment, while the
 * cancellation kind is whatever the service returns.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;

/**
 * The actions the patient has on the appointment: reschedule, cancel (and how), check in.
 */
public class AppointmentActionsViewModel extends FutureDetailSectionViewModel {

    /**
     * The view calls these when the patient taps something; the section itself never calls any of
     * them.
     */
    public interface AppointmentEventListenerItem {
        void onPrimaryAction(Appointment appointment);

        void onVideoVisit(Appointment appointment);

        void onReview(Appointment appointment);

        void onPending(Appointment appointment);

        void onDirectCancel(Appointment appointment);

        void onRequestCancel(Appointment appointment);

        void onCallToCancel(Appointment appointment);

        void onCancelUnavailable(Appointment appointment);

        void onCancel(Appointment appointment);

        void onReschedule(Appointment appointment);

        void onRescheduleNotice(Appointment appointment);

        void onEdit(Appointment appointment);

        void onContact(Appointment appointment);

        void onECheckIn(Appointment appointment);

        void onNote(Appointment appointment);

        void onDismiss();
    }

    /**
     * All three start with no action (false, false, NONE), so no action shows before the first
     * update.
     */
    public final PEChangeObservable<Boolean> canReschedule = new PEChangeObservable<>(false);
    public final PEChangeObservable<AppointmentService.AppointmentCancellationType> cancellationType =
            new PEChangeObservable<>(AppointmentService.AppointmentCancellationType.NONE);
    public final PEChangeObservable<Boolean> canCheckIn = new PEChangeObservable<>(false);

    public AppointmentActionsViewModel() {
    }

    @Override
    public void update(AppointmentLocationInfo info) {
        Appointment appointment = info.appointment;
        // An appointment is upcoming only when it is neither canceled nor in the past. For
        // example, a canceled appointment next week gives false here, so reschedule and check-in
        // are both false even if the appointment itself allows them.
        boolean upcoming = !appointment.isCanceled() && !appointment.isInPast();
        canReschedule.setValue(upcoming && appointment.canReschedule());
        // This one is not gated by the upcoming test, so the service alone decides the
        // cancellation kind, NONE included.
        cancellationType.setValue(AppointmentService.getCancellationType(appointment));
        canCheckIn.setValue(upcoming && appointment.canCheckIn());
    }
}
