/*
 * Shows the appointment's wait list entry as an open offer. update copies the entry into the
 * observable, and the listener carries opening the offer, reloading and errors back to the screen.
 * The section type shows this section only when the entry has an offer id.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.ErrorResponse;

/**
 * An open wait list offer for the appointment.
 */
public class WaitListOfferSectionViewModel extends FutureDetailSectionViewModel {

    public interface WaitListActionListener {
        void onWaitListOffer(WaitListEntry entry);

        void onReload();

        void onError(ErrorResponse response);

        void onShowErrorDialog(ErrorResponse response);
    }

    /**
     * Null until the first update, and null whenever the appointment has no wait list entry.
     */
    public final PEChangeObservable<WaitListEntry> offer = new PEChangeObservable<>(null);

    public WaitListOfferSectionViewModel() {
    }

    @Override
    public void update(AppointmentLocationInfo info) {
        offer.setValue(info.appointment.getWaitListEntry());
    }
}
