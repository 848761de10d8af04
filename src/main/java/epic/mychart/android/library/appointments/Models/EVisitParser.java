/*
 * Turns an E-Visit XML element into an EVisit that holds only its reason for visit.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.utilities.ServiceResponseParser;

/**
 * Reads an appointment's E-Visit element.
 */
public final class EVisitParser {

    private EVisitParser() {
    }

    /**
     * Reads the element endTag, on whose start tag the parser stands, leaving the parser on its
     * end tag.
     */
    public static EVisit parse(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException {
        String reasonForVisit = null;
        // Loops until isInElement reports the end tag. Only ReasonForVisit, matched regardless of
        // case, is read; if it repeats, the last one wins, and null stays when it is absent.
        for (int type = parser.next(); ServiceResponseParser.isInElement(parser, type, endTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG && ServiceResponseParser.getTagName(parser).equalsIgnoreCase("ReasonForVisit")) {
                // nextText moves the parser to ReasonForVisit's end tag, so the loop continues
                // after it.
                reasonForVisit = parser.nextText();
            }
        }
        return new EVisit(reasonForVisit);
    }
}
