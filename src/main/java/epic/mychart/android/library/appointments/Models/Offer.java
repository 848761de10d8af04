/*
 * Holds only the OfferStatus enum, which turns the server's offer status text into a constant.
 */
package epic.mychart.android.library.appointments.Models;

/**
 * A wait list offer: an earlier slot offered to a patient on the wait list.
 */
public final class Offer {

    private Offer() {
    }

    public enum OfferStatus {
        Unknown,
        Active,
        Accepted,
        Declined,
        Expired;

        /** The status named by the server's text (case ignored); Unknown for anything else. */
        public static OfferStatus fromText(String text) {
            // Null is compared as an empty string and the text is trimmed, so " accepted " gives
            // Accepted, while null or "pending" gives Unknown.
            for (OfferStatus status : values()) {
                if (status.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
                    return status;
                }
            }
            return Unknown;
        }
    }
}
