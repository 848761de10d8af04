/*
 * Holds one e-check-in step's parsed values and carries them through a Parcel via CREATOR, with no
 * fields or getters of its own.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * One step of an appointment's e-check-in, as the service's ECheckInStep element gives it.
 */
public class ECheckInStep extends ParsedElement {

    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };

    public ECheckInStep() {
    }

    /**
     * super reads the base ParsedElement state; nothing else is written, so nothing else is read.
     */
    protected ECheckInStep(Parcel in) {
        super(in);

    }
}
