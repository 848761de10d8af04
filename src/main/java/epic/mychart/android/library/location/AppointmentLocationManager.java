/*
 * Builds the intent that opens the arrival screen. It passes the appointment id, its monitored
 * snapshot and three flags as extras under the public keys below, so the receiving screen can read
 * them back.
 */
package epic.mychart.android.library.location;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * Arrival monitoring for appointments: the screen that watches for and reports the patient's
 * arrival is started with the intent built here.
 */
public final class AppointmentLocationManager {

    /** Action of the arrival screen, within this app's package. */
    public static final String ACTION_ARRIVAL = "epic.mychart.android.library.action.APPOINTMENT_ARRIVAL";
    /**
     * The keys contain spaces. The receiver should use these constants rather than retyped
     * strings.
     */
    public static final String EXTRA_APPOINTMENT_ID = "appointment id";
    public static final String EXTRA_MONITORED_APPOINTMENT = "monitored appointment";
    public static final String EXTRA_ARRIVAL_FEATURE_ENABLED = "arrival feature enabled";
    public static final String EXTRA_FROM_NOTIFICATION = "from notification";
    public static final String EXTRA_START_MONITORING = "start monitoring";

    private AppointmentLocationManager() {
    }

    /**
     * @param fromNotification  Whether the screen is opened from an arrival notification.
     * @param startMonitoring   Whether the screen starts watching the location at once.
     */
    public static Intent getArrivalIntent(Context context, String appointmentId, MonitoredForArrivalAppointment appointment,
                                          boolean arrivalFeatureEnabled, boolean fromNotification, boolean startMonitoring) {
        Intent intent = new Intent(ACTION_ARRIVAL);
        // setPackage limits resolution to this app, so only an activity in this package that
        // handles ACTION_ARRIVAL can receive it.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        // Stored as a Parcelable extra; the screen reads it back through
        // MonitoredForArrivalAppointment.CREATOR with the same key.
        intent.putExtra(EXTRA_MONITORED_APPOINTMENT, appointment);
        intent.putExtra(EXTRA_ARRIVAL_FEATURE_ENABLED, arrivalFeatureEnabled);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, fromNotification);
        // All three flags are always written, so the receiver never needs a default for them.
        intent.putExtra(EXTRA_START_MONITORING, startMonitoring);
        return intent;
    }
}
