/*
 * Common base of the detail sections. Each section keeps an optional owner to report its actions
 * to and implements update to show an appointment with its location state.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

/**
 * A section of the future appointment details screen. Sections are made by reflection, so each
 * concrete section has a public no-argument constructor; they report their actions to the owner.
 */
public abstract class FutureDetailSectionViewModel {

    @Nullable
    protected AppointmentDetailsViewModel owner;

    public void setOwner(AppointmentDetailsViewModel owner) {
        this.owner = owner;
    }

    /** Shows the appointment as it is now. */
    public abstract void update(AppointmentLocationInfo info);
}
