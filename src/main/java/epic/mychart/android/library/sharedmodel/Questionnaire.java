/*
 * Wraps the service's Questionnaire values in a ParsedElement with no fields of its own. The
 * Parcel constructor therefore only hands the parcel to the base class, and CREATOR rebuilds
 * instances through it.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * A questionnaire attached to an appointment, as the service's Questionnaire element gives it.
 */
public class Questionnaire extends ParsedElement {

    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    public Questionnaire() {
    }

    protected Questionnaire(Parcel in) {
        super(in);

    }
}
