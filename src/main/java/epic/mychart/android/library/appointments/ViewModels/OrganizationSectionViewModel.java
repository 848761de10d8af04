/*
 * Holds only the callback through which the organization view reports a selection, with a name and
 * the organization's info. The private constructor keeps the class from being instantiated.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The organization an appointment belongs to; its taps go to the listener.
 */
public final class OrganizationSectionViewModel {

    private OrganizationSectionViewModel() {
    }

    public interface OrganizationActionListener {
        void onOrganizationSelected(String name, OrganizationInfo info);
    }
}
