package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Unlike most component APIs here, getShareFragment takes only the patient context and no Android
 * Context.
 */
public interface IShareEverywhereComponentAPI extends IComponentAPI {
    /**
     * Checks the current access level of the user to view Share
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkShareAccess(PatientContext patientContext);

    /**
     * Gets the Share Everywhere fragment for the specified patient.
     *
     * @param patientContext The patient to get the fragment for.
     * @return The ShareEverywhere fragment.
     */
    Fragment getShareFragment(PatientContext patientContext);

}
