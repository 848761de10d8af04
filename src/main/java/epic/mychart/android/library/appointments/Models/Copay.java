/*
 * Holds a copay's values parsed from the service XML and restores them from a Parcel through
 * CREATOR; it adds no getters of its own.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * The copay due for an appointment, as the service's copay element gives it.
 */
public class Copay extends ParsedElement {

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };

    public Copay() {
    }

    /**
     * Only the base ParsedElement state is read back; no extra fields follow it.
     */
    protected Copay(Parcel in) {
        super(in);

    }
}
