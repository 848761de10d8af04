/*
 * Shows the appointment's time and whether the patient is on its wait list. update stores the
 * appointment and refresh derives both observables from it, so refresh can be called on its own to
 * re-read the stored appointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import java.util.Date;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ErrorResponse;

/**
 * The time of the appointment and whether the patient is on its wait list.
 */
public class TimeAndWaitListViewModel extends FutureDetailSectionViewModel {

    public interface TimeAndWaitListListener {
        void onChange(Appointment appointment);

        void onSaveError(ErrorResponse response, Appointment appointment);
    }

    public final PEChangeObservable<Date> dateTime = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> onWaitList = new PEChangeObservable<>(false);
    @Nullable
    private Appointment appointment;

    public TimeAndWaitListViewModel() {
    }

    @Override
    public void update(AppointmentLocationInfo info) {
        appointment = info.appointment;
        refresh();
    }

    public void refresh() {
        Appointment appointment = this.appointment;
        // The time is null when no appointment is stored or the appointment hides its visit time,
        // so the view gets no time rather than a stale one.
        dateTime.setValue(appointment == null || appointment.shouldHideVisitTime() ? null : appointment.getDateTimeWithAmPm());
        onWaitList.setValue(appointment != null && appointment.isOnWaitList());
    }
}
