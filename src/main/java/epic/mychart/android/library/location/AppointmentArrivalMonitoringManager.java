/*
 * Reads back the watched appointment from private SharedPreferences by undoing a Base64 encoding
 * of its parcel bytes. Whatever stores it must use the same file name, key and NO_WRAP flag.
 */
package epic.mychart.android.library.location;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * The appointment whose arrival is being watched, kept (parcelled, Base64) in SharedPreferences so
 * that it outlives the arrival screen.
 */
public final class AppointmentArrivalMonitoringManager {

    /**
     * Package-visible, so other code in this package can reach the same file and key.
     */
    static final String PREFERENCES_NAME = "epic.mychart.android.library.arrivalmonitoring";
    static final String KEY_MONITORED_APPOINTMENT = "monitoredAppointment";

    private AppointmentArrivalMonitoringManager() {
    }

    /** The watched appointment, or null when none is watched or the stored one cannot be read. */
    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        String stored = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_MONITORED_APPOINTMENT, null);
        if (stored == null) {
            return null;
        }
        // The pooled Parcel is recycled in finally, including when decoding fails.
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end. Rewinding lets the creator read fields
            // from the first byte.
            parcel.setDataPosition(0);
            return MonitoredForArrivalAppointment.CREATOR.createFromParcel(parcel);
        } catch (RuntimeException e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
