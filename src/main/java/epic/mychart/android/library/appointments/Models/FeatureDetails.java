/*
 * Holds a custom feature's parsed values for an appointment and carries them through a Parcel via
 * CREATOR, adding no state beyond ParsedElement.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * A feature offered with an appointment (such as an arrival action), as the service's CustomFeature element gives it.
 */
public class FeatureDetails extends ParsedElement {

    public static final Parcelable.Creator<FeatureDetails> CREATOR = new Parcelable.Creator<FeatureDetails>() {
        public FeatureDetails createFromParcel(Parcel in) {
            return new FeatureDetails(in);
        }

        public FeatureDetails[] newArray(int size) {
            return new FeatureDetails[size];
        }
    };

    public FeatureDetails() {
    }

    /**
     * super restores the base state; this class writes nothing more, so the read order stays as
     * ParsedElement defines it.
     */
    protected FeatureDetails(Parcel in) {
        super(in);

    }
}
