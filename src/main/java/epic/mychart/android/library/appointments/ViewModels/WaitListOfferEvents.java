/*
 * Groups the event sent after the patient answers a wait list offer. The event carries the
 * server's response and whether the patient chose to schedule (true) or decline (false). The outer
 * class cannot be instantiated.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;

/**
 * Events about answers to wait list offers.
 */
public final class WaitListOfferEvents {

    private WaitListOfferEvents() {
    }

    /** The server's answer, and whether the patient accepted (schedule) or declined. */
    public static class OfferResponse {
        public final RespondToOfferResponse response;
        public final boolean schedule;

        public OfferResponse(RespondToOfferResponse response, boolean schedule) {
            this.response = response;
            this.schedule = schedule;
        }
    }
}
