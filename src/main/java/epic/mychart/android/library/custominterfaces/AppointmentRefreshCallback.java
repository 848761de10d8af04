/*
 * Defines a single-method callback that asks for appointment sections to be refreshed.
 */
package epic.mychart.android.library.custominterfaces;

/**
 * Asked to refresh the sections of an appointment screen.
 */
public interface AppointmentRefreshCallback {
    void onRefresh();
}
