/*
 * Lists the contextual features of the appointment. update replaces the observable's list with a
 * fresh copy each time, and the listener interface reports a tapped or added feature together with
 * a list.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.springboard.CustomFeature;

/**
 * The "get ready" section: the features offered for the appointment, such as its arrival actions.
 */
public class FeatureActionsViewModel extends FutureDetailSectionViewModel {

    public interface FeatureActionListener {
        void onFeatureAction(CustomFeature customFeature, List list);

        void onAddFeature(CustomFeature customFeature, List list);
    }

    public final PEChangeObservable<List<CustomFeature>> features = new PEChangeObservable<>(new ArrayList<CustomFeature>());

    public FeatureActionsViewModel() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(AppointmentLocationInfo info) {
        // A new ArrayList is set on every update, so later changes to the appointment's own list
        // do not reach the list observers already hold.
        features.setValue(new ArrayList<CustomFeature>(info.appointment.getContextualFeatures()));
    }
}
