/*
 * Parses the answer to a wait list offer response child by child and exposes three results. parse
 * walks the root's children, matches ResponseStatus, OfferStatus and Appointment by name
 * regardless of case, and ignores everything else. The fields start as Failure, Unknown and null,
 * so an answer that lacks an element reads as a failed response, an unknown offer status or no
 * appointment.
 */
package epic.mychart.android.library.appointments.Services;

import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.utilities.ServiceResponseParser;

/**
 * The server's answer to accepting or declining a wait list offer: whether the answer was taken,
 * the offer's status now, and the appointment it made, if any.
 */
public class RespondToOfferResponse {

    public enum OfferResponseStatus { Success, Failure }

    private OfferResponseStatus responseStatus = OfferResponseStatus.Failure;
    private Offer.OfferStatus offerStatus = Offer.OfferStatus.Unknown;
    @Nullable
    private Appointment appointment;

    /** Reads the RespondToOfferResponse element on whose start tag the parser stands. */
    void parse(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException {
        // Only start tags are examined; text and end tags between the children are skipped until
        // isInElement reports the end tag.
        for (int type = parser.next(); ServiceResponseParser.isInElement(parser, type, endTag); type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = ServiceResponseParser.getTagName(parser);
            if (name.equalsIgnoreCase("ResponseStatus")) {
                // Only the text Success counts, in any case and with spaces trimmed: " success "
                // gives Success, while "Partial" or empty text gives Failure.
                responseStatus = "Success".equalsIgnoreCase(parser.nextText().trim()) ? OfferResponseStatus.Success : OfferResponseStatus.Failure;
            } else if (name.equalsIgnoreCase("OfferStatus")) {
                // fromText maps any text it doesn't recognize, and null, to Unknown.
                offerStatus = Offer.OfferStatus.fromText(parser.nextText());
            } else if (name.equalsIgnoreCase("Appointment") && !ServiceResponseParser.isNil(parser)) {
                // A nil Appointment element leaves the field as it was; otherwise a fresh
                // Appointment parses itself up to its own end tag and replaces any earlier one.
                appointment = new Appointment();
                appointment.parseFromXml(parser, "Appointment");
            }
        }
    }

    /**
     * Failure unless the answer said Success.
     */
    public OfferResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public Offer.OfferStatus getOfferStatus() {
        return offerStatus;
    }

    @Nullable
    public Appointment getAppointment() {
        // Null when the answer had no Appointment element, or only a nil one.
        return appointment;
    }
}
