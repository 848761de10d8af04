/*
 * Keeps the just-scheduled details of the appointment for the confirmation banner. update copies
 * the details into an observable, and the listener interface carries the banner's taps (dismiss,
 * action, e-check-in, open link) back to the screen.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.customobjects.BannerMessage;

/**
 * The banner confirming an appointment that was just scheduled.
 */
public class BannerViewModel extends FutureDetailSectionViewModel {

    public interface BannerActionListener {
        void onBannerDismissed();

        void onBannerAction(BannerMessage bannerMessage);

        void onECheckInFromBanner(Appointment appointment);

        void onOpenLink(String messageUrl);
    }

    /**
     * Null until the first update, and null again whenever the appointment returns no
     * just-scheduled details.
     */
    public final PEChangeObservable<JustScheduledDetails> details = new PEChangeObservable<>(null);

    public BannerViewModel() {
    }

    @Override
    public void update(AppointmentLocationInfo info) {
        details.setValue(info.appointment.getJustScheduledDetails());
    }
}
