/*
 * Holds the details of an appointment just booked and carries them through a Parcel, so they can
 * travel in the detail fragment's arguments Bundle; isValid tells whether they name the booked
 * appointment.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * What the scheduling flow hands to an appointment it has just booked, kept with the appointment.
 */
public class JustScheduledDetails extends ParsedElement {

    public static final Parcelable.Creator<JustScheduledDetails> CREATOR = new Parcelable.Creator<JustScheduledDetails>() {
        public JustScheduledDetails createFromParcel(Parcel in) {
            return new JustScheduledDetails(in);
        }

        public JustScheduledDetails[] newArray(int size) {
            return new JustScheduledDetails[size];
        }
    };

    public JustScheduledDetails() {
    }

    protected JustScheduledDetails(Parcel in) {
        super(in);

    }

    /** Details worth a confirmation: the scheduling flow named the booked appointment's CSN. */
    public boolean isValid() {
        // A null, empty or whitespace-only Csn, such as "  ", is not valid; any other text is.
        String csn = getValue("Csn");
        return csn != null && !csn.trim().isEmpty();
    }
}
