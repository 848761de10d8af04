/*
 * Holds an appointment's wait list entry parsed from the service XML and carries it through a
 * Parcel; its offer id is what a response to a wait list offer sends.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * An appointment's entry on the wait list for an earlier time, as the service's WaitListEntry element gives it.
 */
public class WaitListEntry extends ParsedElement {

    /**
     * Needed because the detail fragment puts an entry into its arguments Bundle as a Parcelable.
     */
    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };

    public WaitListEntry() {
    }

    protected WaitListEntry(Parcel in) {
        super(in);

    }

    /** The id of the wait list offer made for this entry, or null when no offer is open. */
    public String getOfferId() {
        // respondToOffer sends this value as its offerId parameter.
        return getValue("OfferID");
    }
}
