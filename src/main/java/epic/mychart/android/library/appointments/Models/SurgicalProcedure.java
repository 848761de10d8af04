/*
 * Holds one surgical procedure parsed from the service XML and restores it from a Parcel through
 * CREATOR; its name is the stored Name value.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * One procedure of a surgical case.
 */
public class SurgicalProcedure extends ParsedElement {

    /**
     * SurgicalCase relies on this CREATOR when its Parcel constructor reads the procedures back
     * with readTypedList.
     */
    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
        public SurgicalProcedure createFromParcel(Parcel in) {
            return new SurgicalProcedure(in);
        }

        public SurgicalProcedure[] newArray(int size) {
            return new SurgicalProcedure[size];
        }
    };

    public SurgicalProcedure() {
    }

    protected SurgicalProcedure(Parcel in) {
        super(in);

    }

    public String getName() {
        return getValue("Name");
    }
}
