/*
 * Carries an E-Visit's reason between components as a Parcelable. writeToParcel writes only the
 * reason string, and CREATOR reads it back. Any added field must therefore be written and read at
 * matching positions in both. A null reason survives the trip, because Parcel writes and reads
 * null strings.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An E-Visit: a visit done by questionnaire and messages, for the reason the patient gave.
 */
public class EVisit implements Parcelable {

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in.readString());
        }

        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };

    private final String reasonForVisit;

    public EVisit(String reasonForVisit) {
        this.reasonForVisit = reasonForVisit;
    }

    public String getReasonForVisit() {
        return reasonForVisit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(reasonForVisit);
    }
}
