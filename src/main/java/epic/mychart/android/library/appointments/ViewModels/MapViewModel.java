/*
 * Holds only the callback through which the map view reports a tap, with the place's name and
 * coordinates. The private constructor keeps the class from being instantiated.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map of an appointment's location; its taps go to the listener.
 */
public final class MapViewModel {

    private MapViewModel() {
    }

    public interface MapActionListener {
        void onShowMap(String name, LatLng coordinates);
    }
}
