/*
 * Holds an appointment's location values parsed from the service XML, restored from a Parcel
 * through CREATOR; only the time zone id has its own getter.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * Where an appointment takes place, as the service's location element gives it.
 */
public class AppointmentLocation extends ParsedElement {

    /**
     * CREATOR lets Android rebuild the location from a Parcel.
     */
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };

    public AppointmentLocation() {
    }

    /**
     * super restores whatever ParsedElement wrote; this class adds no state of its own to the
     * Parcel.
     */
    protected AppointmentLocation(Parcel in) {
        super(in);

    }

    /** @return The ID of the location's time zone (such as "America/Chicago"), or null. */
    public String getTimeZoneId() {
        return getValue("TimeZoneID");
    }
}
