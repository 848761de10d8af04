/*
 * Reads a department's values from the parsed element by name and turns the text into typed
 * values. When a value is missing or does not parse, it falls back to a fixed default. The class
 * is Parcelable through ParsedElement and has no state of its own beyond the parsed values.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.TimeZone;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * A department where visits take place: its name, map position, time zone and check-in rules.
 */
public class Department extends ParsedElement {

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    public Department() {
    }

    protected Department(Parcel in) {
        super(in);
    }

    public String getLocationName() {
        return getValue("Name");
    }

    /** @return The department's coordinates; 0 for a missing or malformed one. */
    public LatLng getLatLng() {
        // Each coordinate falls back on its own, so a department missing both sits at 0,0.
        return new LatLng(getDouble("Latitude"), getDouble("Longitude"));
    }

    /** @return The department's time zone, or null when the service gave none. */
    public TimeZone getTimeZone() {
        String id = getValue("TimeZoneID");
        // The ID is trimmed first; an ID that TimeZone does not recognise gives GMT, not null.
        return id == null || id.trim().isEmpty() ? null : TimeZone.getTimeZone(id.trim());
    }

    /** Whether the department offers the appointment's visit type in the app; true unless the service says no. */
    public boolean isVisitTypeSupported() {
        return getBoolean("IsVisitTypeSupported", true);
    }

    /** Whether patients may check in for visits here; true unless the service says no. */
    public boolean canCheckIn() {
        return getBoolean("CanCheckIn", true);
    }

    /** Whether visits here are always listed; true unless the service says no. */
    public boolean isAlwaysShownVisit() {
        return getBoolean("IsAlwaysShownVisit", true);
    }

    /** @return How far check-in has come, in percent; 100 when the service gives no number. */
    public int getCheckInProgress() {
        try {
            // Example: " 40 " gives 40, and a missing value or "40%" gives 100. The number is not
            // clamped, so "150" gives 150.
            return Integer.parseInt(getValue("CheckInProgress").trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 100;
        }
    }

    private double getDouble(String name) {
        try {
            // The NullPointerException catch covers a missing value, since calling trim on null
            // throws.
            return Double.parseDouble(getValue(name).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The department's phone number, or null if the service gave none. */
    public String getPhone() {
        return getValue("Phone");
    }
}
