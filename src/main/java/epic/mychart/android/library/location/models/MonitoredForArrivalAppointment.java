/*
 * Parcelable snapshot of an appointment for arrival watching. fromAppointment builds it, and it
 * travels as a parcel in the arrival intent and in the stored preference. The parcel has no field
 * names, so the write order in writeToParcel must match the read order in the Parcel constructor.
 */
package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * What arrival monitoring keeps of an appointment: its CSN and the place and time window in which
 * the patient's arrival counts.
 */
public class MonitoredForArrivalAppointment implements Parcelable {

    /**
     * Parcel readers, including the stored-appointment reader, rebuild instances through this
     * creator.
     */
    public static final Creator<MonitoredForArrivalAppointment> CREATOR = new Creator<MonitoredForArrivalAppointment>() {
        public MonitoredForArrivalAppointment createFromParcel(Parcel in) {
            return new MonitoredForArrivalAppointment(in);
        }

        public MonitoredForArrivalAppointment[] newArray(int size) {
            return new MonitoredForArrivalAppointment[size];
        }
    };

    private final String csn;
    private final double latitude;
    private final double longitude;
    /**
     * Window bounds are milliseconds since the epoch from Date.getTime(), so they compare directly
     * with System.currentTimeMillis().
     */
    private final long windowStart;
    private final long windowEnd;

    private MonitoredForArrivalAppointment(String csn, double latitude, double longitude, long windowStart, long windowEnd) {
        this.csn = csn;
        this.latitude = latitude;
        this.longitude = longitude;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    private MonitoredForArrivalAppointment(Parcel in) {
        // Reads in the same order as writeToParcel: one string, two doubles, two longs. Reordering
        // either side shifts every later field.
        this(in.readString(), in.readDouble(), in.readDouble(), in.readLong(), in.readLong());
    }

    /** The appointment's CSN, department coordinates (0,0 when unknown) and arrival window (0 when unknown). */
    public static MonitoredForArrivalAppointment fromAppointment(Appointment appointment) {
        // Whether a provider is present, not whether coordinates exist, decides between getLatLng
        // and the fallback point.
        LatLng place = appointment.getProvider() != null ? appointment.getLatLng() : new LatLng(0, 0);
        // Each bound is checked for null on its own, so an appointment can carry a start without
        // an end.
        long start = appointment.getArrivalWindowStart() == null ? 0 : appointment.getArrivalWindowStart().getTime();
        long end = appointment.getArrivalWindowEnd() == null ? 0 : appointment.getArrivalWindowEnd().getTime();
        return new MonitoredForArrivalAppointment(appointment.getCsn(), place.latitude, place.longitude, start, end);
    }

    public String getCsn() {
        return csn;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // csn may be null; writeString and readString carry null through unchanged.
        out.writeString(csn);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeLong(windowStart);
        out.writeLong(windowEnd);
    }
}
